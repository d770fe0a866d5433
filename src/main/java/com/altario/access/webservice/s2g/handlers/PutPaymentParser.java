/*
 * Extracts the payment link from a payment update response and hands it to a PaymentDelegate. A
 * 200 body is read for a Links array, 400, 404 and 500 pass the inherited error to onPaymentLinks,
 * and 403 reaches no callback. JSON failures and any other status instead call onPaymentResult
 * with only the status.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.PaymentLinks;
import com.altario.access.webservice.s2g.callback.PaymentDelegate;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PutPaymentParser extends MainJSONParser {

	private PaymentDelegate delegate;
	private String linksKey = "Links";
	private String relKey = "Rel";
	private String uriKey = "Uri";
	
	
	public PutPaymentParser(PaymentDelegate delegate) {
		super(delegate);		
		this.delegate = delegate;
	}

	@Override
	public void onFailure() {
		delegate.onPaymentResult(position);		
	}

	// IO and JSON errors propagate to handleResponse
	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) throws JSONException {
		super.parseResponse(response);
		
		if (position == 200) {

			PaymentLinks links;
			JSONObject obj;
			
			obj = new JSONObject(readContent(response.getEntity().getContent()));
			
			if (obj.has(linksKey)) {
				
				JSONArray linksJA = obj.getJSONArray(linksKey);
				
				// A PaymentLinks object exists only when the array has at least one row. An empty
				// array, like a missing Links key, gives the delegate null.
				links = linksJA.length() >= 1 ?
						new PaymentLinks() : null;
						
				for (int i = 0; i < linksJA.length(); i++) {
					
					JSONObject linkRow = linksJA.getJSONObject(i);
					
					if (linkRow.has(relKey) && linkRow.has(uriKey)) {
						
						String rel = linkRow.getString(relKey);
						String uri = linkRow.getString(uriKey);
						
						// Rel must equal "payment" exactly. A non-empty array with no such row
						// yields a PaymentLinks with its payment URI unset, and several matching
						// rows leave the last Uri.
						if (rel.equals("payment"))
							if (links != null)
								links.setPaymentUri(uri);
								
					}					
						
				}
				
				delegate.onPaymentLinks(links, null, position);
				
			} else {
				links = null;
				delegate.onPaymentLinks(links, null, position);
			}
						
		} else if (position == 403) {
			
		} else {
			delegate.onPaymentLinks(null, error, position);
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
				onFailure();
				e.printStackTrace();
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
			delegate.onPaymentResult(position);
		}
		
	}

}
