/*
 * Reads the cart totals from a JSON response and reports them through onCartSummaryResult. On 200
 * a new CartSummary is built from TotalPrice and TotalQuantity. On 400, 404 or 500 the delegate
 * gets a null summary with the error value, 403 produces no callback, and any other status gets
 * null and null. The refresh flag is passed to every callback.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.CartSummary;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.CartDelegate;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 
 * This parser class extends the main JSON parse class to overwrite the different
 * functions that are called on the different responses.
 *
 */

public class CartSummaryParser extends MainJSONParser {

	private CartDelegate delegate;
	/**
	 * Kept as a primitive, so the constructor unboxes the Boolean argument and a null argument
	 * throws NullPointerException.
	 */
	private boolean refresh;
	
	public CartSummaryParser(CartDelegate delegate, Boolean refresh) {
		super(delegate);
		this.delegate = delegate;
		this.refresh = refresh;
	}
	
	@Override
	public void onFailure() {
		delegate.onCartSummaryResult((CartSummary) null, (ErrorMessage) null, position, refresh);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException {
		try {
			super.parseResponse(response);
			if (position == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(readContent(response.getEntity().getContent()));
				// Built fresh for each response, so no totals carry over from an earlier call.
				CartSummary summary = new CartSummary();
				
				// Both totals are kept as strings, exactly as sent; an absent key leaves that
				// field unset.
				if (jsonObject.has("TotalPrice")) {
					summary.setTotalPrice(jsonObject.getString("TotalPrice"));
				}

				if (jsonObject.has("TotalQuantity")) {
					summary.setTotalQuantity(jsonObject.getString("TotalQuantity"));
				}
				
				delegate.onCartSummaryResult(summary, null, position, refresh);
			} else if (position != HttpStatus.SC_FORBIDDEN) {
				delegate.onCartSummaryResult((CartSummary) null, error, position, refresh);
			}
		} catch (IOException e) {
			// The IOException escapes unchecked instead of being reported to the delegate.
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
				// Malformed JSON reports a null summary through onFailure.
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
			delegate.onCartSummaryResult((CartSummary) null, (ErrorMessage) null, position, refresh);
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
