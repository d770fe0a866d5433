/*
 * Attaches a product's nutrition text to the given Product and returns it through
 * ProductDelegate.onProduct. The class extends XMLParser, but its element callbacks are empty, so
 * handleResponse reads the body as plain text instead of parsing elements. A non-200 status, or an
 * IOException while reading, reports a null product with the status.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.XMLParser;
import com.altario.access.webservice.s2g.callback.ProductDelegate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

public class ProductNutritionalParser extends XMLParser {
	/**
	 * Stays -1 until handleResponse records the status, and onFailure reports whatever value it
	 * holds.
	 */
	private int statusCode = -1;
	private Product product;
	private ProductDelegate delegate;
	
	public ProductNutritionalParser(ProductDelegate delegate, Product product) {
		this.delegate = delegate;
		this.product = product;
	}

	public String readStream(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
			// The stream is always decoded as ISO-8859-1, whatever charset the response declares.
			BufferedReader r = new BufferedReader(
					new InputStreamReader(in, "iso-8859-1"), 8);
			try {
			// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
			String line = r.readLine();
			while (line != null) {
				sb.append(line);
				line = r.readLine();
			}
			} finally {
		// Closes the caller's stream once reading ends, whether or not it succeeded.
		in.close();
			}
		return sb.toString();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
	}

	@Override
	public void onFailure() {
		delegate.onProduct(null,statusCode);
	}

	// the whole response body is stored on the product as its nutrition info
	@Override
	public void handleResponse(HttpResponse response) {
			
		statusCode = response.getStatusLine().getStatusCode();
				
		if(statusCode == HttpStatus.SC_OK) {
			
			try {
				String body = readStream(response.getEntity().getContent());
				
				// The product given to the constructor is changed in place, and that same instance
				// goes to the delegate.
				product.setEndDate(body);
				
				delegate.onProduct(product,statusCode);
				
			} catch (IOException e) {
				onFailure();
				e.printStackTrace();
			}
		} else {
			// Any status other than 200, including 403, reports a null product with the status.
			delegate.onProduct(null,statusCode);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
			
	}

}
