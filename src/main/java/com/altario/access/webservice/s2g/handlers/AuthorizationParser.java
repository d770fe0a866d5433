/*
 * Turns the reply to an authorization request into an AuthorizationDelegate.onAuthorized callback
 * carrying the issued token and secret. handleResponse runs the base handler, then calls
 * parseResponse for 201, 400, 404 and 500. parseResponse runs the base handleResponse again and,
 * on 201, converts the body to a token map through parseTokens. The three flags given to the
 * constructor go back unchanged in every callback, and 403 produces no callback.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.AuthenticationDelegate;
import com.altario.access.webservice.s2g.callback.AuthorizationDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AuthorizationParser class extends the MainJSONParser class, and uses the
 * JSON parser to process the HTTP response.
 *
 */
public class AuthorizationParser extends MainJSONParser {

	private AuthorizationDelegate delegate;
	/**
	 * Not read by this class except to be passed back in each onAuthorized call.
	 */
	private boolean flagOne, flagTwo, flagThree;

	/**
	 * Constructor
	 * @param delegate AuthenticationDelegate
	 */
	public AuthorizationParser(AuthenticationDelegate delegate)
	{
		super(delegate);
	}

	/**
	 * Constructor
	 * @param delegate AuthorizationDelegate
	 * @param flagOne boolean
	 * @param flagTwo boolean
	 * @param flagThree boolean
	 */
	public AuthorizationParser(AuthorizationDelegate delegate, boolean flagOne, boolean flagTwo, boolean flagThree)
	{
		super(delegate);
		this.delegate = delegate;
		this.flagTwo = flagTwo;
		this.flagThree = flagThree;
		this.flagOne = flagOne;
	}

	public Map parseTokens(JSONObject respObj) throws JSONException{

		Map <String, String> tokensMap = new HashMap <String, String>();

		// Absent keys are left out, so {"Token":"t"} gives a one-entry map and {} gives an empty
		// one.
		if (respObj.has("Token")) {

			tokensMap.put("authorization_token", respObj.getString("Token"));
		}

		if (respObj.has("Secret")) {

			tokensMap.put("authorization_secret", respObj.getString("Secret"));
		}

		return tokensMap;
	}

	@Override
	public void notifyFailure() {

		delegate.onAuthorized(null, flagOne, flagTwo, flagThree, null, position);
	}

	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		
		super.handleResponse(response);

		// Only 201 counts as success here; a 200 falls to the error branch below.
		if (position == 201) {

			InputStream responseData = response.getEntity().getContent();
			String responseString = readContent(responseData);
			JSONObject respObj = new JSONObject(responseString);
			Map <String, String> respMap = parseTokens(respObj);

			delegate.onAuthorized(respMap, flagOne, flagTwo, flagThree, null, position);
		}
		else if(position == 403) {

			return;
		}
		else {

			// Reached for 400, 404 and 500 through handleResponse; the inherited error goes out
			// with no tokens.
			delegate.onAuthorized(null, flagOne, flagTwo, flagThree, error, position);
		}
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);

		if (position == 201) {

			try {
				
				parseResponse(response);
			}
			catch (JSONException e) {
				
				// On 201, a JSON failure is reported as a failed authorization.
				onFailure();
				notifyFailure();
				e.printStackTrace();
			}
		}
		else if ((position == 400) || (position == 404) || (position == 500)) {

			try {

				parseResponse(response);
			}
			catch (JSONException e) {

				notifyFailure();
				e.printStackTrace();
			}
		}

		else if(position == 403) {

			return;
		}
		else {
			
			// Other statuses report a null error, unlike the error branch of parseResponse.
			delegate.onAuthorized(null, flagOne, flagTwo, flagThree, null, position);
		}
	}
}
