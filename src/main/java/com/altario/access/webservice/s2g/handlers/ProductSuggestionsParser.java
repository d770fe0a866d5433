/*
 * Turns a product-suggestion response into a list of strings for a ProductDelegate. handleResponse
 * picks a branch by the HTTP status held in position. Status 200 and the statuses 400, 404 and 500
 * go through parseResponse, 403 reaches no callback, and any other status is reported with no
 * payload. A JSONException falls back to onFailure, which reports null suggestions and a null
 * error with the same status.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.ProductDelegate;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSuggestionsParser extends MainJSONParser {

	private ProductDelegate delegate;

	public ProductSuggestionsParser(ProductDelegate delegate) {
		super(delegate);		
		this.delegate = delegate;
	}

	@Override
	public void onFailure() {
		delegate.onProducts(null, null, position);	
	}

	// IO and JSON errors propagate to handleResponse
	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) throws JSONException {		
		super.parseResponse(response);
		
		if (position == 200) {
											
			// The list is made before the body is read, so a 200 with no Suggestions key, or a
			// null one, still gives the delegate an empty list rather than null.
			List<String> suggestions = new ArrayList<String>();		
			JSONObject obj = null;

			obj = new JSONObject(readContent(response.getEntity().getContent()));
			
			if(obj.has("Suggestions") &&
				!obj.isNull("Suggestions")){
				JSONArray suggestionsJSON = obj.getJSONArray("Suggestions");
				
				for(int i = 0; i < suggestionsJSON.length(); i++){
					String suggestion = suggestionsJSON.getString(i);
					suggestions.add(suggestion);
				}
			}
			
			delegate.onProducts(suggestions, null, position);		
			
		} else if (position == 403) {
			
		} else {
			// Reached for 400, 404 and 500 from handleResponse. The body is not read, and only the
			// inherited error field is passed on.
			delegate.onProducts(null, error, position);
		}
	}

	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		
		if (position == 200) {
			try {
				parseResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
				onFailure();
			}
			
		} else if (position == 400 || position == 404 || position == 500) {
			try {
				parseResponse(response);
			} catch (JSONException e) {	
				onFailure();
				e.printStackTrace();
			}
			
		} else if (position == 403) {

		} else {
			delegate.onProducts(null, null, position);
		}
		
	}

}
