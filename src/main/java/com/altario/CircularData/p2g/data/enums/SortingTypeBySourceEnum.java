package com.altario.CircularData.p2g.data.enums;

/** Kinds of shopping list items, by source, for ordering within a section. */
public enum SortingTypeBySourceEnum {
    PRODUCT_USER, PRODUCT_ITEMS, COUPONS, REWARDS
}
