/*
 * Callback for a parsed product list, HTTP status and UI flag.
 */
package com.altario.access.webservice.p2g.callback;

import java.util.ArrayList;

public interface AdsDelegate {
    void onProductsLoaded(ArrayList products, int statusCode, boolean notifyUI);
}
