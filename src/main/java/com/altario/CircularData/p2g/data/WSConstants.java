package com.altario.CircularData.p2g.data;

/**
 * Broadcast actions of the web service layer and the states a digital coupon's details hold.
 * Coupon states are the values the coupon service sends in a coupon's state field.
 */
public class WSConstants {
    public static final String ACTION_ERROR = "com.altario.logging.errorevent_api_error";
    public static final String ACTION_SUCCESS = "com.altario.logging.errorevent_api_success";
    /** Coupon clipped to the card. */
    public static final String a = "Clipped";
    /** Coupon redeemed (used). */
    public static final String b = "Redeemed";
    public static final String COUPON_AVAILABLE = "Available";
    public static final String COUPON_ADDED = "Added";
    public static final String COUPON_STATUS_LOADED = "Loaded";
    public static final String SHOPPING_LIST_DETAILS = "ShoppingList";
}
