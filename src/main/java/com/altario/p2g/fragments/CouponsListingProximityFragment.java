/*
 * Extends the coupon listing so that, when the hosting activity's intent carries a true
 * "fromScreen" extra, it opens the detail screen for one coupon straight away. The coupon's SKU
 * comes in through the "couponId" argument written by newInstance and read in onCreate;
 * setupAdapter then matches it against the coupons held by DigitalCouponManager.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.p2g.activities.CouponsDetailActivity;
import com.altario.p2g.business.DigitalCouponManager;
import com.altario.util.ActivityUtil;

public class CouponsListingProximityFragment extends CouponsListingFragment {
    private String couponId;

    public CouponsListingProximityFragment() {

    }

    public static CouponsListingProximityFragment newInstance(String couponId) {
        CouponsListingProximityFragment fragment = new CouponsListingProximityFragment();

        Bundle bundle = new Bundle();
        bundle.putString("couponId", couponId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        if (isAdded()) {
            if (getActivity().getIntent().getBooleanExtra("fromScreen", false)) {
                for (int i = 0; i < DigitalCouponManager.getInstance().getCoupons().size(); i++) {
                    // The first coupon whose SKU equals couponId wins, and the detail screen gets
                    // only its list index as "Position". With no match, nothing is launched and
                    // the extra stays on the intent.
                    if (((Coupon) DigitalCouponManager.getInstance().getCoupons().get(i)).getSku().equals(couponId)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("Position", i);
                        // The extra is removed before launching so a later setupAdapter call, such
                        // as on returning from the detail screen, does not open the detail again.
                        getActivity().getIntent().removeExtra("fromScreen");
                        ActivityUtil.launchActivityWithBundleAnimation(getActivity(), CouponsDetailActivity.class, false, bundle, R.anim.slide_in_right, R.anim.slide_out_left);
                        return;
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            couponId = getArguments().getString("couponId");
        }


    }


}
