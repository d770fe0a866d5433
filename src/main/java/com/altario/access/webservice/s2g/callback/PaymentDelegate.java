/*
 * Callbacks for payment requests: the method list and the payment links each arrive with an
 * ErrorMessage and a status code, and the final payment result arrives as an int.
 */
package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.PaymentLinks;
import com.altario.CircularData.s2g.data.PaymentMethods;

/**
 Delegate for the payment requests
 */
public interface PaymentDelegate extends AuthenticationDelegate {

	public void onPaymentMethods(PaymentMethods resp, ErrorMessage error, int code);

	public void onPaymentLinks(PaymentLinks resp, ErrorMessage error, int code);

	public void onPaymentResult(int result);
}
