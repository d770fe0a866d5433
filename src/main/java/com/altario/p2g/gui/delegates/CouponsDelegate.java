package com.altario.p2g.gui.delegates;

import android.widget.Button;

import com.altario.CircularData.p2g.data.Coupon;

/**
 * Row actions of the coupon list.
 */
public interface CouponsDelegate {
    void onCouponDetails(Coupon coupon, int position);

    void onClipCoupon(Coupon coupon, int position, Button atcButton);
}
