/*
 * Callback that receives a height in pixels once a layout has been measured.
 */
package com.altario.p2g.gui.delegates;

public interface LayoutMeasureDelegate {
    public void onMeasured(int height);
}
