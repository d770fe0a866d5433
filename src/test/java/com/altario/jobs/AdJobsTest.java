/*
 * Opens the home screen under Robolectric while no ad is filled and checks what it shows instead,
 * then feeds it an ad app event and checks which screen it starts.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.p2g.activities.AdLandingPageProductsActivity;
import com.altario.p2g.activities.HomeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad server fills nothing (the stand-in reports no fill); the home screen copes, and an ad event opens its campaign. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class);
    }

    /**
     * Every screen here is opened with fromNotification set and taken through setup, which
     * creates, starts and resumes it.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("fromNotification", true)).setup().get();
    }

    @Test
    public void unfilledCarouselAdsLeaveTheWelcomeImage() throws Exception {
        HomeActivity screen = open(HomeActivity.class);
        // Each round moves the main looper 100 ms on so delayed ad work comes due; the wait ends
        // once the progress view is INVISIBLE.
        WsTestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.findViewById(R.id.ad_view_progress).getVisibility() == View.INVISIBLE;
        });
        // With no carousel ad, the welcome image is VISIBLE and the pager is GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_ads_image).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ad_view_pager).getVisibility());
    }

    @Test
    public void theBannerStaysHiddenAndItsAdEventOpensTheCampaign() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        // Ten plain idle passes run pending main-looper work without moving the clock, unlike the
        // timed idling in the test above.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, home.getAdView().getVisibility());

        // The event data is a query string; its acid_key value, HOLIDAY1, must reach the started
        // AdLandingPageProductsActivity as the acid_key extra.
        home.onAppEvent("click", "acid_key=HOLIDAY1&ad_origin_key=banner");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AdLandingPageProductsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HOLIDAY1", next.getStringExtra("acid_key"));
    }
}
