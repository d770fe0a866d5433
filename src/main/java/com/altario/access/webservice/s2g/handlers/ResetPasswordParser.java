/*
 * Reports a password-reset response to a UserDelegate by its status code alone, without reading
 * the body. handleResponse stores the status in position itself, then calls parseResponse, which
 * passes that status to broadcastError for every status, success included.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.JSONParser;
import com.altario.access.webservice.s2g.callback.UserDelegate;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class ResetPasswordParser extends JSONParser {

	private UserDelegate delegate;
	
	public ResetPasswordParser(UserDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void onFailure() {
		delegate.broadcastError(position);
	}

	@Override
	protected void parseResponse(HttpResponse response) throws JSONException {
		delegate.broadcastError(position);
	}

	@Override
	public void handleResponse(HttpResponse response) {
		// position must be set before parseResponse runs, because parseResponse reads it.
		position = response.getStatusLine().getStatusCode();
		
		try {
			parseResponse(response);
		} catch (JSONException e) {
			onFailure();
			e.printStackTrace();
		}
	}

}
