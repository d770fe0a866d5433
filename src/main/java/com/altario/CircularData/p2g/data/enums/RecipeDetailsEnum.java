package com.altario.CircularData.p2g.data.enums;

/** Where recipe details were opened from. */
public enum RecipeDetailsEnum {
    CAROUSEL, DEEP_LINK, RECIPE_NOTIFICATION
}
