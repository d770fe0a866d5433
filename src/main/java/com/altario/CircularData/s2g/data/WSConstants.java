package com.altario.CircularData.s2g.data;

/** Broadcast actions and cart request kinds of the shopping web services. */
public class WSConstants {
    public static final String ACTION_SERVICE_ERROR = "com.altario.action.SERVICE_ERROR";
    public static final String FORBIDDEN_REQUEST_ACTION = "com.altario.action.FORBIDDEN_REQUEST";
    public static final String FILTER_SESSION_SIGN_IN_REQUIRED = FORBIDDEN_REQUEST_ACTION; // a forbidden request asks for the password again (BaseActivity)
    public static final String ADD_PRODUCT = "AddProduct";
    public static final String UPDATE_PRODUCT = "UpdateProduct";
    public static final String UPDATE_PRODUCT_QUANTITY = UPDATE_PRODUCT; // the quantity update reports as an update (AddUpdateProductResponseParser)
}
