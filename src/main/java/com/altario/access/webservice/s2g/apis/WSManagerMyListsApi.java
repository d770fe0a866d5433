/*
 * Sends a GET for the customer's saved lists to the caller's URL; MyListsParser turns the answer
 * into lists for the delegate.
 */
package com.altario.access.webservice.s2g.apis;

import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.MyListsDelegate;
import com.altario.access.webservice.s2g.handlers.MyListsParser;

/**
 * Singleton that requests the customer's saved lists.
 */
public class WSManagerMyListsApi {

	/**
	 * Created lazily by getInstance and then reused.
	 */
	private static WSManagerMyListsApi instance = null;

	public static WSManagerMyListsApi getInstance() {
		if (instance == null) {
			instance = new WSManagerMyListsApi();
		}
		return instance;
	}

	public void fetchLists(MyListsDelegate delegate, String url, String authorizationToken, String content) {
		// Each fetch gets its own parser, so its result goes only to the delegate given here.
		WSHandler handler = new WSHandler(new MyListsParser(delegate));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, content, handler);
	}
}
