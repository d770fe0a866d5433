/*
 * Maps each screen that may offer the rating prompt to the class-name string that
 * AppRatingUtils.shouldShowRating uses as that screen's feature flag key.
 */
package com.altario.util;

public class AppRatingConstants {
    
    public enum AppRatingEnumScreens {
        RATING_DEFAULT_CLASS("MainActivity"),
        RATING_ON_HOME_SCREEN("RateAppOnHomeActivity"),
        RATING_ON_SHOPPING_LIST("RateAppOnShoppingListActivity"),
        RATING_ON_RECIPES_LIST("RateAppOnRecipesListActivity");

        private String screenClassName;

        AppRatingEnumScreens(String screenClassNameIn) {
            screenClassName = screenClassNameIn;
        }

        public String getScreenClassName() {
            return screenClassName;
        }
    }
}
