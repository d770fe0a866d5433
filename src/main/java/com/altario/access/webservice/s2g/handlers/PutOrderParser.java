/*
 * Builds an Order from a created-order response and passes it to an OrderDelegate. Only status 201
 * has its body read. Statuses 409, 400, 404 and 500 also reach parseResponse, but they take its
 * else branch, which reports a null order with the inherited error. A 403 reaches no callback, and
 * any other status reports both the order and the error as null. Each top-level field is copied
 * only when its key is present.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Order;
import com.altario.access.webservice.s2g.callback.OrderDelegate;
import com.altario.util.DateFormatUtils;

import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PutOrderParser extends MainJSONParser {

	private OrderDelegate delegate;

	public PutOrderParser(OrderDelegate delegate) {
		super(delegate);	
		this.delegate = delegate;
	}

	@Override
	public void onFailure() {
		// On failure the error object is not passed, so the delegate gets a null order and a null
		// error with the status.
		delegate.onOrder(null, null, position);
		
	}

	// IO and JSON errors propagate to handleResponse
	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) throws JSONException {
		super.parseResponse(response);
		
		if (position == 201) {
			
			JSONObject obj;
			
			obj = new JSONObject(readContent(response.getEntity().getContent()));
			
			Order order = new Order();
			
			if (obj.has("OrderId")) {
				order.setOrderId(obj.getString("OrderId"));
			}
			
			if (obj.has("DatePlaced")) {
				order.setStatus(obj.getString("DatePlaced"));
			}
			
			if (obj.has("Status")) {
				order.setCustomerName(obj.getString("Status"));
			}
			if (obj.has("FulfillmentDateTime")) {
				// The pattern has no time-zone or fractional-second part. It expects a local date
				// and time joined by a literal T.
				order.setOrderDate(
					DateFormatUtils.parseDate(obj.getString("FulfillmentDateTime"), 
						"yyyy-MM-dd'T'kk:mm:ss"));
			}
			if (obj.has("FulfillmentType")) {
				order.setShippingFee(obj.getString("FulfillmentType"));
			}
			
			if (obj.has("ProductTotal")) {
				order.setTotal(obj.getString("ProductTotal"));
			}
			
			if (obj.has("OrderTotal")) {
				order.setTax(obj.getString("OrderTotal"));
			}
			
			// Link rows without both Rel and Uri are skipped, and a repeated Rel keeps the last
			// Uri.
			if (obj.has("Links") && !obj.isNull("Links")) {
				JSONArray linksJA = obj.getJSONArray("Links");
				
				HashMap links = new HashMap();
				
				for (int i = 0; i < linksJA.length(); i++) {
					
					JSONObject linkRow = linksJA.getJSONObject(i);
					
					if (linkRow.has("Rel") && 
						linkRow.has("Uri")) {
						
						String rel = linkRow.getString("Rel");
						String uri = linkRow.getString("Uri");
						
						links.put(rel, uri);
						
					}
					
				}
				order.setPricing(links);
			}
			
			
			delegate.onOrder(order, null, position);
			
		} else if (position == 403) {
			
		} else {
			// Covers 409 as well as 400, 404 and 500, since parseResponse has no branch of its own
			// for them.
			delegate.onOrder(null, error, position);
		}
	}

	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		
		if (position == 201) {
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
			
		} else if (position == 409) {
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
			delegate.onOrder(null, null, position);
		}
		
	}

}
