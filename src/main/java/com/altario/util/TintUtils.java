/*
 * Tints drawables through DrawableCompat so tinting also works on older platform versions, and
 * tells whether a color resource means no tint.
 */
package com.altario.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.altario.AlbertsonsMarketCircular.R;

public class TintUtils {

    public static Drawable tint(Drawable drawable, int color) {
        // wrap may return a different object, and the tint is applied to that object, so callers
        // must use the returned drawable.
        Drawable dr = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(dr, color);
        // SRC_IN keeps transparent areas of the drawable transparent
        DrawableCompat.setTintMode(dr, PorterDuff.Mode.SRC_IN);
        return dr;
    }

    public static Drawable tintWithStateList(Drawable image, ColorStateList colorTint, PorterDuff.Mode colorMode) {
        Drawable dr = DrawableCompat.wrap(image);
        DrawableCompat.setTintList(dr, colorTint);
        DrawableCompat.setTintMode(dr, colorMode);
        return dr;
    }


    /**
     * A resource id of 0, or a color equal to R.color.NO_TINT, both mean no tint and give false.
     */
    public static boolean hasTint(Resources resources, int tintResId) {
        return tintResId != 0 && resources.getColor(tintResId) != resources.getColor(R.color.NO_TINT);
    }
}
