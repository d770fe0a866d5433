package com.altario.p2g.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.fragments.CouponsListingMyMixxFragment;
import com.altario.util.FragmentUtil;

@SuppressLint("Registered")
public class MyMixxActivity extends P2GSlideMainActivity {
    CouponsListingMyMixxFragment couponsFragment;

    @Override
    protected int setupAdView() {
        return R.layout.p2g_my_mixx;
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shutdown then this Bundle contains the data it most recently
     *                           supplied in {@link #onSaveInstanceState}. <b><i>Note: Otherwise it
     *                           is <code>null</code>.</i></b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.getInstance().logPageView("/planning/personalizedhome/");

        // couponsFragment holds the coupons fragment. It is added to the main
        // container unless one was restored from saved state.
        if (savedInstanceState != null) {
            couponsFragment = (CouponsListingMyMixxFragment) getSupportFragmentManager().findFragmentById(R.id.my_mixx_main_container);
        }
        if (couponsFragment == null) {
            couponsFragment = CouponsListingMyMixxFragment.newInstance();
            FragmentUtil.commitFragment(getSupportFragmentManager(), couponsFragment, R.id.my_mixx_main_container, null, false, false);
        }

        // Must follow super.onCreate. setTitleBar looks up title_bar_title_text, which
        // findViewById cannot find before a content view is set.
        setTitleBar(getString(R.string.homeScreen_mymixx_text));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, with the class name wrapped in tags, e.g.
        // "<Name>MyMixxActivity</Name>".
        Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD,
                "<Name>" + MyMixxActivity.class.getSimpleName() + "</Name>");
    }

}
