package com.altario.p2g.gui.misc;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages within one position of the centre shrink to no less than 85% and fade to no less than 50%
 * alpha. Pages farther out are invisible.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static float minScale = 0.85f;
    private static float minAlpha = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(minScale, 1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // Maps a scale in [0.85, 1] linearly to an alpha in [0.5, 1]. For example, position
            // 0.1 gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.667.
            view.setAlpha(minAlpha + (scaleFactor - minScale) / (1 - minScale) * (1 - minAlpha));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
