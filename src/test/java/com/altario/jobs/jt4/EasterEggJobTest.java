package com.altario.jobs.jt4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.s2g.activities.EasterEgg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J112: the easter egg shows its picture, a drawable of the app that the page names under file:///android_res/. */
@RunWith(RobolectricTestRunner.class)
public class EasterEggJobTest {

    @Test
    public void theEasterEggShowsThePackagedPicture() {
        EasterEgg egg = Robolectric.buildActivity(EasterEgg.class).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) egg.findViewById(R.id.easter_egg_web_view))
                .getLastLoadDataWithBaseURL();
        assertEquals("file:///android_res/drawable/", page.baseUrl);
        String picture = page.data.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
        // The page's picture resolves, as the WebView does, to the drawable of that name without its extension.
        String name = picture.substring(0, picture.lastIndexOf('.'));
        assertNotEquals(0, egg.getResources().getIdentifier(name, "drawable", egg.getPackageName()));
    }
}
