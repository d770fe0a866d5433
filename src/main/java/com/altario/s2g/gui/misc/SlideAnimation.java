/*
 * Makes 300 ms accelerating horizontal slides measured in parent widths, so one view can slide out
 * while another slides in from the other side.
 */
package com.altario.s2g.gui.misc;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slide animations for flipping the calendar months.
 */
public class SlideAnimation {

    private static Animation slide(float fromX, float toX) {
        // Offsets are fractions of the parent's width: 1 is a full width to the right, -1 a full
        // width to the left, and the vertical offset stays 0.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    public static Animation inFromRight() {
        return slide(1f, 0f);
    }

    public static Animation outToLeft() {
        return slide(0f, -1f);
    }

    public static Animation inFromLeft() {
        return slide(-1f, 0f);
    }

    public static Animation outToRight() {
        return slide(0f, 1f);
    }
}
