/*
 * Turns the reply to a user-authentication call into one
 * AuthorizationDelegate.onAuthorizationError callback carrying any error message found in the
 * body. handleResponse sets the inherited position to the HTTP status itself and parses the body
 * whatever the status, so a success reply also reaches this callback with whatever parseError
 * found. parseResponse reads the entity as text, lets JSONTokener decide between array and object,
 * and passes the result to parseError. A JSON failure reports a null error with the status.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.JSONParser;
import com.altario.access.webservice.s2g.callback.AuthorizationDelegate;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The AuthenticateUserParser class extends the JSONParser class, and uses the
 * JSON parser to process the HTTP response.
 *
 */
public class AuthenticateUserParser extends JSONParser {
	
	private AuthorizationDelegate delegate;
	/**
	 * Kept between calls. parseError overwrites it only when it finds Text; otherwise it returns
	 * what an earlier call stored, or null.
	 */
	private ErrorMessage error;
	
	/**
	 * Constructor
	 * @param delegate AuthorizationDelegate
	 */
	public AuthenticateUserParser(AuthorizationDelegate delegate) {
		this.delegate = delegate;
	}
	
	public ErrorMessage parseError(Object respObj) throws JSONException{
		
		JSONArray joa = null;
		JSONObject jo = null;
		
		if (respObj instanceof JSONArray) {
			
			joa = (JSONArray) respObj;
		}
		else if (respObj instanceof JSONObject) {
			
			jo = (JSONObject) respObj;
		}
	
		// Only the first array element is read, so [{"Text":"a"},{"Text":"b"}] yields "a". An
		// empty array, a Text of JSON null, or a value that is neither array nor object adds no
		// new message.
		if ((joa != null) && (joa.length() > 0)) {
			
			JSONObject errObj = joa.getJSONObject(0);
		
			if (errObj.has("Text") && !errObj.isNull("Text")) {
				
				error = new ErrorMessage();				
				error.setMessage(errObj.getString("Text"));
			}
		}
		else if ((jo != null) && jo.has("Text") && !jo.isNull("Text")) {
			
			error = new ErrorMessage();
			error.setMessage(jo.getString("Text"));
		}
		
		return error;
	}
	
	@Override
	public void notifyFailure() {
		
		delegate.onAuthorizationError(null, position);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		
		InputStream responseData = response.getEntity().getContent();
		String responseString = readContent(responseData);
		
		JSONTokener parser = new JSONTokener(responseString);
		Object respObj = parser.nextValue();			
		ErrorMessage responseError = parseError(respObj);

		delegate.onAuthorizationError(responseError, position);
	}
	
	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		
		position = response.getStatusLine().getStatusCode();
		
		try {

			parseResponse(response);
		}
		catch (JSONException e) {
			
			notifyFailure();
			e.printStackTrace();
		}
	}
}
