/*
 * Hosts the coupon detail fragment in the container layout, titled for coupon details; a missing
 * "Position" extra opens at 0.
 */
package com.altario.p2g.activities;

import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.CouponDetailsFragment;

/**
 * Pages through the coupon details, starting at the "Position" extra.
 */
public class CouponsDetailActivity extends P2GSlideMainActivity {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.couponDetailScreen_title));
        // Adds only on first creation: after a restore, the fragment manager brings back the
        // "parent" fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    CouponDetailsFragment.newInstance(getIntent().getIntExtra("Position", 0)), "parent").commit();
        }
    }

    @Override
    public String getMessage() {
        return getString(R.string.signInAlert_shoppingListItem);
    }
}
