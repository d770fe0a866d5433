package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.common.activities.DeepLinker;
import com.altario.p2g.activities.AdLandingPageProductsActivity;
import com.altario.p2g.business.AdLandingPageProductsManager;
import com.altario.util.DataUtils;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A deep link opens its screen for its store and is logged at the error-event service. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobsTest {

    /** The logged events stay with the server; a fresh one serves the next test class. */
    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.start(18080).stop();
    }

    @Before
    public void setUp() throws Exception {
        // Hands the configuration, ad-landing-page and web-service classes to WsTestSupport.setUp
        // before each test opens its link.
        WsTestSupport.setUp(ConfigurationManager.class, AdLandingPageProductsManager.class, WebServiceManager.class);
    }

    private static DeepLinker open(String link) {
        // setup() takes the activity through create, start and resume, so whatever the linker does
        // with the link has already happened when this returns.
        return Robolectric.buildActivity(DeepLinker.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void anAdLinkOpensTheCampaignProductsAndIsLogged() throws Exception {
        final String link = "altario://app/ad/HOLIDAY1/store/101";
        DeepLinker linker = open(link);

        assertTrue(linker.isFinishing());
        Intent next = shadowOf(linker).getNextStartedActivity();
        assertEquals(AdLandingPageProductsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HOLIDAY1", next.getStringExtra("acid_key"));
        // The store part of the link, 101, is read back from DataUtils rather than from the
        // started intent.
        assertEquals("101", DataUtils.getProximityStoreId());

        AdLandingPageProductsActivity screen = Robolectric.buildActivity(AdLandingPageProductsActivity.class, next).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.specials_list);
        // The list fills asynchronously, so the test idles until the adapter holds two rows
        // instead of asserting at once.
        WsTestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);

        WsTestSupport.idleUntil(() -> {
            // Locks the state object while walking its events, and the wait repeats until some
            // event's Body contains the full link, because the event may be recorded after the
            // screen opens.
            synchronized (StubServer.start(18080).state()) {
                for (Map<String, Object> event : StubServer.start(18080).state().events) {
                    if (String.valueOf(event.get("Body")).contains(link)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    @Test
    public void aLinkOfNoKnownKindOpensNothing() {
        DeepLinker linker = open("altario://app/weather/today");
        assertTrue(linker.isFinishing());
        assertNull(shadowOf(linker).getNextStartedActivity());
    }
}
