/*
 * Reports a coupon load; a failure passes an error key string.
 */
package com.altario.p2g.business.callbacks;

public interface CouponsRetrieveDelegate {

    void onCouponsRetrieved();

    void onCouponsRetrieveFailed(String errorKey);
}
