/*
 * Keeps category data as a lazily created singleton that both starts category requests and, as the
 * web service delegate, receives their results. fetchCategory queues a description of the call
 * with ServicesApiEntryManager, then asks WSManagerCategoryApi for the category at a given link.
 * onCategories stores the returned list and announces the outcome by broadcast on the Context
 * taken from DataUtils. Screens read results back through getters and can keep loaded pages in an
 * integer-keyed cache.
 */
package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.apis.WSManagerCategoryApi;
import com.altario.access.webservice.s2g.callback.CategoryDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryManager implements CategoryDelegate {

	private static CategoryManager instance;

	private Context context;
	private Category category;
	private ArrayList categories;
	/**
	 * Maps a page number, boxed to Integer, to its list; getPage returns null for a number not yet
	 * stored, and clearPages empties the whole map.
	 */
	private HashMap pageCache;
	private int position;

	/**
	 * Created empty in the constructor, so getEntries returns a list rather than null.
	 */
	private ArrayList entries;

	public static CategoryManager getInstance() { 
		if (instance == null) {
			instance = new CategoryManager();
		}
		return instance;
	}

	private CategoryManager() {
		context = DataUtils.getContext();
		pageCache = new HashMap();
		entries = new ArrayList();		
	}

	public ArrayList getPage(int name) { return (ArrayList)pageCache.get(name); }

	public void putPage(int name, ArrayList category) { pageCache.put(name, category); }

	public void setCategory(Category category) { this.category = category; }

	@Override
	public void onError(ErrorMessage error, int transactionId) {
		ServicesApiEntryManager.getInstance().onError(error, transactionId);
	}

	public void setCategories(ArrayList categories) { this.categories = categories; }

	@Override
	public void onCategories(ArrayList categories, ErrorMessage error, int transactionId) {
		// Only status 200 counts as success, so even a 204 takes the error path; on success the
		// pending call is polled before the list is stored and ACTION_CATEGORY_RECEIVED goes out.
		if (transactionId == 200){

			ServicesApiEntryManager.getInstance().pollPendingCall();
			this.setCategories(categories);

			Intent fetchCategoryReceivedIntent = new Intent(BusinessConstants.ACTION_CATEGORY_RECEIVED);
			context.sendBroadcast(fetchCategoryReceivedIntent);

		} else {

			Intent fetchCategoryDataErrorIntent = new Intent(BusinessConstants.ACTION_CATEGORY_ERROR);
			fetchCategoryDataErrorIntent.putExtra("Error code", transactionId);		
			fetchCategoryDataErrorIntent.putExtra("Error Message", error);

			// A 204 or -1 polls the pending call and broadcasts the error intent with its code and
			// message; a 401 lands in default, cancels the cart timer and requests a new
			// authorization token without polling or broadcasting.
			switch (transactionId) {
			case 204:

				if (transactionId == 401) {
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

				} else {
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(fetchCategoryDataErrorIntent);
				}

				break;

			case -1:

				if (transactionId == 401) {
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

				} else {
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(fetchCategoryDataErrorIntent);
				}

				break;

			default:

				if (transactionId == 401) {
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

				} else {
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(fetchCategoryDataErrorIntent);

				}
			}
		}
	}

	public void fetchCategory(Object[] parameters) {

		Object[] params;
		Object[] invoker = new Object[4];

		// Before the request goes out, the call is queued as a MethodInfo holding the class name,
		// the singleton, the caller method name DataUtils reports two frames up, and the raw
		// parameters.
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

		String content = "application/vnd.altario.category+json";
		// params[0] is the link and params[1] a Boolean that picks the content type: {link, true}
		// requests category-rollup+json, {link, false} plain category+json, and a null flag throws
		// when unboxed.
		if (Boolean.class.cast(params[1]) == true) { content = "application/vnd.altario.category-rollup+json"; }
		String link = (String)params[0];
		String authToken = DataUtils.getAuthorizationToken("authorization.token");

		WSManagerCategoryApi.getInstance().fetchCategory(this, link, authToken, content);		
	}

	public ArrayList getCategories() { return this.categories; }

	public void setPosition(int position) { this.position = position; }

	public void clearPages() { pageCache.clear(); }

	public int getPosition() { return this.position; }

	public Category getCategory() { return this.category; }

	public ArrayList getEntries() { return this.entries; }
}
