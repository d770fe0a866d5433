/*
 * Reads the JSON reply to an add-product or update-product cart call, copies its fields onto the
 * Product supplied by the caller, and reports through the CartDelegate. actionName picks the
 * callback: UPDATE_PRODUCT goes to onProductUpdated, ADD_PRODUCT goes to onProductAdded, and any
 * other value gets no callback. handleResponse runs the base handler first, then branches on the
 * inherited position field, which is compared against HTTP status codes. It calls parseResponse
 * for 200, 201, 400, 404 and 500. parseResponse fills the product on 200 or 201 and otherwise
 * passes the inherited error, while 403 produces no callback.
 */
package com.altario.access.webservice.s2g.handlers;

import android.text.Html;
import android.text.Spanned;

import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.WSConstants;
import com.altario.access.webservice.s2g.callback.CartDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AddUpdateProductResponseParser class extends the MainJSONParser class, and uses the
 * JSON parser to process the HTTP response.
 *
 */
public class AddUpdateProductResponseParser extends MainJSONParser {
	
	private CartDelegate delegate;
	private Product product;
	/**
	 * Must be non-null, since every reporting branch calls equals on it.
	 */
	private String actionName;

	/**
	 * Constructor
	 * @param delegate CartDelegate
	 * @param product Product
	 * @param actionName String
	 */
	public AddUpdateProductResponseParser(CartDelegate delegate, Product product, String actionName) {
		super(delegate);
		this.delegate = delegate;
		this.actionName = actionName;
		this.product = product;
	}
	
	@Override
	public void notifyFailure() {

		// Reports only while the inherited error is null, so a JSON failure with an error already
		// set produces no callback.
		if (error == null) {

			if (actionName.equals(WSConstants.UPDATE_PRODUCT)) {
				
				delegate.onProductUpdated(product, error, position);

			}
			else if (actionName.equals(WSConstants.ADD_PRODUCT)) {

				delegate.onProductAdded(product, error, position);
			}
		}
	}

	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {

		super.parseResponse(response);	
		// 200 and 201 both count as success and are the only statuses whose body is read here; for
		// 400, 404 and 500 the product goes back untouched with the inherited error.
		if ((position == 200) || (position == 201)) {
			
			InputStream responseData = response.getEntity().getContent();
			String responseString = readContent(responseData);
			JSONObject productObjects = new JSONObject(responseString); 
			
			// Brand and Note are also skipped when their value is JSON null; the other keys are
			// read with getString whenever present and stored through the setter shown, for
			// example Sku through setStartDate.
			if (productObjects.has("Brand") && !productObjects.isNull("Brand")) {
				product.setName(productObjects.getString("Brand"));
			}
			
			if (productObjects.has("Sku")) {
				product.setStartDate(productObjects.getString("Sku"));
			}
			
			if (productObjects.has("CurrentPrice")) {
				product.setBrand(productObjects.getString("CurrentPrice"));
			}
			
			if (productObjects.has("Description")) {
				// Description arrives as HTML and is stored as plain text, so "A &amp; B" becomes
				// "A & B".
				Spanned s1  = Html.fromHtml(productObjects.getString("Description"));
				product.setImageUrl(s1.toString());
			}
			
			if (productObjects.has("Id")) {
				product.setUnitPrice(productObjects.getString("Id"));
			}
			
			if (productObjects.has("InStock")) {
				// parseBoolean is true only for "true" in any letter case, so "yes" or "1" marks
				// the product as not selected.
				Boolean inStock = Boolean.parseBoolean(productObjects.getString("InStock"));
				product.setSelected(inStock);
			}
			
			if (productObjects.has("ItemKey")) {
				product.setCode(productObjects.getString("ItemKey"));
			}
			
			if (productObjects.has("ItemType")) {
				product.setDescription(productObjects.getString("ItemType"));
			}
			
			if (productObjects.has("Name")) {
				product.setSize(productObjects.getString("Name"));
			}
			
			if (productObjects.has("Note") && !productObjects.isNull("Note")) {
				product.setUnit(productObjects.getString("Note"));
			}
			
			if (productObjects.has("RegularPrice")) {
				product.setImageName(productObjects.getString("RegularPrice"));
			}
			
			if (productObjects.has("Size")) {
				product.setDisplayName(productObjects.getString("Size"));
			}
			
			if (productObjects.has("CurrentUnitPrice")) {
				product.setPrice(productObjects.getString("CurrentUnitPrice"));
			}
			
			if (productObjects.has("LineTotal")) {
				product.setPackageSize(productObjects.getString("LineTotal"));
			}
						
			if(productObjects.has("ImageLinks")){					
				JSONArray imageLinksArray = productObjects.getJSONArray("ImageLinks");
				// Rel becomes the key and Uri the value, and entries lacking either are skipped. A
				// repeated Rel keeps the last Uri, so
				// [{"Rel":"thumb","Uri":"u1"},{"Rel":"thumb","Uri":"u2"}] gives thumb=u2.
				HashMap <String, String> imageLinksMap = new HashMap <String, String>();
				for (int i=0; i < imageLinksArray.length(); i++) {
					JSONObject jsonObj = imageLinksArray.getJSONObject(i);
					if ((jsonObj.has("Rel")) && (jsonObj.has("Uri"))) {
						imageLinksMap.put(jsonObj.getString("Rel"), jsonObj.getString("Uri"));
					}
				}
				product.setAttributes(imageLinksMap);
			}
																		
			if(productObjects.has("Links")) {					
				JSONArray linksArray = productObjects.getJSONArray("Links");			
				// Same Rel-to-Uri mapping as ImageLinks, stored through setExtras instead.
				HashMap <String, String> linksMap = new HashMap <String, String>();
				for (int i=0; i < linksArray.length(); i++) {
					JSONObject jsonObj = linksArray.getJSONObject(i);
					if ((jsonObj.has("Rel")) && (jsonObj.has("Uri"))) {
						linksMap.put(jsonObj.getString("Rel"), jsonObj.getString("Uri"));
					}
				}				
				product.setExtras(linksMap);
			}
			
			if(productObjects.has("Sizes")) {
				
				JSONArray sizesArray =productObjects. getJSONArray("Sizes");				
				// A LinkedHashMap keeps the sizes in array order, keyed by Size with ItemKey as
				// the value.
				Map<String, String> sizesMap = new LinkedHashMap<String, String>();
				
				for (int i=0; i < sizesArray.length(); i++) {
					JSONObject jsonObj = sizesArray.getJSONObject(i);
					
					if (jsonObj.has("Size") && (jsonObj.has("ItemKey"))) {
						sizesMap.put(jsonObj.getString("Size"), jsonObj.getString("ItemKey"));
					}
				}	
				
				product.setLabels(sizesMap);
			}
									
			if(actionName.equals(WSConstants.UPDATE_PRODUCT)){
				
				delegate.onProductUpdated(product, null, position);
			}
			else if(actionName.equals(WSConstants.ADD_PRODUCT)){
				
				delegate.onProductAdded(product, null, position);
			}								
		}
		else if(position == 403) {
			
			// 403 returns without any callback, both here and in handleResponse.
			return;
		}
		else {
			
			// Reached for 400, 404 and 500 when called from handleResponse.
			if(actionName.equals(WSConstants.UPDATE_PRODUCT)){
				
				delegate.onProductUpdated(product, error, position);
			}
			else if(actionName.equals(WSConstants.ADD_PRODUCT)){
				
				delegate.onProductAdded(product, error, position);
			}
		}
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
		
		if ((position == 200) || (position == 201)) {
			
			try {
				
				parseResponse(response);
			}
			catch (JSONException e) {
				
				notifyFailure();
				e.printStackTrace();
			}
		}
		else if ((position == 400) || (position == 404) || (position == 500)) {
			
			try {
				
				parseResponse(response);
			}
			catch (JSONException e) {
				
				notifyFailure();
				e.printStackTrace();
			}
		}
		else if(position == 403) {
			
			return;
		}
		else {
			
			// Any status outside the listed ones, such as 302, reports the unchanged product with
			// the inherited error without parsing.
			if(actionName.equals(WSConstants.UPDATE_PRODUCT)){
				
				delegate.onProductUpdated(product, error, position);
			}
			else if(actionName.equals(WSConstants.ADD_PRODUCT)){
				
				delegate.onProductAdded(product, error, position);
			}
		}
	}
}
