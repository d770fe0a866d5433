/*
 * Callback pair reporting whether a circulars load succeeded or failed.
 */
package com.altario.p2g.business.callbacks;

public interface CircularsDelegate {

    void onCircularsLoaded();

    void onCircularsError();
}
