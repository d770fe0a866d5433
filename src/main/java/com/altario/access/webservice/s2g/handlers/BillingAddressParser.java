/*
 * Reports the outcome of a billing-address call through CheckoutDelegate.onTimeError, which is
 * used for success as well as failure. handleResponse runs the base handler and, for 204, 400, 404
 * and 500, calls parseResponse, which sends the inherited error with the status without reading a
 * body. 403 gets no callback, and any other status reports a null error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;

/**
 * The BillingAddressParser class extends the MainJSONParser class, and uses the
 * JSON parser to process the HTTP response.
 *
 */
public class BillingAddressParser extends MainJSONParser {

	private CheckoutDelegate delegate;
	
	/**
	 * Constructor
	 * @param delegate checkoutDelegate
	 */
	public BillingAddressParser(CheckoutDelegate delegate)
	{
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public void notifyFailure() {

		delegate.onTimeError(null, position);
	}

	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		
		super.parseResponse(response);

		// 204 and the error statuses make the same call, so the delegate tells them apart only by
		// status and error.
		if (position == 204) {

			delegate.onTimeError(error, position);

		}

		else if(position == 403) {

			return;
		}

		else {
			
			delegate.onTimeError(error, position);

		}
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);

		if (position == 204) {

			try {
				
				parseResponse(response);
				

			} catch (JSONException e) {
				
				notifyFailure();
				
				e.printStackTrace();
			}

		}
		
		else if ((position == 400) || (position == 404) || (position == 500)) {

			try {
				
				parseResponse(response);

			} catch (JSONException e) {
				
				notifyFailure();

				e.printStackTrace();
			}
		}

		else if(position == 403) {

			return;
		}
		
		else {

			delegate.onTimeError(null, position);
		}

	}

}
