package com.altario.access.webservice.s2g.apis;

import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.ProductDelegate;
import com.altario.access.webservice.s2g.handlers.ProductDetailsParser;
import com.altario.access.webservice.s2g.handlers.ProductNutritionalParser;
import com.altario.access.webservice.s2g.handlers.ProductSuggestionsParser;
import com.altario.access.webservice.s2g.handlers.ProductsParser;

/**
 * Singleton for the catalog: product listings, product details, nutrition and suggestions.
 */
public class WSManagerProductApi {

	private static WSManagerProductApi instance = null;

	public static WSManagerProductApi getInstance() {
		if (instance == null) {
			instance = new WSManagerProductApi();
		}
		return instance;
	}

	/** A product listing (search, category, past purchases or a list). */
	public void fetchProductGroups(ProductDelegate delegate, String url, String authorizationToken, String content) {
		WSHandler handler = new WSHandler(new ProductsParser(delegate));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, content, handler);
	}

	/** params: [0] the product URL, [1] the media type. */
	public void fetchProduct(ProductDelegate delegate, Object[] params, String authorizationToken) {
		WSHandler handler = new WSHandler(new ProductDetailsParser(delegate));
		WebServiceManager.getInstance().sendGet(params[0].toString(), authorizationToken, (String) params[1], handler);
	}

	/** params: [0] the nutrition URL, [1] the Product that receives it. */
	public void fetchNutrition(ProductDelegate delegate, Object[] params, String authorizationToken, String content) {
		WSHandler handler = new WSHandler(new ProductNutritionalParser(delegate, (Product) params[1]));
		WebServiceManager.getInstance().sendGet(params[0].toString(), authorizationToken, content, handler);
	}

	/** Suggestions for a query; params: [0] the suggestions URL. */
	public void fetchProducts(ProductDelegate delegate, Object[] params, String authorizationToken, String content) {
		WSHandler handler = new WSHandler(new ProductSuggestionsParser(delegate));
		WebServiceManager.getInstance().sendGet(params[0].toString(), authorizationToken, content, handler);
	}
}
