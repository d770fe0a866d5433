/*
 * Reports the outcome of a product request to a CartDelegate without reading any response body;
 * every callback carries the Product given to the constructor. 400, 404 and 500 go through
 * parseResponse, which passes the error value. 403 reports nothing, and any other status,
 * including 200, reports the product with a null error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.s2g.callback.CartDelegate;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;

import lombok.SneakyThrows;

/**
 * 
 * This parser class extends the main JSON parse class to overwrite the different
 * functions that are called on the different responses.
 *
 */
public class DeleteProductResponseParser extends MainJSONParser {

	private Product product;
	private CartDelegate delegate;
	
	public DeleteProductResponseParser(CartDelegate delegate, Product product) {
		super(delegate);
		this.delegate = delegate;
		this.product = product;
	}

	@Override
	public void onFailure() {
		delegate.onProductAddResult(product, null, position);
	}
	
	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) throws JSONException {
		super.parseResponse(response);
		if (position != HttpStatus.SC_FORBIDDEN) {
			// The product is returned as given, so the delegate can tell which product the failure
			// belongs to.
			delegate.onProductAddResult(product, error, position);
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		switch (position) {
		case HttpStatus.SC_BAD_REQUEST:
		case HttpStatus.SC_NOT_FOUND:
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
			break;
		case HttpStatus.SC_FORBIDDEN:
			// Forbidden responses are not reported to the delegate
			break;
		default:
			// Both 200 and unlisted failures such as 401 arrive here with a null error, so only
			// position tells them apart.
			this.delegate.onProductAddResult(product, null, position);
			break;
		}
	}

}
