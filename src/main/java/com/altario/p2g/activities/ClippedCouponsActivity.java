/*
 * Screen that shows CouponsListingMyMixxFragment under the clipped-coupons title, using the
 * p2g_my_mixx layout whose my_mixx_main_container holds it.
 */
package com.altario.p2g.activities;

import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.CouponsListingMyMixxFragment;

/**
 * The coupons on the user's card (available and clipped), with their total value.
 */
public class ClippedCouponsActivity extends P2GSlideMainActivity {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_my_mixx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.homeScreen_clipped_coupons_text));
        // Added only on a fresh start; a recreated activity already has the restored fragment
        // tagged parent.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.my_mixx_main_container,
                    CouponsListingMyMixxFragment.newInstance(), "parent").commit();
        }
    }
}
