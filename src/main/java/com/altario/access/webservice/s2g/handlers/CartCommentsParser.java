/*
 * Fetches the cart note from a cart-comments reply and reports it through
 * CartDelegate.onNoteReceived. handleResponse runs the base handler and calls parseResponse for
 * 200, 400, 404 and 500. On 200 the Comments value of the JSON object is sent; on the error
 * statuses a null note goes with the inherited error. 403 gets no callback, a JSON failure reports
 * nulls, and any other status reports a null note with no error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.CartDelegate;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CartCommentsParser class extends the MainJSONParser class, and uses the
 * JSON parser to process the HTTP response.
 *
 */
public class CartCommentsParser extends MainJSONParser {
	
	private CartDelegate delegate;

	/**
	 * Constructor
	 * @param delegate CartDelegate
	 */
	public CartCommentsParser(CartDelegate delegate)
	{
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public void notifyFailure() {
		
		delegate.onNoteReceived(null, null, position);
	}

	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		
		super.parseResponse(response);
		
		if (position == 200) {
			
			InputStream responseData = response.getEntity().getContent();
			String responseString = readContent(responseData);
			JSONObject respObj = new JSONObject(responseString); 
			
			// Defaults to empty, so a 200 body without Comments reports "" rather than null.
			String comments = "";
			
			if (respObj.has("Comments")) {
				
				comments = respObj.getString("Comments");
			}
			
			delegate.onNoteReceived(comments, error, position);
		}
		
		else if(position == 403) {
			
			return;
		}
		
		else {
			
			delegate.onNoteReceived(null, error, position);
		}
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		
		super.handleResponse(response);
		
		if (position == 200) {
			
			try {

				parseResponse(response);
			}
			
			catch (JSONException e) {
				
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
			
			delegate.onNoteReceived(null, null, position);
		}
		
	}
	
}
