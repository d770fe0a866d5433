/*
 * Parses an order-list body into Order objects and groups them in a map keyed by each order's
 * Status value, which is stored through setCustomerName. Each key holds an ArrayList of Orders in
 * array order. The map is a field created once in the constructor, so repeated parseOrders calls
 * on one instance add to the same map and return that same instance.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Order;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersParser {
	/**
	 * Raw map from a status value to an ArrayList of Order. The caller receives this instance
	 * itself, so later calls change what an earlier caller holds.
	 */
	private HashMap ordersByKey;
	
	
	
	public OrdersParser() {
		ordersByKey = new HashMap();
	}


	public HashMap parseOrders(String content) throws JSONException{
	
		JSONObject rootobj = new JSONObject(content);
		
		// When Orders is missing or JSON null, the map is returned unchanged, which is empty for a
		// fresh parser.
		if(rootobj.has("Orders") && !rootobj.isNull("Orders")) {
			JSONArray arr = rootobj.getJSONArray("Orders");
	
			for(int i=0;i<arr.length();i++){
				JSONObject orderobj = arr.getJSONObject(i);
				Order order = new Order();
				
				if(orderobj.has("OrderId")) order.setOrderId(orderobj.getString("OrderId"));
				if(orderobj.has("Status")) order.setCustomerName(orderobj.getString("Status"));
				if(orderobj.has("DatePlaced")) order.setStatus(orderobj.getString("DatePlaced"));
				if(orderobj.has("ProductTotal")) order.setTotal(orderobj.getString("ProductTotal"));
				if(orderobj.has("OrderTotal")) order.setTax(orderobj.getString("OrderTotal"));
				if(orderobj.has("FulfillmentType")) order.setShippingFee(orderobj.getString("FulfillmentType"));
				if(orderobj.has("FulfillmentDateTime")) order.setOrderDate(DateFormatUtils.parseDate(orderobj.getString("FulfillmentDateTime"), "yyyy-MM-dd'T'kk:mm:ss"));
				
				// Builds a Rel-to-Uri map from Links. Entries missing either key are skipped, and
				// a repeated Rel keeps the last Uri.
				if(orderobj.has("Links") && !orderobj.isNull("Links")){
					JSONArray links = orderobj.getJSONArray("Links");
					
					HashMap map = new HashMap();
					for (int y=0;y<links.length();y++){
						JSONObject lobj = links.getJSONObject(y);
						if(lobj.has("Rel") && lobj.has("Uri")) map.put(lobj.getString("Rel"), lobj.getString("Uri"));
					}
					order.setPricing(map);
				}

				// Example: statuses A, B, A give two keys, with A holding the first and third
				// orders in that order.
				if(ordersByKey.containsKey(order.getCustomerName())){
					((ArrayList)ordersByKey.get(order.getCustomerName())).add(order);
				} else {
					ArrayList o = new ArrayList();
					o.add(order);
					ordersByKey.put(order.getCustomerName(), o);
				}
					
			}
		}
		
		return ordersByKey;
		
	}

}
