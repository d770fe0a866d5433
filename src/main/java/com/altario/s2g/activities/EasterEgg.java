/*
 * Opens a title-less screen that shows one drawable image in a WebView on a black background,
 * scaled to the screen width and zoomable.
 */
package com.altario.s2g.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.altario.AlbertsonsMarketCircular.R;

public class EasterEgg extends Activity {
    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);

        // Must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.s2g_easter_egg);

        WebView web_view = (WebView) findViewById(R.id.easter_egg_web_view);
        String image = "<body bgcolor=\"black\"><img src=\"easter_egg.JPG\" width=\"100%\" "
                + "height=\"auto\" style=\"vertical-align:middle;\"/></body>";
        // The base URL resolves the relative img src against the app's drawable resources.
        web_view.loadDataWithBaseURL("file:///android_res/drawable/", image, "text/html", "utf-8", null);
        // Starts zoomed out so the full-width image fits the screen.
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.getSettings().setUseWideViewPort(true);
        web_view.getSettings().setBuiltInZoomControls(true);

    }
}
