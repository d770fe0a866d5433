/*
 * Reports receipt total savings as a string, or a failure.
 */
package com.altario.p2g.business.callbacks;

public interface ReceiptTotalSavingsDelegate {

    void onSuccess(String totalSavings);

    void onReceiptTotalSavingsError();
}
