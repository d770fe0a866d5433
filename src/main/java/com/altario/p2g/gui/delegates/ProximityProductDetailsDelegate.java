/*
 * Callback for a product details request and for choosing a circular item.
 */
package com.altario.p2g.gui.delegates;

import com.altario.CircularData.p2g.data.CircularItem;

public interface ProximityProductDetailsDelegate {
    void onProductDetailsRequested();

    void onProductSelected(CircularItem item);
}
