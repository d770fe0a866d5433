/*
 * Loads the user's shopping lists as a lazily created singleton that both requests them and, as
 * the delegate, receives them. fetchLists queues a MethodInfo with ServicesApiEntryManager, then
 * asks WSManagerMyListsApi for the lists at the "list.lists" service URL; onMyLists stores them
 * for getLists and broadcasts the outcome.
 */
package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.apis.WSManagerMyListsApi;
import com.altario.access.webservice.s2g.callback.MyListsDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;

public class ListsManager implements MyListsDelegate {

	private static ListsManager instance;	
	private Context context;
	private ArrayList lists;

	private ListsManager() {
		context = DataUtils.getContext();
	}

	public static ListsManager getInstance() {
		if (instance == null) {
			instance = new ListsManager();
		}
		return instance;
	}

	@Override
	public void onError(ErrorMessage error, int statusCode) {
		ServicesApiEntryManager.getInstance().onError(error, statusCode);
	}

	@Override
	public void onMyLists(ArrayList lists, ErrorMessage e, int statusCode) {
		// On 200 the pending call is polled and the lists stored; a 401 cancels the cart timer and
		// requests a new token with no poll or broadcast; any other status polls and broadcasts
		// ACTION_SHOPPING_LISTS_ERROR with code and message.
		if (statusCode == 200) {

			ServicesApiEntryManager.getInstance().pollPendingCall();
			this.lists = lists;

			Intent fetchShoppingListsReceivedIntent = new Intent(BusinessConstants.ACTION_SHOPPING_LISTS_RECEIVED);
			context.sendBroadcast(fetchShoppingListsReceivedIntent);
		} else {

			Intent fetchShoppingListsErrorIntent = new Intent(BusinessConstants.ACTION_SHOPPING_LISTS_ERROR);
			fetchShoppingListsErrorIntent.putExtra("Error code", statusCode);		
			fetchShoppingListsErrorIntent.putExtra("Error Message", e);		

			if (statusCode == 401) {
				CartManager.getInstance().cancelTimer();
				ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
			} else {
				ServicesApiEntryManager.getInstance().pollPendingCall();
				context.sendBroadcast(fetchShoppingListsErrorIntent);
			}
		}
	}

	public void fetchLists() {

		// invoker[3] is never filled, so the queued MethodInfo carries null parameters.
		Object[] invoker = new Object[4];

		invoker[0] = this.getClass().getCanonicalName();
		invoker[1] = instance;
		invoker[2] = DataUtils.getCallerMethodName(2);    
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(
				String.class.cast(invoker[0]), 
				Object.class.cast(invoker[1]), 
				String.class.cast(invoker[2]), 
				Object[].class.cast(invoker[3])));

		String link = DataUtils.getServiceUrl("list.lists");
		String authToken = DataUtils.getAuthorizationToken("authorization.token");
		String content = "application/vnd.altario.shopping-lists+json";

		WSManagerMyListsApi.getInstance().fetchLists(this, link, authToken, content);
	}	

	public ArrayList getLists(){ return lists; }
}
