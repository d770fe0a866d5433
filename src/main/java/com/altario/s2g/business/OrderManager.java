/*
 * Handles orders for the current user: submitting and summarizing an order, cancelling it, loading
 * its detail and fetching the order history. Most requests queue a MethodInfo with
 * ServicesApiEntryManager and call WSManagerOrderApi with this singleton as delegate. Its
 * callbacks poll the queue, store or forward the result and broadcast an action, while a 401
 * cancels the cart timer and requests a new token instead. fetchOrders skips the queue and reports
 * through a completion handler to the caller's OrdersGETDelegate. The current order and the cart
 * id are shared state that later calls rely on.
 */
package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.Checkout;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Order;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.s2g.apis.WSManagerOrderApi;
import com.altario.access.webservice.s2g.callback.OrderDelegate;
import com.altario.s2g.business.callbacks.OrdersGETDelegate;
import com.altario.util.DataUtils;

import java.util.HashMap;

public class OrderManager implements OrderDelegate {

	private static OrderManager instance;
	/**
	 * Replaced with the result map each time fetchOrders completes without error; null until then.
	 */
	HashMap orders;
	private Context context;
	private Order order;
	/**
	 * Set to true by every onCancel, whatever the status; nothing in this class sets it back to
	 * false.
	 */
	public boolean responded;
	/**
	 * Copied from CartManager's cart in fetchOrderSummary and read by
	 * CheckoutManager.submitGroceryList.
	 */
	private String cartId;

	public static OrderManager getInstance() {
		if (instance == null) {
			instance = new OrderManager();
		}
		return instance;
	}

	private OrderManager() {
		context = DataUtils.getContext();
	}

	@Override
	public void onError(ErrorMessage error, int statusCode) {
		ServicesApiEntryManager.getInstance().onError(error, statusCode);
	}

	public void setOrder(Order order) { this.order = order; }

	@Override
	public void onOrder(final Order order, final ErrorMessage e, final int statusCode) {
		// Success is 201; the new order becomes the current order that fetchOrder and
		// fetchOrderDetail take their link from.
		if (statusCode == 201){
			ServicesApiEntryManager.getInstance().pollPendingCall();
			setOrder(order);			

			Intent fetchSubmittedOrderReceivedIntent = new Intent(BusinessConstants.ACTION_ORDER_SUBMITTED);
			context.sendBroadcast(fetchSubmittedOrderReceivedIntent);

		} else {

			Intent fetchSubmittedOrderErrorIntent = new Intent(BusinessConstants.ACTION_ORDER_SUBMIT_ERROR);
			fetchSubmittedOrderErrorIntent.putExtra("Error code", statusCode);		
			fetchSubmittedOrderErrorIntent.putExtra("Error Message", e);		

			if (statusCode == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			} else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchSubmittedOrderErrorIntent);
			}
		}
	}

	public void fetchOrders(final OrdersGETDelegate delegate) {

		String url = DataUtils.getServiceUrl("orders");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String acceptHeader = "application/vnd.altario.orders+json";

		// The handler checks error first: a non-null error goes to onOrdersError and orders keeps
		// its old value; otherwise the result is cast to HashMap, stored, and onOrdersComplete is
		// called.
		WSManagerOrderApi.getInstance().fetchOrders(url, authToken, acceptHeader, new WSCompletionHandler() {
			@Override
			public void onComplete(Object result, ErrorMessage error) {
				if (error != null) {
					delegate.onOrdersError(error);
				} else {
					orders = (HashMap)result;
					delegate.onOrdersComplete();
				}
			}
		});
	}

	@Override
	public void onCancel(String nonce, ErrorMessage e, int statusCode) {
		responded = true;

		if (statusCode == 204){
			ServicesApiEntryManager.getInstance().pollPendingCall();

			Intent intent = new Intent(BusinessConstants.ACTION_ORDER_CANCELED);
			context.sendBroadcast(intent);
		}
		else{
			Intent fetchCanceledOrderErrorIntent = new Intent(BusinessConstants.ACTION_ORDER_CANCEL_ERROR);

			// Besides code and message, this error intent also carries the nonce under "Message".
			fetchCanceledOrderErrorIntent.putExtra("Message", nonce);		
			fetchCanceledOrderErrorIntent.putExtra("Error code", statusCode);		
			fetchCanceledOrderErrorIntent.putExtra("Error Message", e);		

			if (statusCode == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			}else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchCanceledOrderErrorIntent);
			}
		}
	}

	public void fetchOrderSummary() {

		// The cart id is captured first, and the order link comes from the checkout totals under
		// "order", so CheckoutManager must already hold a checkout; the call is queued only after
		// these reads succeed.
		cartId = CartManager.getInstance().getCart().getCartId();

		Checkout checkout = CheckoutManager.getInstance().getCheckout(); 
		String url = (String)checkout.getTotals().get("order");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);    
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		String content = "application/vnd.altario.order-summary+json";

		WSManagerOrderApi.getInstance().putOrder(this, url, authToken, content);
	}	

	@Override
	public void onOrderSummary(Order order, ErrorMessage e, int statusCode) {
		if (statusCode == 200){
			ServicesApiEntryManager.getInstance().pollPendingCall();

			Intent submitOrderForReviewIntent = new Intent(BusinessConstants.ACTION_ORDER_SUMMARY_RECEIVED);
			// The summary order travels on the intent as "ExtraOrder" rather than being stored in
			// this manager.
			submitOrderForReviewIntent.putExtra("ExtraOrder", order);
			context.sendBroadcast(submitOrderForReviewIntent);
		}
		else {
			Intent submitOrderForReviewErrorIntent = new Intent(BusinessConstants.ACTION_ORDER_SUMMARY_ERROR);
			submitOrderForReviewErrorIntent.putExtra("Error code", statusCode);		
			submitOrderForReviewErrorIntent.putExtra("Error Message", e);		

			if (statusCode == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			} else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(submitOrderForReviewErrorIntent);
			}
		}
	}

	public void fetchOrder() {

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);    
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		// Needs a current order from setOrder or onOrder; its pricing map's "self" entry is the
		// link, and the request sent is cancelOrder.
		String link = (String)order.getPricing().get("self");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String content = "application/json";

		WSManagerOrderApi.getInstance().cancelOrder(this, link, authToken, content);
	}	

	public void fetchOrderDetail() {

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);     
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		// Uses the same "self" link as fetchOrder but requests the order-detail type through
		// fetchOrderDetails.
		String link = (String)order.getPricing().get("self");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String content = "application/vnd.altario.order-detail+json";

		WSManagerOrderApi.getInstance().fetchOrderDetails(this, link, authToken, content);
	}	

	public HashMap getOrders() { return orders; }

	public Order getOrder() { return order; }

	public String getCartId() { return cartId; }
}
