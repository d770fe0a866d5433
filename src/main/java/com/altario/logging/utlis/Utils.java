/*
 * Static helpers for date formatting, device description, screen size, app version and blank-text
 * checks; the two version getters share one PackageManager lookup that yields null on any failure.
 */
package com.altario.logging.utlis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static String formatDate(Date date, String format) {
        // Locale.US keeps digits and month names independent of the device language.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String getDeviceName() {
        // Avoids repeating the maker: a model already starting with the manufacturer is returned
        // alone, otherwise the two are joined with one space.
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : String.valueOf(info.versionCode);
    }

    public static boolean isBlank(String s) {
        // True for null, empty or whitespace-only text such as two spaces.
        return s == null || s.trim().length() == 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
