package com.altario.p2g.gui.delegates;

/**
 * A product details screen that can redraw its pages.
 */
public interface ProductDetailsDelegate {
    void onRefresh();
}
