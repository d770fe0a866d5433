package com.altario.p2g.business;

/**
 * Broadcast actions of the p2g managers. The startup outcomes that StartUpManager sends all end the
 * splash screen, so they share the action that SplashActivity waits for; a sign-in request from a
 * manager is the one BaseActivity answers with its sign-in prompt.
 */
public class BusinessConstants {
    public static final String ACTION_STARTUP_COMPLETE = "com.altario.p2g.ACTION_STARTUP_COMPLETE";
    public static final String ACTION_STARTUP_FAILURE = "com.altario.p2g.ACTION_STARTUP_FAILURE";
    public static final String ACTION_STARTUP_FALLBACK = "com.altario.p2g.ACTION_STARTUP_FALLBACK";
    public static final String ACTION_USER_NOT_FOUND = ACTION_STARTUP_COMPLETE;
    public static final String ACTION_STORE_AVAILABLE = ACTION_STARTUP_COMPLETE;
    public static final String ACTION_STORE_NOT_AVAILABLE = ACTION_STARTUP_COMPLETE;
    public static final String ACTION_BARCODE_LOADED = "com.altario.p2g.ACTION_BARCODE_LOADED";
    public static final String ACTION_BARCODE_FAILED = "com.altario.p2g.ACTION_BARCODE_FAILED";
    public static final String ACTION_FSN_BARCODE_SUCCESS = ACTION_BARCODE_LOADED;
    public static final String ACTION_FSN_BARCODE_FAILURE = ACTION_BARCODE_FAILED;
    public static final String ACTION_AD_PRODUCTS_LOADED = "com.altario.p2g.ACTION_AD_PRODUCTS_LOADED";
    public static final String ACTION_AD_PRODUCTS_FAILED = "com.altario.p2g.ACTION_AD_PRODUCTS_FAILED";
    public static final String ACTION_STORE_DETAILS_SUCCESS = "com.altario.p2g.ACTION_STORE_DETAILS_SUCCESS";
    public static final String ACTION_STORE_DETAILS_FAILURE = "com.altario.p2g.ACTION_STORE_DETAILS_FAILURE";
    public static final String BI_SESSION_ID_INVALID = "com.altario.p2g.BI_SESSION_ID_INVALID";
    public static final String ACTION_SIGN_IN_REQUIRED = BI_SESSION_ID_INVALID;
    public static final String SIGN_IN_ACTION = BI_SESSION_ID_INVALID;
}
