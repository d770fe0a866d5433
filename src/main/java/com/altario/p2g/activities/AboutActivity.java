/*
 * Screen that shows AboutFragment inside the shared container layout under the about title.
 */
package com.altario.p2g.activities;

import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.AboutFragment;

/**
 * Hosts the about screen.
 */
public class AboutActivity extends P2GSlideMainActivity {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.aboutScreen_title));
        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, AboutFragment.newInstance(), AboutFragment.class.getSimpleName()).commit();
        }
    }
}
