/*
 * Singleton that loads the service entry URLs, obtains and stores authorization tokens, and keeps
 * a pending call that it can replay later by reflection. Other managers call enqueueCall with a
 * MethodInfo before each web request, then call pollPendingCall from their callbacks to drop it
 * once an answer arrives. On a 401 they call fetchAuthorizationToken instead and leave the call
 * queued, so onAuthorized or onAuthorizationError can run it again through invokePendingCall.
 * Every outcome is reported to the UI as a broadcast Intent.
 */
package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.WSConstants;
import com.altario.access.webservice.s2g.apis.WSManagerAuthorizationApi;
import com.altario.access.webservice.s2g.apis.WSManagerServicesEntryApi;
import com.altario.access.webservice.s2g.callback.AuthorizationDelegate;
import com.altario.access.webservice.s2g.callback.ServicesApiEntryDelegate;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ServicesApiEntryManager implements AuthorizationDelegate, ServicesApiEntryDelegate {
	
	/**
	 * Holds at most one MethodInfo, because enqueueCall clears the list before each add.
	 */
	private LinkedList pendingCalls;
	private Context context;
	private boolean authenticationPending;
	/**
	 * Set from the newInstall flag in loadServicesEntry, and read in onServicesEntry to choose
	 * whether URLs are written to preferences.
	 */
	private boolean persistUrls;
	private final SharedPreferences prefs;

	private static ServicesApiEntryManager instance;
	
	/**
	 * A private constructor. It can only be instantiated here. 
	 */
	private ServicesApiEntryManager() {
		
		super();
		prefs = DataUtils.getAppPreferences();
		context = DataUtils.getContext();
		pendingCalls = new LinkedList();
	}
	
	/**
	 * Checks whether the instance is created, if not it creates a new instance and returns it.
	 * Static because there is only one manager for all the instances.
	 * @return this class singleton's instance. 
	 */
	public static ServicesApiEntryManager getInstance() {
		
		if (instance == null) {
			
			instance = new ServicesApiEntryManager();
		}
		
		return instance;
	}
	
	/**
	 * Adds a pending call.
	 * @param call  method information of the service.
	 */
	public void enqueueCall(MethodInfo call) {
		
		// Clearing first means a newer request replaces any unanswered one, so only the latest
		// call can be replayed after reauthorization.
		clearPendingCalls();
		pendingCalls.addLast(call);
	}
	
	@Override
	public void onError(ErrorMessage error, int code) {
		
		Intent intent = new Intent(WSConstants.ACTION_SERVICE_ERROR);
		intent.putExtra("Error code", code);
		
		// With an error message the cart timer is cancelled and the pending call stays queued;
		// without one the pending call is dropped. The broadcast below is sent in both cases.
		if (error != null) {

			CartManager.getInstance().cancelTimer();
			
		} else {
			
			pollPendingCall();
		}
		
		context.sendBroadcast(intent);
	}
	
	/**
	 * Authenticates an existing token.
	 * @param existingToken  token of the existing authentication.
	 * @param secret  secret of the existing authentication.
	 */
	public void authenticateExistingToken(String existingToken, String secret) {
		
		// The {authorizationtoken} placeholder in the configured URL is filled with the currently
		// stored token.
		String url = ConfigurationManager.getInstance().getAppSetting("AuthenticateExistingTokenURL").replace("{authorizationtoken}", DataUtils.getAuthorizationToken("authorization.token"));
		
		WSManagerAuthorizationApi.getInstance().authenticateUser(this, 
													   url,
													   existingToken,
													   secret,
													   ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID"),
													   DataUtils.getAuthorizationToken("authorization.secret"),
													   "application/json");
	}
	
	@Override
	public void onServicesEntry(HashMap urls, ErrorMessage error, int code) {
		
		if (code == 200) {
			
			// The request succeeded, so its queued call is removed and will not be replayed.
			pollPendingCall();
			
			if (persistUrls) {
				
				// Mode 0 is MODE_PRIVATE. Each value is stored wrapped in double quotes, so a URL
				// value abc is saved as "abc" including the quote characters.
				SharedPreferences.Editor edit = context.getSharedPreferences("service.urls", 0).edit();
				edit.putString("products.search", "\"" + ((String) urls.get("products.search")) + "\"");
				edit.putString("products.suggest", "\"" + ((String) urls.get("products.suggest")) + "\"");
				edit.putString("product.sku", "\"" + ((String) urls.get("product.sku")) + "\"");
				edit.putString("categories", "\"" + ((String) urls.get("categories")) + "\"");
				edit.putString("categories.special", "\"" + ((String) urls.get("categories.special")) + "\"");
				edit.putString("cart", "\"" + ((String) urls.get("cart")) + "\"");
				edit.putString("cart.merge", "\"" + ((String) urls.get("cart.merge")) + "\"");
				edit.putString("list.past-purchases", "\"" + ((String) urls.get("list.past-purchases")) + "\"");
				edit.putString("list.lists", "\"" + ((String) urls.get("list.lists")) + "\"");
				edit.putString("orders", "\"" + ((String) urls.get("orders")) + "\"");
				edit.putString("payments", "\"" + ((String) urls.get("payments")) + "\"");
				edit.putString("checkout", "\"" + ((String) urls.get("checkout")) + "\"");
				edit.putString("fulfillments", "\"" + ((String) urls.get("fulfillments")) + "\"");
				edit.commit();
				
			} else {

				// When URLs are not persisted, only the fulfillments URL is used, and it is passed
				// to StoreManager as its search term.
				StoreManager.getInstance().setSearchTerm((String) urls.get("fulfillments"));
			}
			
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_SERVICES_ENTRY_LOADED));
			
			// The cart timer restarts only if the OnShop2Grow preference is true and getServiceUrl
			// returns a non-blank cart URL.
			if (prefs.getBoolean("OnShop2Grow", false)) {
				
				if (!DataUtils.isBlank(DataUtils.getServiceUrl("cart"))) {
					
					CartManager.getInstance().restartTimer();
				}
			}
			
		} else {
			
			Intent intent = new Intent(BusinessConstants.ACTION_SERVICES_ENTRY_ERROR);
			intent.putExtra("Error code", code);
			intent.putExtra("Error Message", error);
			
			switch (code) {
			
				// No error broadcast is sent here; the queued call stays in place so it can run
				// again once a new token arrives.
				case 401:

					CartManager.getInstance().cancelTimer();
					fetchAuthorizationToken();
					break;
				default:
					pollPendingCall();
					context.sendBroadcast(intent);
			}
		}
	}
	
	@Override
	public void onAuthorized(Map authorizationInfo, boolean existingToken, boolean isRefresh, boolean newUser, ErrorMessage error, int code) {
		
		// 201 is the only success code. The token and secret are written to the
		// authorization.token.preferences file before any branch runs, so a replayed call reads
		// the new token.
		if (code == 201) {
			
			SharedPreferences.Editor edit = context.getSharedPreferences("authorization.token.preferences", 0).edit();
			edit.putString("authorization.token", (String) authorizationInfo.get("authorization_token"));
			edit.putString("authorization.secret", (String) authorizationInfo.get("authorization_secret"));
			edit.commit();
			
			// The branches are a refresh for a new token (replay the call and report success), a
			// plain authorization (report success only if nothing is queued, otherwise replay),
			// and a new user or an existing token (mark the user as authenticated).
			if (isRefresh && !existingToken) {

				context.sendBroadcast(new Intent(BusinessConstants.ACTION_AUTHENTICATION_SUCCESS));
				invokePendingCall();
				
				CartManager.getInstance().restartTimer();
				
			} else if (!newUser && !existingToken) {
				
				if (pendingCalls.isEmpty()) {
					
					context.sendBroadcast(new Intent(BusinessConstants.ACTION_AUTHORIZATION_SUCCESS));
					
				} else {
					
					invokePendingCall();
					CartManager.getInstance().restartTimer();
				}
				
			} else {
				
				// apply writes the flag asynchronously, unlike the commit used for the token.
				prefs.edit().putBoolean("UserAlreadyAuthenticated", true).apply();
				context.sendBroadcast(new Intent(BusinessConstants.ACTION_AUTHENTICATION_SUCCESS));
				
			}
			
		} else {
			
			// The failure branches use the same flag tests as the success ones, so each caller
			// gets the error action that matches its success action.
			if (isRefresh && !existingToken) {
				
				Intent intent = new Intent(BusinessConstants.ACTION_AUTHENTICATION_ERROR);
				intent.putExtra("Error code", code);
				intent.putExtra("Error Message", error);
				context.sendBroadcast(intent);
				
			} else if (!newUser && !existingToken) {
				
				Intent intent = new Intent(BusinessConstants.ACTION_AUTHORIZATION_ERROR);
				intent.putExtra("Error code", code);
				context.sendBroadcast(intent);
				
			} else {
				
				context.sendBroadcast(new Intent(BusinessConstants.ACTION_AUTHENTICATION_ERROR));
			}
		}
	}

	/**
	 * Sets the authentication pending flag.
	 * @param value  flag to be set.
	 */
	public void setAuthenticationPending(boolean value) {
		
		authenticationPending = value;
	}
	
	/**
	 * Loads the services entry.
	 * @param args  the arguments for the service.
	 */
	public void loadServicesEntry(Object[] args) {
		
		// args must hold a Store at index 0 and a Boolean at index 1; any other types throw
		// ClassCastException here.
		Store store = (Store) args[0];
		Boolean newInstall = (Boolean) args[1];
		
		// The cart timer stays stopped until onServicesEntry succeeds and restarts it.
		CartManager.getInstance().cancelTimer();
		
		persistUrls = newInstall;
		// {userid} becomes the stored UserGuid, or an empty string if none is stored, and
		// {storeid} becomes the store's id.
		String newServiceEntryURL = ConfigurationManager.getInstance().getAppSetting("ShoppingApiEntryResourceURL").
																replace("{userid}", prefs.getString("UserGuid", "")).
																replace("{storeid}", store.getStoreId());
		
		// The original args are stored, so a replay calls loadServicesEntry(Object[]) with the
		// same store and flag.
		enqueueCall(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), args));
		
		WSManagerServicesEntryApi.getInstance().fetchServicesEntry( this,
										 newServiceEntryURL,
										 DataUtils.getAuthorizationToken("authorization.token"),
				                         "application/json");
	}
	
	/**
	 * Fetches the authorization token to identifies a user and start a new session.
	 */
	public void fetchAuthorizationToken() {

		String url = ConfigurationManager.getInstance().getAppSetting("AuthorizationTokenURL");
		String id = prefs.getString("UserGuid", "");
		String key = ConfigurationManager.getInstance().getWsSetting("AuthorizationApiKey");
		
		WSManagerAuthorizationApi.getInstance().authorizeUser(this, 
												  	url,
												  	id,
												  	key,
												  	"vnd.acmeshop.session+json",
												  	"application/json");
	}
	
	@Override
	public void onAuthorizationError(ErrorMessage error, int code) {
		
		// A 204 from authorization is handled like a success: the queued call is replayed and the
		// cart timer restarts.
		if (code == 204) {
			
			invokePendingCall();
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_AUTHENTICATION_SUCCESS));
			CartManager.getInstance().restartTimer();
			
		} else {
			
			Intent intent = new Intent(BusinessConstants.ACTION_AUTHENTICATION_ERROR);
			intent.putExtra("Error code", code);
			intent.putExtra("Error Message", error);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Invokes a pending call.
	 */
	public void invokePendingCall() {
		
		try {
			
			// The call is removed before it runs. If the list is empty this returns null, the next
			// line throws NullPointerException, and the catch below handles it.
			MethodInfo pendingCall = pollPendingCall();
			
            Class clazz = Class.forName(pendingCall.getCallbackId());
            
            // With args, the lookup wants a method with exactly one Object[] parameter, such as
            // loadProducts(Object[]). The args are wrapped in a new Object[] so that invoke passes
            // the array as one argument instead of spreading it across parameters. Without args, a
            // no-argument method such as fetchPayments is looked up.
            if (pendingCall.getArgs() != null) {
            	
                Class[] types = { Object[].class };
                Method m = clazz.getDeclaredMethod(pendingCall.getMethodName(), types);
                m.invoke(pendingCall.getTarget(), new Object[]{pendingCall.getArgs()});
                
            } else {
            	
                Method m = clazz.getDeclaredMethod(pendingCall.getMethodName());
                m.invoke(pendingCall.getTarget());
            }
            
        } catch (Exception e) {
        	
            // Any failure, such as an empty queue, a missing method or an exception thrown by the
            // invoked method, is only printed, and the call is not put back in the queue.
            e.printStackTrace();
        }
	}

	/**
	 * Polls a pending call.
	 * @return MethodInfo  first available pending service to be invoked.
	 */
	public MethodInfo pollPendingCall() {
		
        // Returns null when nothing is queued. Callers such as onPaymentResult ignore the result
        // and use this only to discard the call.
        return !pendingCalls.isEmpty() ? (MethodInfo) pendingCalls.removeFirst() : null;
    }
	
	/**
	 * Clears pending calls list.
	 */
    public void clearPendingCalls() {
    	
    	pendingCalls.clear();
    }

	/**
	 * Gets the current authentication pending flag value.
	 * @return boolean  authentication pending flag value.
	 */
	public boolean getAuthenticationPending() {
		
		return authenticationPending;
	}
}
