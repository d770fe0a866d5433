/*
 * Tracks in the RATE_APP preferences how many qualifying actions the user has taken, and decides
 * when to offer the rate-app dialog. Two values share the name RateAppRequiredActions: the app
 * setting is the threshold, and the stored preference is the running count.
 * incrementRequiredActions and shouldShowRating both go through shouldPromptRating. It first fills
 * in missing defaults and turns a pending remind-later into a reset count. The prompt is due when
 * the user has not opted out and the count has reached the threshold.
 */
package com.altario.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.p2g.fragments.dialogs.AppRatingDialogFragment;

public final class AppRatingUtils {
    
    /**
     * Increment the number of required actions.
     * @param contextInOut context used to access the rating preferences
     * @param classnameInOut configuration key that enables counting for the caller
     */
    public static void incrementRequiredActions(final Context contextInOut, final String classnameInOut) {
        final SharedPreferences appRatingPreferences = contextInOut.getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appRatingPreferences.edit();
        // Counting happens only when the caller's key is an enabled feature flag. Otherwise the
        // stored count is left unchanged.
        if (ConfigurationManager.getInstance().getFeatureFlag(classnameInOut)) {
            // initializes the preferences and handles a pending "remind later"
            shouldPromptRating(contextInOut);
            // The read comes after shouldPromptRating, whose apply calls update the in-memory
            // values at once, so a remind-later reset is seen here. Example: a count of 4 with
            // remind-later set is reset to 0 and then stored as 1.
            final int numActionsNeeded = appRatingPreferences.getInt("RateAppRequiredActions", 0) + 1;
            editor.putInt("RateAppRequiredActions", numActionsNeeded);
            editor.apply();
        }
    }

    /**
     * @param fragmentManagerDeviceDocksIn fragment manager used to show the dialog
     */
    public static void showAppRatingDialog(final FragmentManager fragmentManagerDeviceDocksIn) {
        // Nothing is shown without a network connection. The dialog is not cancelable, so back and
        // outside touches do not close it.
        if(WebServiceManager.isNetworkAvailable()){
            AppRatingDialogFragment ratingDialog =  AppRatingDialogFragment.newInstance();
            ratingDialog.setCancelable(false);
            ratingDialog.show(fragmentManagerDeviceDocksIn, ratingDialog.getClass().getSimpleName());
        }
    }
    
    /**
     * Reset the counted actions to zero.
     * @param contextInOut context used to access the rating preferences
     */
    public static void clearRequiredActions(final Context contextInOut) {
        final SharedPreferences appRatingPreferences = contextInOut.getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
        if (appRatingPreferences != null) {
        	int numActionsNeeded = Integer.parseInt(ConfigurationManager.getInstance().getAppSetting("RateAppRequiredActions"));
            // The count is reset only when the configured threshold is positive. With a threshold
            // of 0 or less it stays as it is.
            if (numActionsNeeded > 0) {
            	SharedPreferences.Editor editor = appRatingPreferences.edit();
            	editor.putInt("RateAppRequiredActions", 0);
            	editor.apply();
            }
        }
    }
    
    public static boolean shouldShowRating(final Context contextInOut, AppRatingConstants.AppRatingEnumScreens screenIdInOut) {
        boolean shouldShow = false;
        try {
            // A missing or non-numeric threshold makes parseInt throw. The catch below turns that,
            // or any other exception, into false.
            int numActionsNeeded = Integer.parseInt(ConfigurationManager.getInstance().getAppSetting("RateAppRequiredActions"));
            // The screen's class-name string serves as the feature flag key, so each screen can be
            // enabled separately. The threshold must also be positive.
            if (numActionsNeeded > 0 && ConfigurationManager.getInstance().getFeatureFlag(screenIdInOut.getScreenClassName())
                    && shouldPromptRating(contextInOut)) {
                shouldShow = true;
            }
        } catch (Exception e) {
            shouldShow = false;
        }
        return shouldShow;
    }
    
    /**
     * Initialize missing rating preferences with their default values
     * @param contextInOut context used to access the rating preferences
     **/
    private static void initRatingPreferences(final Context contextInOut) {
        final SharedPreferences appRatingPreferences = contextInOut.getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appRatingPreferences.edit();
        // Each key is written only when absent. This keeps the user's choices, and the flag values
        // copied on first use are never refreshed from later configuration.
        if (!appRatingPreferences.contains("PREF_NO_RATING")) {
            editor.putBoolean("PREF_NO_RATING", false);
        }
        if (!appRatingPreferences.contains("PREF_REMIND_LATER")) {
            editor.putBoolean("PREF_REMIND_LATER", false);
        }
        if (!appRatingPreferences.contains("RateCircularCounterEnable")) {
            boolean circularCounter = ConfigurationManager.getInstance().getFeatureFlag("RateCircularCounterEnable");
            editor.putBoolean("RateCircularCounterEnable", circularCounter);
        }
        if (!appRatingPreferences.contains("RateRecipeCounterEnabled")) {
            boolean recipeCounter = ConfigurationManager.getInstance().getFeatureFlag("RateRecipeCounterEnabled");
            editor.putBoolean("RateRecipeCounterEnabled", recipeCounter);
        }
        if (!appRatingPreferences.contains("RateCouponCounterEnable")) {
            boolean couponCounter = ConfigurationManager.getInstance().getFeatureFlag("RateCouponCounterEnable");
            editor.putBoolean("RateCouponCounterEnable", couponCounter);
        }
        if (!appRatingPreferences.contains("RateSourceUserDefineCounterEnable")) {
            boolean sourceUserDefCounter = ConfigurationManager.getInstance().getFeatureFlag("RateSourceUserDefineCounterEnable");
            editor.putBoolean("RateSourceUserDefineCounterEnable", sourceUserDefCounter);
        }
        if (!appRatingPreferences.contains("RateShoppingAppCounterEnabled")) {
            boolean shoppingAppCounter = ConfigurationManager.getInstance().getFeatureFlag("RateShoppingAppCounterEnabled");
            editor.putBoolean("RateShoppingAppCounterEnabled", shoppingAppCounter);
        }
        if (!appRatingPreferences.contains("RateAppRequiredActions")) {
            editor.putInt("RateAppRequiredActions", 0);
        }
        editor.apply();
    }

    /**
     * Check if the app should show the promotion to rating
     * @param contextInOut context used to access the rating preferences
     * @return true if the app should promote the rating
     **/
    private static boolean shouldPromptRating(final Context contextInOut){
        boolean shouldPrompt = false;
        final SharedPreferences appRatingPreferences = contextInOut.getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appRatingPreferences.edit();
        // The threshold is parsed before anything is written, so a non-numeric setting throws here
        // before defaults are initialized.
        int numActionsNeeded = Integer.parseInt(ConfigurationManager.getInstance().getAppSetting("RateAppRequiredActions"));
        initRatingPreferences(contextInOut);
        // A remind-later choice restarts the count at 0 and clears the flag, so the user must
        // reach the full threshold again.
        if (appRatingPreferences.getBoolean("PREF_REMIND_LATER", false)) {
            clearRequiredActions(contextInOut);
            editor.putBoolean("PREF_REMIND_LATER", false);
            editor.apply();
        }
        // Example: with a threshold of 5, a stored count of 5 and no opt-out, the result is true.
        // A count of 4, or an opt-out, gives false.
        if (!appRatingPreferences.getBoolean("PREF_NO_RATING", false)
                && appRatingPreferences.getInt("RateAppRequiredActions", 0) >= numActionsNeeded) {
                shouldPrompt = true;
        }
        return shouldPrompt;
    }
}
