/*
 * Reports a coupon change, passing the updated coupon on success.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.p2g.data.Coupon;

public interface CouponsUpdateDelegate {

    void onCouponUpdated(Coupon coupon);

    void onCouponUpdateFailed();
}
