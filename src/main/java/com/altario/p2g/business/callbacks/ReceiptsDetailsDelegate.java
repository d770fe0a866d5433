/*
 * Callback with a plain success signal and one that delivers a Receipt.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.p2g.data.Receipt;

public interface ReceiptsDetailsDelegate {

    void onSuccess();

    void onReceiptLoaded(Receipt item);

}
