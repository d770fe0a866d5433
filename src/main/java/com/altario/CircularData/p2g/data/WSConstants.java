package com.altario.CircularData.p2g.data;

/**
 * Broadcast actions of the web service layer and the states a digital coupon's details hold.
 * Coupon states are the values the coupon service sends in a coupon's state field.
 */
public class WSConstants {
    public static final String ACTION_ERROR = "com.altario.logging.errorevent_api_error";
    public static final String ACTION_SUCCESS = "com.altario.logging.errorevent_api_success";
    /** Coupon that can be clipped (the service's state, matched ignoring case). */
    public static final String a = "Available";
    /** Coupon already clipped to the card. */
    public static final String b = "Clipped";
    public static final String COUPON_AVAILABLE = a;
    public static final String COUPON_ADDED = b;
    public static final String COUPON_STATUS_LOADED = b;
    public static final String SHOPPING_LIST_DETAILS = "ShoppingList";
}
