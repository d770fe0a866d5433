/*
 * Drives the checkout steps against the web service and caches each answer for the screens, as a
 * lazily created singleton that is also the delegate for the replies. Request methods share one
 * pattern: queue a MethodInfo describing the call with ServicesApiEntryManager, build the link,
 * content type and stored authorization token, then call WSManagerCheckoutApi with this object as
 * delegate. Each callback treats one status as success, polls the pending call, stores the result
 * and broadcasts a received action. Any other status broadcasts an error action with code and
 * message, except 401, which cancels the cart timer and fetches a new token without polling.
 * Several requests read state set earlier: the checkout, district, date, time and slot id.
 */
package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.Checkout;
import com.altario.CircularData.s2g.data.DistrictOption;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Fulfillment;
import com.altario.CircularData.s2g.data.FulfillmentDate;
import com.altario.CircularData.s2g.data.FulfillmentTime;
import com.altario.CircularData.s2g.data.MyList;
import com.altario.access.webservice.s2g.apis.WSManagerCheckoutApi;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckoutManager implements CheckoutDelegate {

	private static CheckoutManager instance;	

	private Context context;

	/**
	 * Set by onCheckout; its totals map supplies the links for the fulfillment slot and both
	 * address submissions, so those steps need a received checkout first.
	 */
	private Checkout checkout;
	private Fulfillment fulfillment;
	/**
	 * Set through setDistrict and read by fetchFulfillmentDates for its request link.
	 */
	private DistrictOption district;
	private ArrayList choices;
	/**
	 * Holds the list delivered by onFulfillmentDates through setTimeSlots, or whatever
	 * setTimeSlots is handed directly.
	 */
	private ArrayList timeSlots;
	/**
	 * Sent together with the chosen time's timestamp when submitFulfillmentSlot runs; set only
	 * through setSlotId.
	 */
	private String slotId;

	private HashMap options;
	/**
	 * The message object onListError receives with status 200, kept for getError.
	 */
	private ErrorMessage error;
	/**
	 * date and time are set from outside: fetchFulfillmentTimes uses the date's label as its link
	 * and submitFulfillmentSlot sends the time's timestamp.
	 */
	private FulfillmentDate date;
	private FulfillmentTime time;

	public static CheckoutManager getInstance() {
		if (instance == null) {
			instance = new CheckoutManager();
		}
		return instance;
	}	
	
	/**
	 * Only the Context is set here; every cached field stays null until its setter or callback
	 * runs, so the getters can return null.
	 */
	private CheckoutManager() {	
		context = DataUtils.getContext();
	}

	@Override
	public void onCheckout(final Checkout checkout, final ErrorMessage error, final int transactionId) {
		// Status 200: the pending call is polled before the checkout is stored and
		// ACTION_CHECKOUT_RECEIVED is sent.
		if (transactionId == 200) {
			ServicesApiEntryManager.getInstance().pollPendingCall();
			this.checkout = checkout;

			Intent fetchCheckoutDataReceivedIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_RECEIVED);
			context.sendBroadcast(fetchCheckoutDataReceivedIntent);

		}else{

			Intent fetchCheckoutErrorIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_ERROR);
			fetchCheckoutErrorIntent.putExtra("Error code", transactionId);		
			fetchCheckoutErrorIntent.putExtra("Error Message", error);		

			// A 401 leaves the queued call unpolled and sends no broadcast; it cancels the cart
			// timer and asks for a fresh authorization token instead.
			if (transactionId == 401){
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

			}else{
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchCheckoutErrorIntent);
			}			
		}
	}

	public void setDistrict(DistrictOption district) { this.district = district; }

	@Override
	public void onError(ErrorMessage error, int transactionId) {
		ServicesApiEntryManager.getInstance().onError(error, transactionId);
	}

	public void setFulfillment(Fulfillment fulfillment) { this.fulfillment = fulfillment; }

	@Override
	public void onFulfillment(Fulfillment fulfillment, ErrorMessage error, int transactionId) {
		if (transactionId == 200){
			ServicesApiEntryManager.getInstance().pollPendingCall();		
			this.fulfillment = fulfillment;

			Intent fetchFulfillmentReceivedIntent = new Intent(BusinessConstants.ACTION_FULFILLMENT_RECEIVED);
			context.sendBroadcast(fetchFulfillmentReceivedIntent);

		}else{

			Intent fetchFulfillmentErrorIntent = new Intent(BusinessConstants.ACTION_FULFILLMENT_ERROR);			
			fetchFulfillmentErrorIntent.putExtra("Error code", transactionId);		
			fetchFulfillmentErrorIntent.putExtra("Error Message", error);										

			// The switch has only a default branch, so every non-200 status goes through the same
			// 401 check as the other callbacks.
			switch (transactionId){
			default:

				if (transactionId == 401) {
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
				}else{
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(fetchFulfillmentErrorIntent);
				}
			}
		}
	}

	public void setDate(FulfillmentDate date) { this.date = date; }

	public void setTime(FulfillmentTime time) { this.time = time; }

	@Override
	public void onMyList(MyList myList, ErrorMessage error, int transactionId) {

		// Success here is 201, and instead of a broadcast the flow continues: the created list's
		// "self" entry from its items map becomes the single parameter of submitGroceryList, and
		// the pending call is polled before that method queues its own entry.
		if (transactionId == 201) {

			ServicesApiEntryManager.getInstance().pollPendingCall();

			Object[] params = new Object[1];
			params[0] = myList.getItems().get("self");

			this.submitGroceryList(params);			

		} else {

			Intent submitGroceryListErrorIntent = new Intent(BusinessConstants.ACTION_SUBMIT_GROCERY_LIST_ERROR);
			submitGroceryListErrorIntent.putExtra("Error code", transactionId);		
			submitGroceryListErrorIntent.putExtra("Error Message", error);

			switch (transactionId) {

			default:  

				if (transactionId == 401) {
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
				}else{
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(submitGroceryListErrorIntent);
				}
			}
		}
	}

	public void setSlotId(String slotId) { this.slotId = slotId; }

	public void setTimeSlots(ArrayList timeSlots) { this.timeSlots = timeSlots; }

	@Override
	public void onItemList(ArrayList choices, ErrorMessage error, int transactionId) {
		// Status 200 keeps the choices list for getChoices and sends ACTION_CHOICES_RECEIVED.
		if (transactionId == 200){
			ServicesApiEntryManager.getInstance().pollPendingCall();
			this.choices = choices;

			Intent fetchChoicesReceivedIntent = new Intent(BusinessConstants.ACTION_CHOICES_RECEIVED);
			context.sendBroadcast(fetchChoicesReceivedIntent);
		}
		else{
			Intent fetchChoicesErrorIntent = new Intent(BusinessConstants.ACTION_CHOICES_ERROR);
			fetchChoicesErrorIntent.putExtra("Error code", transactionId);		
			fetchChoicesErrorIntent.putExtra("Error Message", error);		

			if (transactionId == 401){
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			}else{
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchChoicesErrorIntent);			
			}			
		}
	}

	@Override
	public void onHashMap(HashMap options, ErrorMessage error, int transactionId) {
		if (transactionId == 200) {
			ServicesApiEntryManager.getInstance().pollPendingCall();
			// Kept as a raw HashMap; getOptions hands it back typed as HashMap<String, String>
			// with no check of the entries.
			this.options = options;

			Intent fetchCheckoutOptionsReceivedIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_OPTIONS_RECEIVED);
			context.sendBroadcast(fetchCheckoutOptionsReceivedIntent);

		} else {
			Intent fetchCheckoutOptionsErrorrIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_OPTIONS_ERROR);
			fetchCheckoutOptionsErrorrIntent.putExtra("Error code", transactionId);		
			fetchCheckoutOptionsErrorrIntent.putExtra("Error Message", error);		

			if (transactionId == 401){
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			}else{
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchCheckoutOptionsErrorrIntent);		
			}
		}
	}

	public void sendCheckout(Object[] parameters){

		Object[] params;
		Object[] invoker = new Object[4];

		// Queued first, with the class name, the singleton, the caller method name DataUtils
		// reports two frames up and the raw parameters, so the entry is already waiting when the
		// reply callback polls.
		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);      
		invoker[3] = parameters;
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		params = parameters;		

		// params goes to fetchFulfillmentOptions unchanged, sent as plain application/json.
		String content = "application/json";
		String authToken = DataUtils.getAuthorizationToken("authorization.token");

		WSManagerCheckoutApi.getInstance().fetchFulfillmentOptions(this, params, authToken, content);
	}

	public void fetchCheckout() {

		// invoker[3] is left null here, so the queued MethodInfo carries null parameters;
		// Object[].class.cast passes null through.
		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);  
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		// The checkout link comes from the service URL table under "checkout".
		String link = DataUtils.getServiceUrl("checkout");
		String content = "application/vnd.altario.checkout+json";
		String authToken = DataUtils.getAuthorizationToken("authorization.token");

		WSManagerCheckoutApi.getInstance().fetchCheckout(this, link, authToken, content);
	}

	@Override
	public void onListError(ErrorMessage error, int transactionId) {
		// Status 200 is success in this callback: the ErrorMessage is kept as the checkout message
		// and ACTION_CHECKOUT_MESSAGE_RECEIVED is sent.
		if (transactionId == 200){
			ServicesApiEntryManager.getInstance().pollPendingCall();	
			this.error = error;
			
			Intent fetchCheckoutErrorReceivedIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_MESSAGE_RECEIVED);
			context.sendBroadcast(fetchCheckoutErrorReceivedIntent);		
		}else{
			Intent fetchCheckoutOptionsErrorrIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_MESSAGE_ERROR);
			fetchCheckoutOptionsErrorrIntent.putExtra("Error code", transactionId);		
			fetchCheckoutOptionsErrorrIntent.putExtra("Error Message", error);		

			if (transactionId == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			}else{
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchCheckoutOptionsErrorrIntent);
			}
		}
	}

	@Override
	public void onFulfillmentDates(final ArrayList dates, final ErrorMessage error, final int transactionId) {
		if (transactionId == 200) {		
			ServicesApiEntryManager.getInstance().pollPendingCall();
			// The dates list is stored as timeSlots, so getTimeSlots returns it.
			this.setTimeSlots(dates);

			Intent fetchFulfillmentTimeSlotsReceivedIntent = new Intent(BusinessConstants.ACTION_FULFILLMENT_DATES_RECEIVED);
			context.sendBroadcast(fetchFulfillmentTimeSlotsReceivedIntent);
		} else {
			Intent fetchFulfillmentTimeSlotsErrorIntent = new Intent(BusinessConstants.ACTION_FULFILLMENT_DATES_ERROR);
			fetchFulfillmentTimeSlotsErrorIntent.putExtra("Error code", transactionId);		
			fetchFulfillmentTimeSlotsErrorIntent.putExtra("Error Message", error);		

			if (transactionId == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			}else {			
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchFulfillmentTimeSlotsErrorIntent);
			}
		}
	}

	public void fetchFulfillmentInfo(Object[] parameters) {

		Object[] params;
		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);  
		invoker[3] = parameters;
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		params = parameters;		

		// params goes unchanged to fetchFulfillment, asking for the fulfillment-info type.
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String content = "application/vnd.altario.fulfillment-info+json";

		WSManagerCheckoutApi.getInstance().fetchFulfillment(this, params, authToken, content);		
	}

	public void refreshCheckout() {

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);  
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		String link = DataUtils.getServiceUrl("checkout");
		String content = "application/vnd.altario.checkout+json";
		String authToken = DataUtils.getAuthorizationToken("authorization.token");

		// Same checkout link and type as fetchCheckout, but sent through putCheckout with null as
		// the body argument.
		WSManagerCheckoutApi.getInstance().putCheckout(this, link, authToken, null, content);
	}

	@Override
	public void onAddressError(final ErrorMessage error, final int transactionId) {

		// Status 200 means the address was accepted and ACTION_ADDRESS_SUBMITTED is broadcast.
		if (transactionId == 200) {
			ServicesApiEntryManager.getInstance().pollPendingCall();

			Intent submitBillingAddressReceivedIntent = new Intent(BusinessConstants.ACTION_ADDRESS_SUBMITTED);
			context.sendBroadcast(submitBillingAddressReceivedIntent);

		} else {
			Intent submitDeliveryInfoErrorIntent = new Intent(BusinessConstants.ACTION_ADDRESS_ERROR);
			submitDeliveryInfoErrorIntent.putExtra("Error code", transactionId);		
			submitDeliveryInfoErrorIntent.putExtra("Error Message", error);		

			if (transactionId == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			} else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(submitDeliveryInfoErrorIntent);
			}
		}
	}	

	public void fetchShoppingList(Object[] parameters) {

		Object[] params;
		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);  
		invoker[3] = parameters;
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		params = parameters;		

		String link = DataUtils.getServiceUrl("list.lists");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String contentType = "application/vnd.altario.shopping-list+json";		

		// params[0] must be non-null since its toString() is the list body; the shopping-list type
		// is passed for both content arguments of createList.
		WSManagerCheckoutApi.getInstance().createList(this, link, authToken, contentType, contentType, params[0].toString());
	}

	public void fetchFulfillmentDates() {

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));		

		// Reads the district set by setDistrict; calling this before one is set throws a
		// NullPointerException.
		String link = district.getLink();
		String content = "application/vnd.altario.fulfillment-dates+json";
		String authToken = DataUtils.getAuthorizationToken("authorization.token");

		WSManagerCheckoutApi.getInstance().fetchFulfillmentDates(this, link, authToken, content);	
	}

	@Override
	public void onDeliveryError(final ErrorMessage error, final int transactionId) {

		// Status 200 means the delivery step was accepted and ACTION_DELIVERY_SUBMITTED is
		// broadcast.
		if (transactionId == 200) {
			ServicesApiEntryManager.getInstance().pollPendingCall();

			Intent fetchDeliveryMethodsReceivedIntent = new Intent(BusinessConstants.ACTION_DELIVERY_SUBMITTED);
			context.sendBroadcast(fetchDeliveryMethodsReceivedIntent);

		} else {
			Intent fetchDeliveryMethodsErrorIntent = new Intent(BusinessConstants.ACTION_DELIVERY_ERROR);
			fetchDeliveryMethodsErrorIntent.putExtra("Error code", transactionId);		
			fetchDeliveryMethodsErrorIntent.putExtra("Error Message", error);		

			if (transactionId == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			} else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchDeliveryMethodsErrorIntent);
			}
		}
	}	

	public void submitGroceryList(Object[] parameters) {

		Object[] params;
		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);			
		invoker[3] = parameters;
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));		

		params = parameters;
		
		// params[0] is the list link, as onMyList supplies it from the created list's "self"
		// entry.
		String link = params[0].toString();
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String content = "application/vnd.altario.grocery-list+json";
		// OrderManager assigns its cart id only in fetchOrderSummary, so before that runs this
		// value is null.
		String cartId = OrderManager.getInstance().getCartId();

		WSManagerCheckoutApi.getInstance().populateList(this, link, authToken, content, cartId);
	}

	public void fetchFulfillmentTimes() {

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);  
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		// The date's label is used as the request link, so setDate must be called first.
		String link = this.getDate().getLabel(); 
		String content = "application/vnd.altario.fulfillment-times+json";
		String authToken = DataUtils.getAuthorizationToken("authorization.token"); 		

		WSManagerCheckoutApi.getInstance().fetchFulfillmentTimes(this, link, authToken, content);
	}	

	@Override
	public void onTimeError(final ErrorMessage error, final int transactionId) {
		// This callback treats 204, not 200, as success, and then broadcasts
		// ACTION_FULFILLMENT_TIME_SUBMITTED.
		if (transactionId == 204) {
			ServicesApiEntryManager.getInstance().pollPendingCall();

			Intent fetchFulfillmentTimesReceivedIntent = new Intent(BusinessConstants.ACTION_FULFILLMENT_TIME_SUBMITTED);
			context.sendBroadcast(fetchFulfillmentTimesReceivedIntent);

		} else {
			Intent fetchFulfillmentTimesErrorIntent = new Intent(BusinessConstants.ACTION_FULFILLMENT_TIME_ERROR);
			fetchFulfillmentTimesErrorIntent.putExtra("Error code", transactionId);		
			fetchFulfillmentTimesErrorIntent.putExtra("Error Message", error);

			if (transactionId == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			} else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchFulfillmentTimesErrorIntent);
			}
		}
	}	

	public void submitFulfillmentSlot(){

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);    
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		// Needs a checkout from onCheckout for the "fulfillment" link, plus a time from setTime
		// and a slot id from setSlotId; the timestamp and slot id go out together.
		String link = (String)this.checkout.getTotals().get("fulfillment");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String content = "application/vnd.altario.fulfillment-slot+json";

		WSManagerCheckoutApi.getInstance().putFulfillmentTime(this, link, authToken, content, getTime().getTimestamp(), slotId);
	}	

	@Override
	public void onStepError(final ErrorMessage error, final int transactionId) {
		// Success is 204 here as well.
		if (transactionId == 204) {
			ServicesApiEntryManager.getInstance().pollPendingCall();

			Intent submitCheckoutStepReceivedIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_STEP_SUBMITTED);
			context.sendBroadcast(submitCheckoutStepReceivedIntent);

		} else {
			Intent submitCheckoutStepErrorIntent = new Intent(BusinessConstants.ACTION_CHECKOUT_STEP_ERROR);
			submitCheckoutStepErrorIntent.putExtra("Error code", transactionId);		
			// Unlike the other error intents, the message goes under the "Message" key, so
			// receivers of ACTION_CHECKOUT_STEP_ERROR must read that key.
			submitCheckoutStepErrorIntent.putExtra("Message", error);		

			if (transactionId == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			} else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(submitCheckoutStepErrorIntent);
			}
		}
	}	

	public void submitBillingAddress(){

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);    
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		// The billing link comes from the checkout totals, and the body is UserManager's secondary
		// address.
		String link = (String)checkout.getTotals().get("address.billing");
		String content = "application/vnd.altario.address+json";
		String authToken = DataUtils.getAuthorizationToken("authorization.token");

		WSManagerCheckoutApi.getInstance().putBillingAddress(this, link, authToken, content, UserManager.getInstance().getSecondaryAddress());
	}	

	public void submitDeliveryInfo(){			

		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);     
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		// The delivery step uses the "address.delivery" link and UserManager's primary address.
		String link = (String)this.checkout.getTotals().get("address.delivery");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String content = "application/vnd.altario.delivery-info+json";

		WSManagerCheckoutApi.getInstance().putDeliveryAddress(this, link, authToken, content, UserManager.getInstance().getPrimaryAddress());
	}	

	public HashMap<String, String> getOptions() { return this.options; }

	public Fulfillment getFulfillment() { return this.fulfillment; }

	public ArrayList getChoices() { return this.choices; }

	public ArrayList getTimeSlots() { return this.timeSlots; }

	public FulfillmentTime getTime() { return this.time; }

	public FulfillmentDate getDate() { return this.date; }

	public Checkout getCheckout() { return this.checkout; }

	public DistrictOption getDistrict() { return this.district; }

	public String getSlotId() { return this.slotId; }

	public ErrorMessage getError() { return this.error; }
}
