package com.altario.s2g.gui.delegates;

import android.widget.Button;

import com.altario.CircularData.p2g.data.Store;

/**
 * Receives a tapped store row and the row's "set as my store" button.
 */
public interface StoreLocatorRowDelegate {

    public void onStoreSelected(Store store);

    public void onStoreButtonClicked(Store store, Button button);
}
