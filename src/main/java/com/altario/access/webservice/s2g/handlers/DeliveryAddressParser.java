/*
 * Reports the outcome of a delivery-address call through CheckoutDelegate.onDeliveryError,
 * whatever the status. handleResponse first lets the base class store the status in position and
 * handle 403. It then chooses a branch, and 200, 400, 404 and 500 go through parseResponse, where
 * the error statuses carry the error the base class parsed from the body.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class DeliveryAddressParser extends MainJSONParser {
	private CheckoutDelegate checkoutDelegate;
	
	public DeliveryAddressParser(CheckoutDelegate delegate){
		super(delegate);
		checkoutDelegate = delegate;
	}
	@Override
	public void onFailure(){
		// A JSON parse failure is reported with a null error and the current status.
		checkoutDelegate.onDeliveryError(null, position);
	}
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		super.parseResponse(response);
		// Success is reported through the same error callback with a null error, so the delegate
		// must tell outcomes apart by the status.
		if(position == 200 ){
			checkoutDelegate.onDeliveryError(null, position);
		}else if(position == 403){
			
		}else{
			checkoutDelegate.onDeliveryError(error, position);
		}
	}
	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
		if(position == 200){
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}else if(position == 204){
			// 204 has no body to read, so it is reported at once with a null error.
			checkoutDelegate.onDeliveryError(null, position);
		}else if(position == 400 ||
				position == 404 || position == 500){
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}else if(position == 403){
	
		}else{
			// Any status not listed above is passed on with a null error and no body read.
			checkoutDelegate.onDeliveryError(null, position);
		}
	}
}
