/*
 * Turns a checkout response into a Checkout and reports it through onCheckout. On 200 the Invoice
 * array goes to parseInvoices, WorkflowLinks become a Rel to Uri map, and Value is kept as text.
 * On 400, 404 or 500 the callback gets a null checkout with the error value. 403 reports nothing,
 * and other statuses report null and null.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Checkout;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 
 * This parser class extends the main JSON parse class to overwrite the different
 * functions that are called on the different responses.
 *
 */
public class CheckoutParser extends MainJSONParser {

	private CheckoutDelegate delegate;
	
	public CheckoutParser(CheckoutDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public void onFailure() {
		delegate.onCheckout((Checkout) null, (ErrorMessage) null, position);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException {
		try {
			super.parseResponse(response);
			if (position == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(readContent(response.getEntity().getContent()));
				Checkout checkout = new Checkout();
				
				if (jsonObject.has("Invoice") && !jsonObject.isNull("Invoice")) {
					// A missing or JSON null Invoice leaves the items unset.
					checkout.setItems(parseInvoices(jsonObject.getJSONArray("Invoice")));
				}
				
				if (jsonObject.has("WorkflowLinks") && !jsonObject.isNull("WorkflowLinks")) {
					JSONArray links = jsonObject.getJSONArray("WorkflowLinks");
					// A link is kept only if it has both Rel and Uri, and a repeated Rel keeps the
					// last Uri.
					HashMap linksHashMap = new HashMap();
					for (int i = 0; i < links.length(); i++) {
						JSONObject link = links.getJSONObject(i);
						if (link.has("Rel") && link.has("Uri")) {
							linksHashMap.put(link.getString("Rel"), link.getString("Uri"));
						}
					}
					checkout.setTotals(linksHashMap);
				}
				
				if (jsonObject.has("Value")) {
					// Value is copied as text into the payment token when the key is present.
					checkout.setPaymentToken(jsonObject.getString("Value"));
				}
				
				delegate.onCheckout(checkout, null, position);
			} else if (position != HttpStatus.SC_FORBIDDEN) {
				delegate.onCheckout((Checkout) null, error, position);
			}
		} catch (IOException e) {
			// The IOException escapes unchecked and is not treated as a parse failure.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		switch (position) {
		case HttpStatus.SC_OK:
			try {
				parseResponse(response);
			} catch (JSONException e) {
				// Any JSONException, including one raised inside parseInvoices, reports a null
				// checkout.
				onFailure();
				e.printStackTrace();
			}
			break;
		case HttpStatus.SC_BAD_REQUEST:
		case HttpStatus.SC_NOT_FOUND:
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
			break;
		case HttpStatus.SC_FORBIDDEN:
			// Forbidden responses are not reported to the delegate
			break;
		default:
			// Statuses with no case report a null checkout and a null error.
			this.delegate.onCheckout((Checkout) null, (ErrorMessage) null, position);
			break;
		}
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
