package com.altario.scan;

import android.util.Log;

/**
 * Logging for the scan module.
 */
public class Utils {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
