/*
 * Static helpers for the UI: screen sizes from the default display's metrics, bitmap scaling,
 * keyboard showing and hiding through InputMethodManager, and view dimming and fading with
 * ViewPropertyAnimator. Also input checks for email, password, ZIP and city-state text, number
 * formatting, reward page names, language switching and alert dialogs. Several methods are aliases
 * that call another helper, and the showAlert overloads all end in the String-and-listener form.
 */
package com.altario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Reward;

import java.text.DecimalFormat;
import java.util.Locale;

/** Screen, keyboard, alert and text-format helpers of the UI. */
public class DisplayUtils {

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Pixels of the default display, filled into a fresh DisplayMetrics on each call.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getDisplayWidth(Activity activity) {
        return getScreenWidth(activity);
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Each side is rounded and kept at least 1 pixel, which createScaledBitmap needs: a 3x3
        // bitmap at 0.1 gives 0.3, rounded to 0, raised to 1. The true flag asks for filtering.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the view's window token, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(View view, Context context) {
        hideKeyboard(view, context);
    }

    public static void showKeyboard(View view, Context context) {
        // Focus is requested first because the input method shows the keyboard for the focused
        // view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void toggleSoftKeyboard(boolean show, Context context, View view) {
        if (show) {
            showKeyboard(view, context);
        } else {
            hideKeyboard(view, context);
        }
    }

    public static void closeDrawer(DrawerLayout drawer, boolean animate) {
        if (drawer != null) {
            drawer.closeDrawers();
        }
    }

    /** Greys a view out and disables it; the duration is in milliseconds. */
    public static void dimView(Context context, View view, int duration) {
        view.setEnabled(false);
        // The view is disabled at once, while the alpha animates from its current value without
        // being awaited.
        view.animate().alpha(0.5f).setDuration(duration);
    }

    public static void undimView(Context context, View view, int duration) {
        view.setEnabled(true);
        view.animate().alpha(1f).setDuration(duration);
    }

    public static void fadeInView(Context context, View view, long duration) {
        // Made visible before the animation; the alpha only rises if it was below 1, as
        // fadeOutView leaves it.
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration);
    }

    public static void fadeOutView(Context context, final View view, long duration) {
        // GONE is set in the end action so the view keeps its place until the fade finishes.
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void setViewTreeEnabled(ViewGroup group, boolean enabled) {
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Nested groups recurse, so every descendant gets the same state, not only direct
            // children.
            if (child instanceof ViewGroup) {
                setViewTreeEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    /** Whole points without decimals, others with two; thousands grouped: 1234.5 gives "1,234.50". */
    public static String formatPoints(double points) {
        // Math.rint tests for a whole number: 1500.0 gives "1,500". Grouping and decimal signs
        // follow the default locale, which setLanguage changes.
        return new DecimalFormat(points == Math.rint(points) ? "#,##0" : "#,##0.00").format(points);
    }

    public static String formatDistance(double distance) {
        // Locale.US keeps a period as the decimal sign; 3.14159 gives "3.1".
        return String.format(Locale.US, "%.1f", distance);
    }

    public static boolean isValidEmail(String email) {
        // Surrounding spaces are trimmed before the match, and null is invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** At least six characters, none of them blank. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && !password.matches(".*\\s.*");
    }

    public static boolean isZipCode(String text) {
        // Five digits, optionally followed by a hyphen and four more: "12345" and "12345-6789"
        // pass, "1234" does not.
        return text != null && text.trim().matches("\\d{5}(-\\d{4})?");
    }

    public static boolean isValidZipCode(String text) {
        return isZipCode(text);
    }

    /** "City, ST" (the caller upper-cases the text). */
    public static boolean isCityState(String text) {
        // "SAN DIEGO, CA" passes; lowercase letters fail, so "San Diego, CA" does not.
        return text != null && text.trim().matches("[A-Z][A-Z .'-]*, *[A-Z]{2}");
    }

    /** Page name logged for a reward: points rewards (kinds 1 and 2) as "Your Points", others by name. */
    public static String getRewardPageName(Reward reward) {
        return reward.getKind() == 1 || reward.getKind() == 2 ? "Your Points" : "Rewards: " + reward.getName();
    }

    public static String getRewardViewName(Reward reward) {
        return getRewardPageName(reward) + " Details";
    }

    /** Switches the app's resources to the language code (e.g. "es"). */
    public static void setLanguage(String languageCode) {
        Locale locale = new Locale(languageCode);
        // Locale.setDefault changes the default for the whole process, not only the resources.
        Locale.setDefault(locale);
        Context context = DataUtils.getContext();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** Keeps the user's acceptance of the loyalty terms, as the user service reported it. */
    public static void applySubscribedState(Context context, Boolean subscribed) {
        // Stored as the text "true" or "false"; null counts as false.
        DataUtils.getAppPreferences().edit().putString("UserTerms", String.valueOf(Boolean.TRUE.equals(subscribed))).apply();
    }

    public static AlertDialog createAlert(Activity activity, int message) {
        // Returned unshown so the caller can keep or adjust it; the OK button has no listener and
        // only closes the dialog.
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.alert_ok, null).create();
    }

    public static void showAlert(Activity activity, int message) {
        createAlert(activity, message).show();
    }

    public static void showAlert(Activity activity, String message) {
        showAlert(activity, message, null);
    }

    public static void showAlert(Activity activity, int message, DialogInterface.OnClickListener listener) {
        showAlert(activity, activity.getString(message), listener);
    }

    public static void showAlert(Activity activity, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.alert_ok, listener).create().show();
    }
}
