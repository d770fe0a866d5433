/*
 * Callback for scan events: the raw barcode text, a product lookup outcome paired with a
 * WebServiceError, and a plain success signal.
 */
package com.altario.scan.callback;

import com.altario.scan.access.WebServiceError;
import com.altario.scan.model.Product;

public interface ScanDelegate {

    void onBarcodeScanned(String barcode);
    void onProductResult(Product product, WebServiceError error);

    void onSuccess();

}
