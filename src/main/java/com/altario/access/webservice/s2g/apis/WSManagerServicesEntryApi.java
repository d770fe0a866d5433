/*
 * Fetches the services entry resource with a GET to the caller's URL and passes the parsed links
 * to the delegate through ServicesApiEntryParser.
 */
package com.altario.access.webservice.s2g.apis;

import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.ServicesApiEntryDelegate;
import com.altario.access.webservice.s2g.handlers.ServicesApiEntryParser;

/**
 * Singleton that requests the services entry resource, whose links name every other s2g service.
 */
public class WSManagerServicesEntryApi {

	/**
	 * Lazily created on the first getInstance call.
	 */
	private static WSManagerServicesEntryApi instance = null;

	public static WSManagerServicesEntryApi getInstance() {
		if (instance == null) {
			instance = new WSManagerServicesEntryApi();
		}
		return instance;
	}

	public void fetchServicesEntry(ServicesApiEntryDelegate delegate, String url, String authorizationToken, String content) {
		// The token and media type go to WebServiceManager unchanged; this class adds no headers
		// of its own.
		WSHandler handler = new WSHandler(new ServicesApiEntryParser(delegate));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, content, handler);
	}
}
