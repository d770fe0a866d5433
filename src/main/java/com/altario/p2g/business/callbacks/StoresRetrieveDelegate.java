/*
 * Callback pair passing an int count on success, or a bare error.
 */
package com.altario.p2g.business.callbacks;

public interface StoresRetrieveDelegate {

    void onStoresCountLoaded(int count);

    void onError();
}
