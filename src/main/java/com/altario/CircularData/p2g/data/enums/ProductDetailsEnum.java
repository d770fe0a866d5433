package com.altario.CircularData.p2g.data.enums;

/** Where product details were opened from. */
public enum ProductDetailsEnum {
    AD_LANDING_PAGE, CATEGORY, CIRCULAR_PAGE, DEEP_LINK, NOTIFICATION, SCAN, SHOPPING_LIST
}
