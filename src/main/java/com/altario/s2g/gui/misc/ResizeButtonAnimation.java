/*
 * Changes a button's width in a straight line between two widths as the interpolated time runs
 * from 0 to 1, by writing its layout width on every frame.
 */
package com.altario.s2g.gui.misc;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

/**
 * Animates a button's width from its current width to the given one.
 */
public class ResizeButtonAnimation extends Animation {

    private final Button button;
    private final int startWidth;
    private final int targetWidth;

    public ResizeButtonAnimation(Button button, int targetWidth) {
        this.button = button;
        // An explicit layout width of 0 or more is the start width. WRAP_CONTENT and MATCH_PARENT
        // are negative, so the drawn width is used instead.
        this.startWidth = button.getLayoutParams().width >= 0 ? button.getLayoutParams().width : button.getWidth();
        this.targetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With start 100, target 200 and time 0.25, the width is 125.
        button.getLayoutParams().width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
        button.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
