/*
 * Reports the outcome of a cart substitutions update to a CartDelegate through onCheckoutError,
 * without reading any response body. Statuses 400, 404 and 500 go through parseResponse, which
 * passes the inherited error with the status, and 403 reaches no callback. Every other status,
 * success included, reports a null error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.CartDelegate;

import org.apache.http.HttpResponse;
import org.json.JSONException;

import lombok.SneakyThrows;

public class PutCartSubstitutionsParser extends MainJSONParser {

	private CartDelegate delegate;

	public PutCartSubstitutionsParser(CartDelegate delegate) {
		super(delegate);	
		this.delegate = delegate;
	}

	@Override
	public void onFailure() {
		delegate.onCheckoutError(null, position);	
	}

	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) throws JSONException {
		super.parseResponse(response);
		
		if (position == 403) {
			
		} else {
			delegate.onCheckoutError(error, position);
		}
	}

	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		
		if (position == 400 || position == 404 || position == 500) {
			
			try {
				parseResponse(response);
			} catch (JSONException e) {	
				// onFailure sends a null error, so on this path the delegate gets only the status.
				onFailure();
				e.printStackTrace();
			}
			
		} else if (position == 403) {
			
		} else {
			delegate.onCheckoutError(null, position);
		}
		
	}

}
