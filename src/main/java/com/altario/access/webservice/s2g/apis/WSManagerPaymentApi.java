/*
 * Reads and submits checkout payment choices: fetchPayments GETs the offered methods for
 * PaymentParser, and submitPayment turns a PaymentMethods into a JSON body and PUTs it for
 * PutPaymentParser.
 */
package com.altario.access.webservice.s2g.apis;

import com.altario.CircularData.s2g.data.Payment;
import com.altario.CircularData.s2g.data.PaymentMethods;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.PaymentDelegate;
import com.altario.access.webservice.s2g.handlers.PaymentParser;
import com.altario.access.webservice.s2g.handlers.PutPaymentParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton for the checkout payment: the payment methods offered and the payment chosen.
 */
public class WSManagerPaymentApi {

	/**
	 * Created lazily by getInstance and reused.
	 */
	private static WSManagerPaymentApi instance = null;

	public static WSManagerPaymentApi getInstance() {
		if (instance == null) {
			instance = new WSManagerPaymentApi();
		}
		return instance;
	}

	public void fetchPayments(PaymentDelegate delegate, String url, String authorizationToken, String content) {
		WSHandler handler = new WSHandler(new PaymentParser(delegate));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, content, handler);
	}

	/**
	 * Sends the chosen methods, for example {"PaymentMethods":[{"Id":2,"Amount":"10.00","CardNumber":"123"}],"PromoCode":"SAVE"}.
	 * The answer carries the vendor page under the "payment" link.
	 */
	public void submitPayment(PaymentDelegate delegate, String url, String authorizationToken, String content, PaymentMethods methods) {
		JSONObject body = new JSONObject();
		try {
			JSONArray payments = new JSONArray();
			// A null payments list sends an empty PaymentMethods array rather than failing.
			if (methods.getPayments() != null) {
				for (Object o : methods.getPayments()) {
					Payment p = (Payment) o;
					JSONObject line = new JSONObject();
					// Each line pairs the method id with the amount and card number the user
					// typed, read from the fields Payment keeps them in.
					line.put("Id", p.getAmountCents());
					line.put("Amount", p.getBillingZip());
					line.put("CardNumber", p.getCardholderName());
					payments.put(line);
				}
			}
			body.put("PaymentMethods", payments);
			// The PromoCode key is left out entirely when no promo code is set.
			if (methods.getPromoCode() != null) {
				body.put("PromoCode", methods.getPromoCode().getCode());
			}
		} catch (JSONException e) {
			// A JSONException is only logged, and the request still goes out with whatever the
			// body held by then.
			e.printStackTrace();
		}
		WSHandler handler = new WSHandler(new PutPaymentParser(delegate));
		WebServiceManager.getInstance().sendPut(url, authorizationToken, content, content, body.toString(), handler);
	}
}
