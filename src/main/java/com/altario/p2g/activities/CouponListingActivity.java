/*
 * Screen that shows the coupon list, picking its fragment once from the intent.
 */
package com.altario.p2g.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.CouponsListingFragment;
import com.altario.p2g.fragments.CouponsListingProximityFragment;

/**
 * Lists all digital coupons. Opened with a "couponId" (deep link, notification) the list goes on
 * to that coupon's details.
 */
public class CouponListingActivity extends P2GSlideMainActivity {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.homeScreen_coupons_text));
        if (savedInstanceState == null) {
            String couponId = getIntent().getStringExtra("couponId");
            // A couponId extra selects CouponsListingProximityFragment for that coupon; without it
            // the plain CouponsListingFragment is shown.
            Fragment fragment = couponId != null ? CouponsListingProximityFragment.newInstance(couponId)
                    : CouponsListingFragment.newInstance();
            // Both variants share the parent tag, and the savedInstanceState check above stops a
            // second copy after recreation.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "parent").commit();
        }
    }

    /**
     * Supplies the sign-in alert text for shopping list items.
     */
    @Override
    public String getMessage() {
        return getString(R.string.signInAlert_shoppingListItem);
    }
}
