/*
 * Builds the cart calls and passes each one to WebServiceManager with a WSHandler that wraps the
 * parser for that call, so the CartDelegate hears of results only through that parser. Reads use
 * sendGet, changes use sendPut or sendPost, and removals use sendDelete. Request bodies are JSON
 * strings built by hand. The product methods take an Object[] whose slot 0 is the URL, slot 1 the
 * Product and, where it is read, slot 2 the quantity.
 */
package com.altario.access.webservice.s2g.apis;

import com.altario.CircularData.s2g.data.CartSubstitutions;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.WSConstants;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.CartDelegate;
import com.altario.access.webservice.s2g.handlers.AddUpdateProductResponseParser;
import com.altario.access.webservice.s2g.handlers.CartCommentsParser;
import com.altario.access.webservice.s2g.handlers.CartParser;
import com.altario.access.webservice.s2g.handlers.CartSubstitutionsParser;
import com.altario.access.webservice.s2g.handlers.CartSummaryParser;
import com.altario.access.webservice.s2g.handlers.DeleteProductResponseParser;
import com.altario.access.webservice.s2g.handlers.EmptyCartResponseParser;
import com.altario.access.webservice.s2g.handlers.PutCartCommentsParser;
import com.altario.access.webservice.s2g.handlers.PutCartSubstitutionsParser;
import com.altario.util.DataUtils;

import org.json.JSONObject;

public class WSManagerCartApi {


	// Singleton Implementation
	private static WSManagerCartApi instance = null;

	public static WSManagerCartApi getInstance() {
		if (instance == null) {
			instance = new WSManagerCartApi();
		}
		return instance;
	}

	//////////////////////////////////////////////
	// Cart Service
	//////////////////////////////////////////////
	public void getCart(CartDelegate delegate, String url, String authorizationToken, String session,
			Boolean loadProductImages) {

		WSHandler handler = new WSHandler(new CartParser(delegate, loadProductImages));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, session, handler);
	}

	public void getCartSummary(CartDelegate delegate, String url, String authorizationToken, String session,
			Boolean loadProductImages) {

		WSHandler handler = new WSHandler(new CartSummaryParser(delegate, loadProductImages));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, session, handler);
	}

	/**
	 * Unlike getCart, no session is passed here: sendDelete gets null in the slot after the token.
	 */
	public void emptyCart(CartDelegate delegate, String url, String authorizationToken) {
		WSHandler handler = new WSHandler(new EmptyCartResponseParser(delegate));
		WebServiceManager.getInstance().sendDelete(url, authorizationToken, null, handler);

	}

	public void getCartComments(CartDelegate delegate, String url, String authorizationToken, String session) {

		WSHandler handler = new WSHandler(new CartCommentsParser(delegate));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, session, handler);
	}


	public void updateSubstitutions(CartDelegate delegate, String url, CartSubstitutions cartSubstitutions, String authorizationToken, String session) {

		// The flag is written as a bare JSON boolean, so enabled substitutions give
		// {"AllowsSubstitutions":true}.
		boolean allowsSubstitutions = cartSubstitutions.getEnabled();

		WSHandler handler = new WSHandler(new PutCartSubstitutionsParser(delegate));
		WebServiceManager.getInstance().sendPut(url, authorizationToken, null, session, "{\"AllowsSubstitutions\":" + allowsSubstitutions + "}", handler);
	}

	public void getSubstitutions(CartDelegate delegate, String url, String authorizationToken, String session) {
		WSHandler handler = new WSHandler(new CartSubstitutionsParser(delegate));
		WebServiceManager.getInstance().sendGet(url, authorizationToken, session, handler);
	}
	
	public void putCartComments(CartDelegate delegate, String url, Object[] params, String authorizationToken, String session) {

		// params[0] must be the comment String, or the cast throws ClassCastException; quote
		// escapes it, so the text a "b" becomes {"Comments":"a \"b\""}.
		String comments = (String) params[0];
		WSHandler handler = new WSHandler(new PutCartCommentsParser(delegate));
		WebServiceManager.getInstance().sendPut(url, authorizationToken, null, session, "{\"Comments\":" + JSONObject.quote(comments) + "}", handler);

	}

	public void addOrUpdateProduct(CartDelegate delegate, Object[] params, String authorizationToken, String host, String session) {
		// params[1] must be a Product. params[2] is appended with toString, so it must print as a
		// JSON number; for example, 3 gives "Quantity":3.
		Product product = (Product) params[1];

		// A blank unit is reset to an empty string on the caller's own Product, so Notes is sent
		// as "" and the change stays on that object afterwards.
		if (DataUtils.isBlank(product.getUnit())) {
			product.setUnit("");
		}

		StringBuilder bindingParams = new StringBuilder();
		bindingParams.append("{");

		// Only user-defined items send Name and Size; Name is filled from getSize and Size from
		// getDisplayName, and quote escapes both.
		if (product.getDescription().equals("userdefined")) {
			bindingParams.append("\"Name\":");
			bindingParams.append(JSONObject.quote(product.getSize()) + ",");
			bindingParams.append("\"Size\":");
			bindingParams.append(JSONObject.quote(product.getDisplayName()) + ",");
		}

		// For description X, code 123, quantity 2 and a blank unit, the body ends as
		// "ItemType":"X","ItemKey":"123","Quantity":2,"Notes":"".
		bindingParams.append("\"ItemType\":");
		bindingParams.append("\"" + product.getDescription() + "\",");
		bindingParams.append("\"ItemKey\":");
		bindingParams.append("\"" + product.getCode() + "\",");
		bindingParams.append("\"Quantity\":");
		bindingParams.append(params[2].toString() + ",");
		bindingParams.append("\"Notes\":");
		bindingParams.append(JSONObject.quote(product.getUnit()));
		bindingParams.append("}");

		// The same parser class also serves updateProductQuantity, which passes
		// UPDATE_PRODUCT_QUANTITY instead of ADD_PRODUCT.
		WSHandler handler = new WSHandler(new AddUpdateProductResponseParser(delegate, product, WSConstants.ADD_PRODUCT));
		WebServiceManager.getInstance().sendPost(params[0].toString(), authorizationToken, host, session,
				bindingParams.toString(), handler, false);
	}

	public void updateProductQuantity(CartDelegate delegate, Object[] params, String authorizationToken,
			String host, String session) {

		Product product = (Product) params[1];

		if (DataUtils.isBlank(product.getUnit())) {
			product.setUnit("");
		}

		StringBuilder bindingParams = new StringBuilder();
		bindingParams.append("{");
		// The key that follows is Note, singular, unlike the Notes key that addOrUpdateProduct
		// sends; quantity 5 with a blank unit gives {"Quantity":5,"Note":""}.
		bindingParams.append("\"Quantity\":" + params[2].toString() + ",");
		bindingParams.append("\"Note\":");
		bindingParams.append(JSONObject.quote(product.getUnit()));
		bindingParams.append("}");

		WSHandler handler = new WSHandler(new AddUpdateProductResponseParser(delegate, product, WSConstants.UPDATE_PRODUCT_QUANTITY));
		WebServiceManager.getInstance().sendPut(params[0].toString(), authorizationToken, host, session,
				bindingParams.toString(), handler);

	}

	public void deleteProduct(CartDelegate delegate, Object[] params, String authorizationToken) {

		Product product = (Product) params[1];
		WSHandler handler = new WSHandler(new DeleteProductResponseParser(delegate, product));
		// Only params[0] and params[1] are read; the product goes to the parser, and no body is
		// sent with the delete.
		WebServiceManager.getInstance().sendDelete(params[0].toString(), authorizationToken, null, handler);

	}

}
