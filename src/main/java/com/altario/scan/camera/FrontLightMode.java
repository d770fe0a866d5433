/*
 * Front light setting with three modes, read from shared preferences; a missing key gives OFF.
 */
package com.altario.scan.camera;

import android.content.SharedPreferences;

public enum FrontLightMode {

    ON, AUTO, OFF;

    public static FrontLightMode fromPreferences(SharedPreferences sharedPreference) {
        return fromString(sharedPreference.getString("preferences_front_light_mode", OFF.toString()));
    }

    private static FrontLightMode fromString(String modeString) {
        // A stored value other than exactly ON, AUTO or OFF makes valueOf throw
        // IllegalArgumentException.
        return modeString == null ? OFF : valueOf(modeString);
    }

}
