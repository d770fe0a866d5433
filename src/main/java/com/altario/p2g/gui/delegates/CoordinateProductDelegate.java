package com.altario.p2g.gui.delegates;

/**
 * Receives a touch on a circular page image, in unzoomed image coordinates.
 */
public interface CoordinateProductDelegate {
    void onCoordinateSelected(float x, float y, int width);
}
