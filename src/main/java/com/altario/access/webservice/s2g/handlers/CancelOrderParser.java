/*
 * Reports the result of an order cancellation through OrderDelegate.onCancel, with a server
 * message, the inherited error and the status. handleResponse runs the base handler and calls
 * parseResponse for 204, 409, 400, 404 and 500. On 204 or 409 the body is read as a JSON array of
 * messages. 403 gets no callback, and a JSON failure reports nulls.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.OrderDelegate;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CancelOrderParser class extends the MainJSONParser class, and uses the
 * JSON parser to process the HTTP response.
 *
 */
public class CancelOrderParser extends MainJSONParser {

	private OrderDelegate delegate;
	/**
	 * Kept between calls and set only from a 204 or 409 body. Other statuses therefore send
	 * whatever an earlier response left, or null, and an empty array also leaves the value
	 * unchanged.
	 */
	private String message;

	/**
	 * Constructor
	 * @param delegate OrderDelegate
	 */
	public CancelOrderParser(OrderDelegate delegate)
	{
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public void notifyFailure() {

		delegate.onCancel(null, null, position);
	}

	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		
		super.parseResponse(response);
		
		// Both 204 and 409 carry an array of messages, and the last Text wins. For example,
		// [{"Text":"a"},{"Text":"b"}] gives "b".
		if ((position == 204) || (position == 409)) {

			InputStream responseData = response.getEntity().getContent();
			String responseString = readContent(responseData);
			// A body that is not an array throws JSONException, which handleResponse turns into
			// onCancel(null, null, status).
			JSONArray arrayResp = new JSONArray(responseString);

			for (int i = 0; i < arrayResp.length(); i++) {
				
				JSONObject respObj = arrayResp.getJSONObject(i);

				if (respObj.has("Text")) {
					
					this.message = respObj.getString("Text");
				}
			}
			delegate.onCancel(message, error, position);
		}

		else if(position == 403) {

			return;
		}
		else {
			
			delegate.onCancel(message, error, position);
		}
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
		
		if ((position == 204) || (position == 409)) {
			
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
			
			delegate.onCancel(this.message, null, position);
		}
	}	
}
