/*
 * Reports the result of a cart-clearing call through CartDelegate.onCartClearError. Only 400, 404
 * and 500 have their body parsed, by the base class, into error; 200 and other unlisted statuses
 * are passed on with a null error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.CartDelegate;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class EmptyCartResponseParser extends MainJSONParser {
	private CartDelegate cartDelegate;
	
	public EmptyCartResponseParser(CartDelegate delegate){
		super(delegate);
		cartDelegate = delegate;
	}
	@Override
	public void onFailure(){
		cartDelegate.onCartClearError(null, position);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		super.parseResponse(response);
		// 403 was already sent to the authentication delegate by the base class, so it is skipped
		// here to avoid a second callback.
		if(position == 403){
			
		}else{
			cartDelegate.onCartClearError(error, position);
		}
	}
	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
		if(	position == 400 ||
			position == 404 || 
			position == 500){
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}else if(position == 403){
			
		}else{
			// This branch also takes 200, so a successful clear arrives here with a null error.
			cartDelegate.onCartClearError(null, position);
		}
	}
	
}
