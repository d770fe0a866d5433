package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.common.activities.DeepLinker;
import com.altario.s2g.activities.EasterEgg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The app's easter-egg link opens the easter egg, which shows its picture, a drawable of the app named under file:///android_res/. */
@RunWith(RobolectricTestRunner.class)
public class EasterEggJobTest {

    @Test
    public void theEasterEggLinkShowsThePackagedPicture() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class);
        DeepLinker linker = Robolectric.buildActivity(DeepLinker.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("altario://app/easteregg"))).setup().get();
        Intent next = shadowOf(linker).getNextStartedActivity();
        assertEquals(EasterEgg.class.getName(), next.getComponent().getClassName());

        EasterEgg egg = Robolectric.buildActivity(EasterEgg.class, next).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) egg.findViewById(R.id.easter_egg_web_view))
                .getLastLoadDataWithBaseURL();
        assertEquals("file:///android_res/drawable/", page.baseUrl);
        // The (?s) flag lets .* span newlines, and the greedy leading .* keeps the src of the last
        // img tag; if the page had no img tag, replaceAll would return the whole page unchanged.
        String picture = page.data.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
        // The page's picture resolves, as the WebView does, to the drawable of that name without its extension.
        String name = picture.substring(0, picture.lastIndexOf('.'));
        // getIdentifier returns 0 when no drawable of that name exists, so a nonzero id shows the
        // picture is packaged.
        assertNotEquals(0, egg.getResources().getIdentifier(name, "drawable", egg.getPackageName()));
    }
}
