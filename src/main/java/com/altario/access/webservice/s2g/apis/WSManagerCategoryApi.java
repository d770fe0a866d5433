/*
 * Sends a GET for one category level to the URL the caller supplies and lets CategoriesParser
 * report the parsed categories to the delegate.
 */
package com.altario.access.webservice.s2g.apis;

import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.CategoryDelegate;
import com.altario.access.webservice.s2g.handlers.CategoriesParser;

/**
 * Singleton that requests a category level (categories, categories.special or a category link).
 */
public class WSManagerCategoryApi {

	/**
	 * Created lazily by getInstance and shared by every caller afterwards.
	 */
	private static WSManagerCategoryApi instance = null;

	public static WSManagerCategoryApi getInstance() {
		if (instance == null) {
			instance = new WSManagerCategoryApi();
		}
		return instance;
	}

	public void fetchCategory(CategoryDelegate delegate, String url, String authorizationToken, String content) {
		// A new handler and parser for each call, so concurrent fetches keep their own delegates.
		WSHandler handler = new WSHandler(new CategoriesParser(delegate));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, content, handler);
	}
}
