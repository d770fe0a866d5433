/*
 * Turns one order's JSON body into an Order with its Product lines and reports it through
 * OrderDelegate.onOrderSummary. handleResponse chooses a branch by HTTP status and calls
 * parseResponse, which reads the body only on 200. Other statuses reach the delegate with a null
 * order, and 403 is passed over without a callback. parseResponse rethrows exceptions unchanged,
 * so handleResponse turns a JSONException into onFailure and lets any other exception propagate to
 * its caller.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Order;
import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.s2g.callback.OrderDelegate;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class OrderDetailsParser extends MainJSONParser{
	private OrderDelegate delegate;
	public OrderDetailsParser(OrderDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
	}
	
	
	@Override
	public void onFailure() {
		delegate.onOrderSummary(null,null,statusCode);
	}


	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) {
	
		super.parseResponse(response);
		
		if(statusCode == HttpStatus.SC_OK) {
		
			try{
				String body = readContent(response.getEntity().getContent());
				JSONObject rootobj = new JSONObject(body);
				Order order = new Order();
				
				// Every key is optional: an absent key leaves that Order field unset instead of
				// throwing.
				if(rootobj.has("OrderId")) order.setOrderId(rootobj.getString("OrderId"));
				if(rootobj.has("Status")) order.setCustomerName(rootobj.getString("Status"));
				if(rootobj.has("DatePlaced")) order.setStatus(rootobj.getString("DatePlaced"));
				if(rootobj.has("AvailableToEdit")) order.setCancelled(rootobj.getBoolean("AvailableToEdit"));
				if(rootobj.has("ProductTotal")) order.setTotal(rootobj.getString("ProductTotal"));
				if(rootobj.has("ServiceFeeName")) order.setFulfillmentType(rootobj.getString("ServiceFeeName"));
				if(rootobj.has("ServiceFee")) order.setStoreId(rootobj.getString("ServiceFee"));
				if(rootobj.has("SpecialPromotion")) order.setDeliveryAddress(rootobj.getString("SpecialPromotion"));
				
				if(rootobj.has("SalesTaxTotal")) order.setPaymentMethod(rootobj.getString("SalesTaxTotal"));
				if(rootobj.has("DiscountTotal")) order.setTrackingNumber(rootobj.getString("DiscountTotal"));
				if(rootobj.has("OrderTotal")) order.setTax(rootobj.getString("OrderTotal"));
				if(rootobj.has("FulfillmentType")) order.setShippingFee(rootobj.getString("FulfillmentType"));

				// The timestamp is parsed with a fixed pattern that has a literal T and no zone or
				// fraction part.
				if(rootobj.has("FulfillmentDateTime")) order.setOrderDate(DateFormatUtils.parseDate(rootobj.getString("FulfillmentDateTime"), "yyyy-MM-dd'T'kk:mm:ss"));
				
				// When Items is absent or JSON null, setProducts is never called. An empty array
				// gives an empty product list.
				if(rootobj.has("Items") && !rootobj.isNull("Items")) {
					JSONArray items = rootobj.getJSONArray("Items");
					ArrayList<Product> products = new ArrayList<Product>();
					for(int o=0;o<items.length();o++){
						Product p = new Product();
						// The cast expects every element to be an object. Any other element throws
						// ClassCastException, which is not a JSONException and so escapes
						// handleResponse instead of reaching onFailure.
						JSONObject item = (JSONObject)items.get(o);
						if(item.has("Brand") && !item.isNull("Brand")) p.setName(item.getString("Brand"));
						if(item.has("Name"))p.setSize(item.getString("Name"));
						if(item.has("Quantity"))p.setQuantity(item.getInt("Quantity"));
						if(item.has("Size"))p.setDisplayName(item.getString("Size"));
						if(item.has("CurrentPrice"))p.setBrand(item.getString("CurrentPrice"));
						if(item.has("CurrentUnitPrice"))p.setPrice(item.getString("CurrentUnitPrice"));
						if(item.has("RegularPrice"))p.setImageName(item.getString("RegularPrice"));
						if(item.has("LineTotal"))p.setPackageSize(item.getString("LineTotal"));
						products.add(p);
					}
					order.setProducts(products);
				}
				
				// The delegate is called inside the try, so anything it throws is rethrown along
				// with parse errors.
				delegate.onOrderSummary(order,null,statusCode);
			
			} catch(Throwable t) {
				// Rethrows without wrapping, so a JSONException keeps its type and handleResponse
				// can tell it apart.
				throw OrderDetailsParser.<RuntimeException>sneakyThrow(t);
			}
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
		
		} else {
			// handleResponse routes 400, 404 and 500 here, so those statuses report a null order
			// without their body being read.
			delegate.onOrderSummary(null,null,statusCode);
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
			
		// Only 200 and 400/404/500 go through parseResponse. Both branches treat a JSONException
		// the same way.
		if(statusCode == HttpStatus.SC_OK) {
			try{
				parseResponse(response);
			} catch(Exception e){
				// parseResponse passes JSON errors on unchecked
				if(!(e instanceof JSONException)) throw OrderDetailsParser.<RuntimeException>sneakyThrow(e);
				onFailure();
				e.printStackTrace();
			}
		} else if(statusCode==HttpStatus.SC_BAD_REQUEST || statusCode== HttpStatus.SC_NOT_FOUND || statusCode==HttpStatus.SC_INTERNAL_SERVER_ERROR){
				
				try{
					parseResponse(response);
				} catch(Exception e){
					// parseResponse passes JSON errors on unchecked
					if(!(e instanceof JSONException)) throw OrderDetailsParser.<RuntimeException>sneakyThrow(e);
					onFailure();
					e.printStackTrace();
				}
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
			
		} else {
			// Statuses not listed, for example 302, report a null order directly.
			delegate.onOrderSummary(null,null,statusCode);
		}
		
		
	}

	// rethrows any exception, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
