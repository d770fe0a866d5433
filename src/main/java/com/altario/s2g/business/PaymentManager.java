package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Payment;
import com.altario.CircularData.s2g.data.PaymentLinks;
import com.altario.CircularData.s2g.data.PaymentMethods;
import com.altario.access.webservice.s2g.apis.WSManagerPaymentApi;
import com.altario.access.webservice.s2g.callback.PaymentDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;

/**
 * Singleton that holds the payment state for checkout and receives the payment web-service
 * callbacks as a PaymentDelegate. Results reach the UI only through broadcasts. On every outcome
 * except 401 the queued call is polled. On 401 it stays queued so it can be replayed after
 * re-authorization.
 */
public class PaymentManager implements PaymentDelegate {

	private ArrayList paymentOptions;
	private ArrayList cards;
	private ArrayList bankAccounts;
	private ArrayList giftCards;
	private ArrayList storeCredits;
	private PaymentLinks paymentLinks;
	private PaymentMethods paymentMethods;
	private PaymentMethods alternatePaymentMethods;
	private String selectedPaymentId;
	private Payment payment;
	
	private Context context;
	private static PaymentManager instance;
	
	/**
	 * A private constructor. It can only be instantiated here. 
	 */
	private PaymentManager() {
		
		super();
		context = DataUtils.getContext();
	}
	
	/**
	 * Checks whether the instance is created, if not it creates a new instance and returns it.
	 * Static because there is only one manager for all the instances.
	 * @return this class singleton's instance. 
	 */
	public static PaymentManager getInstance() {
		
		// The first call creates the instance and captures the context from DataUtils. Every later
		// call returns that same object.
		if (instance == null) {
			
			instance = new PaymentManager();
		}
		
		return instance;
	}
	
	@Override
	public void onPaymentResult(int result) {
		
		// Only 200 counts as success here. Every other code, including other 2xx codes, takes the
		// error path.
		if (result == 200) {
			
			ServicesApiEntryManager.getInstance().pollPendingCall();
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_PAYMENTS_LOADED));
			
		} else {
			
			Intent intent = new Intent(BusinessConstants.ACTION_PAYMENTS_ERROR);
			// This callback adds no "Error Message" extra, unlike onPaymentLinks and
			// onPaymentMethods.
			intent.putExtra("Error code", result);
			
			switch (result) {
			
				// No broadcast and no poll here. The pending call stays queued, so once a new
				// token arrives ServicesApiEntryManager can replay it.
				case 401:
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
					break;
				// -1, 404 and every other non-401 code are handled identically: drop the queued
				// call, then broadcast the error.
				case -1:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(intent);
					break;
				case 404:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(intent);
					break;
				default:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(intent);
			}
		}
	}

	@Override
	public void onError(ErrorMessage error, int code) {
	
		// With a non-null error the cart timer is cancelled and the queued call is kept. With a
		// null error the queued call is dropped.
		ServicesApiEntryManager.getInstance().onError(error, code);
	}
	
	/**
	 * Sets this payment.
	 * @param newPayment  the new payment.
	 */
	public void setPayment(Payment newPayment) {
		
		payment = newPayment;
	}

	@Override
	public void onPaymentLinks(PaymentLinks resp, ErrorMessage error, int code) {
		
		if (code == 200) {
			
			ServicesApiEntryManager.getInstance().pollPendingCall();
			// Stored before the broadcast so receivers calling getPaymentLinks see the new links.
			// This uses the same success action as onPaymentResult.
			paymentLinks = resp;
			
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_PAYMENTS_LOADED));
			
		} else {
			
			Intent intent = new Intent(BusinessConstants.ACTION_PAYMENTS_ERROR);
			intent.putExtra("Error code", code);
			intent.putExtra("Error Message", error);
			
			switch (code) {
			
				case 401:
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
					break;
				default:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Sets this payment methods.
	 * @param newPaymentMethods  the new payment methods.
	 */
	public void setPaymentMethods(PaymentMethods newPaymentMethods) {
		
		paymentMethods = newPaymentMethods;
	}
	
	@Override
	public void onPaymentMethods(PaymentMethods resp, ErrorMessage error, int code) {
		
		if (code == 200) {
			
			ServicesApiEntryManager.getInstance().pollPendingCall();
			// Stored before the broadcast so receivers reading getPaymentMethods get the fresh
			// value.
			setPaymentMethods(resp);
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_PAYMENT_METHODS_LOADED));
			
		} else {
			
			Intent intent = new Intent(BusinessConstants.ACTION_PAYMENT_METHODS_ERROR);
			intent.putExtra("Error code", code);
			intent.putExtra("Error Message", error);
			
			switch (code) {
			
				case 401:
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
					break;
				default:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Sets this selected payment unique id.
	 * @param newPaymentId  the new payment unique id.
	 */
	public void setSelectedPaymentId(String newPaymentId) {
		selectedPaymentId = newPaymentId;
	}

	/**
	 * Sets this payment options list.
	 * @param newPaymentOptions  the new payment options list.
	 */
	public void setPaymentOptions(ArrayList newPaymentOptions) {
		
		paymentOptions = newPaymentOptions;
	}
	
	/**
	 * Fetch the customer payments.
	 */
	public void fetchPayments() {
		
		// The slot id is appended directly after the payments URL with its placeholders removed. A
		// null slot id appends the text "null".
		StringBuilder url = new StringBuilder(DataUtils.removePlaceholders(DataUtils.getServiceUrl("payments"))).append(CheckoutManager.getInstance().getSlotId());
		// enqueueCall clears the queue first, so only this request is retried after a 401. With
		// null arguments, replay looks up a no-argument method by the recorded name.
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), null));
		
		WSManagerPaymentApi.getInstance().fetchPayments(	this, 
									url.toString(), 
									DataUtils.getAuthorizationToken("authorization.token"), 
									ConfigurationManager.getInstance().getAppSetting("PaymentsMediaTypeName"));
	}

	/**
	 * Sets this alternate payment methods.
	 * @param newAlternatePaymentMethods  the new alternate payment methods.
	 */
	public void setAlternatePaymentMethods(PaymentMethods newAlternatePaymentMethods) {
		alternatePaymentMethods = newAlternatePaymentMethods;
	}

	/**
	 * Sets this cards.
	 * @param newCards  the new cards.
	 */
	public void setCards(ArrayList newCards) {
		
		cards = newCards;
	}
	
	/**
	 * Submit the checkout payment.
	 */
	public void submitPayment() {
		
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), null));
		
		// This needs a loaded checkout whose totals map has a "payment" entry. The body is the
		// alternate payment methods, so setAlternatePaymentMethods must be called first.
		WSManagerPaymentApi.getInstance().submitPayment( this,
								   (String) CheckoutManager.getInstance().getCheckout().getTotals().get("payment"),
								   DataUtils.getAuthorizationToken("authorization.token"),
								   ConfigurationManager.getInstance().getAppSetting("PaymentsMediaTypeName"),
								   getAlternatePaymentMethods() );
	}

	/**
	 * Sets this bank accounts list.
	 * @param newBankAccounts  the new bank accounts list.
	 */
	public void setBankAccounts(ArrayList newBankAccounts) {
		
		bankAccounts = newBankAccounts;
	}

	/**
	 * Gets this current payment methods list.
	 * @return PaymentMethods  the current payment methods list.
	 */
	public PaymentMethods getPaymentMethods() {
		return paymentMethods;
	}

	/**
	 * Sets this gift cards list.
	 * @param newGiftCards  the new gift cards list.
	 */	
	public void setGiftCards(ArrayList newGiftCards) {
		
		giftCards = newGiftCards;
	}

	/**
	 * Gets this current alternate payment methods list.
	 * @return PaymentMethods  the current alternate payment methods list.
	 */
	public PaymentMethods getAlternatePaymentMethods() {
		return alternatePaymentMethods;
	}

	/**
	 * Sets this store credits list.
	 * @param newStoreCredits  the new store credits list.
	 */	
	public void setStoreCredits(ArrayList newStoreCredits) {
		
		storeCredits = newStoreCredits;
	}
	
	/**
	 * Gets this current payment.
	 * @return Payment  the current payment.
	 */
	public Payment getPayment() {
		return payment;
	}

	/**
	 * Gets this current payment links.
	 * @return PaymentLinks  the current payment links.
	 */	
	public PaymentLinks getPaymentLinks() {
		return paymentLinks;
	}

	/**
	 * Gets this current payment options list.
	 * @return ArrayList  the current payment options list.
	 */
	public ArrayList<Payment> getPaymentOptions() {
		return paymentOptions;
	}

	/**
	 * Gets this current cards list.
	 * @return ArrayList  the current cards list.
	 */
	public ArrayList<Payment> getCards() {
		return cards;
	}

	/**
	 * Gets this current bank accounts list.
	 * @return ArrayList  the current bank accounts list.
	 */
	public ArrayList<Payment> getBankAccounts() {
		return bankAccounts;
	}
	
	/**
	 * Gets this current gift cards list.
	 * @return ArrayList  the current gift cards list.
	 */
	public ArrayList<Payment> getGiftCards() {
		return giftCards;
	}

	/**
	 * Gets this current store credits list.
	 * @return ArrayList  the current store credits list.
	 */
	public ArrayList<Payment> getStoreCredits() {
		return storeCredits;
	}
}
