/*
 * Builds one Product from a product-details body and reports it through
 * ProductDelegate.onProductLoaded. handleResponse routes 200 and 400/404/500 through
 * parseResponse, which parses only on 200 and otherwise reports a null product with the inherited
 * error. 403 is left unreported, and other statuses get a null product with a null error. Nested
 * arrays become maps or lists on the Product: sizes, image links, links and labels. A
 * JSONException anywhere in parsing yields onFailure, while other exceptions propagate.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.ProductLabel;
import com.altario.access.webservice.s2g.callback.ProductDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class ProductDetailsParser extends MainJSONParser {
	
	private ProductDelegate delegate;
	
	public ProductDetailsParser(ProductDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
	}
	
	
	@Override
	public void onFailure() {
		delegate.onProductLoaded((Product)null,(ErrorMessage)null,statusCode);
	}


	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) {
		super.parseResponse(response);
		
		if(statusCode == HttpStatus.SC_OK) {
	
			try{
				String body = readContent(response.getEntity().getContent());
				JSONObject rootobj = new JSONObject(body);
				Product product = new Product();
				
				if(rootobj.has("Id")) product.setUnitPrice(rootobj.getString("Id"));
				if(rootobj.has("Sku")) product.setStartDate(rootobj.getString("Sku"));
				if(rootobj.has("Brand") && !rootobj.isNull("Brand")) product.setName(rootobj.getString("Brand"));
				if(rootobj.has("Name")) product.setSize(rootobj.getString("Name"));
				if(rootobj.has("Size")) product.setDisplayName(rootobj.getString("Size"));
				
				// Maps each Size text to its ItemKey in array order through a LinkedHashMap.
				// Entries lacking either key are skipped. A repeated Size keeps the last ItemKey
				// but its first position.
				if(rootobj.has("Sizes") && !rootobj.isNull("Sizes")) {
					JSONArray sizes = rootobj.getJSONArray("Sizes");
					Map<String, String> sizeMap = new LinkedHashMap<String, String>();
					
					for(int i=0; i<sizes.length(); i++){
						JSONObject sizeObj = sizes.getJSONObject(i);
						if(sizeObj.has("Size") && sizeObj.has("ItemKey")) {
							sizeMap.put(sizeObj.getString("Size"), sizeObj.getString("ItemKey"));
						}

					}
					product.setLabels(sizeMap);
				}
				
				// A present but null Category becomes "Other". An absent key leaves the category
				// unset.
				if(rootobj.has("Category")) {
					if(rootobj.isNull("Category"))  {
						product.setCategory("Other");
					} else {
						product.setCategory(rootobj.getString("Category"));
					}
				}
				
				if(rootobj.has("CurrentPrice")) product.setBrand(rootobj.getString("CurrentPrice"));
				if(rootobj.has("RegularPrice")) product.setImageName(rootobj.getString("RegularPrice"));
				if(rootobj.has("CurrentUnitPrice")) product.setPrice(rootobj.getString("CurrentUnitPrice"));
				if(rootobj.has("Description")) product.setImageUrl(rootobj.getString("Description"));
				// Boolean.parseBoolean gives true only for the text true in any letter case. Any
				// other text, such as "yes", gives false.
				if(rootobj.has("InStock")) product.setSelected(Boolean.parseBoolean(rootobj.getString("InStock")));
				if(rootobj.has("ItemKey")) product.setCode(rootobj.getString("ItemKey"));
				if(rootobj.has("ItemType")) product.setDescription(rootobj.getString("ItemType"));
								
				// checkedOff records whether a non-null Sale object was present. A missing or null
				// Sale gives false.
				if(rootobj.has("Sale") && !rootobj.isNull("Sale")){
					JSONObject sale = rootobj.getJSONObject("Sale");
					if(sale.has("DateText")) product.setThumbnailUrl(sale.getString("DateText"));
					if(sale.has("Description1")) product.setRegularPrice(sale.getString("Description1"));
					if(sale.has("Description2")) product.setSalePriceText(sale.getString("Description2"));
					if(sale.has("LimitText")) product.setPriceLabel(sale.getString("LimitText"));
					if(sale.has("Types") && !sale.isNull("Types")){
						JSONArray types = sale.getJSONArray("Types");
						// Only the first sale type is kept. An empty array leaves the unit label
						// unset.
						if(types.length() > 0) {
							product.setUnitLabel(types.getString(0));
						}
					}
					product.setCheckedOff(true);
				} else {
					product.setCheckedOff(false);
				}
				
				if(rootobj.has("ManufacturerInformation") && !rootobj.isNull("ManufacturerInformation")){
					JSONObject manufacturer = rootobj.getJSONObject("ManufacturerInformation");
					// These reads do not check has first, so manufacturer info lacking Name,
					// Address or Phone throws JSONException, and the delegate gets onFailure
					// instead of a product.
					product.setPromoText(manufacturer.getString("Name"));
					product.setValidityText(manufacturer.getString("Address"));
					product.setDisclaimer(manufacturer.getString("Phone"));
				}
				
				if(rootobj.has("Labels") && !rootobj.isNull("Labels")){
					JSONArray labelsArray = rootobj.getJSONArray("Labels");
					List<ProductLabel> productLabels = new ArrayList<ProductLabel>();
					for(int i=0; i< labelsArray.length(); i++){
						ProductLabel label = new ProductLabel();
						JSONObject labelsObj = labelsArray.getJSONObject(i);
						// isNull is also true for a missing key, so a label with no Title or
						// Description is still added with that field unset.
						if(!labelsObj.isNull("Title")) label.setKey(labelsObj.getString("Title"));
						if(!labelsObj.isNull("Description")) label.setValue(labelsObj.getString("Description"));
						
						productLabels.add(label);
					}
					product.setTags(productLabels);
				}
				
				if(rootobj.has("ImageLinks") && !rootobj.isNull("ImageLinks")) {
					JSONArray imglinks = rootobj.getJSONArray("ImageLinks");
					HashMap imageLinks = new HashMap<String,String>();
					for(int i=0; i<imglinks.length(); i++){
						JSONObject imgobj = imglinks.getJSONObject(i);
						// Unlike Sizes, each image-link entry must have both Rel and Uri, or the
						// JSONException fails the whole product. A repeated Rel keeps the last
						// Uri.
						imageLinks.put(imgobj.getString("Rel"),imgobj.getString("Uri"));
					}
					product.setAttributes(imageLinks);
				}
				
				if(rootobj.has("Links") && !rootobj.isNull("Links")){
					JSONArray links = rootobj.getJSONArray("Links");
					HashMap plinks = new HashMap<String,String>();
					for (int y=0;y<links.length();y++){
						JSONObject lobj = links.getJSONObject(y);
						// Same rule as image links: a missing Rel or Uri fails the parse, and a
						// repeated Rel keeps the last Uri.
						plinks.put(lobj.getString("Rel"), lobj.getString("Uri"));
						
					}
				
					product.setExtras(plinks);
				}

				// An absent InStock defaults to true. Example: no key gives true, and "false"
				// gives false.
				if(!rootobj.has("InStock")) product.setSelected(true);
				
				delegate.onProductLoaded(product,null,statusCode);
			
			} catch(Throwable t) {
				throw ProductDetailsParser.<RuntimeException>sneakyThrow(t);
			}
		
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
		
		} else {
		
			// Reached for 400/404/500 from handleResponse and passes the inherited error to the
			// delegate.
			delegate.onProductLoaded((Product)null,error,statusCode);
		
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
			
		if(statusCode == HttpStatus.SC_OK) {
			try{
				parseResponse(response);
			} catch(Exception e){
				// parseResponse passes JSON errors on unchecked
				if(!(e instanceof JSONException)) throw ProductDetailsParser.<RuntimeException>sneakyThrow(e);
				onFailure();
				e.printStackTrace();
			}
		} else if(statusCode==HttpStatus.SC_BAD_REQUEST || statusCode== HttpStatus.SC_NOT_FOUND || statusCode==HttpStatus.SC_INTERNAL_SERVER_ERROR){
				
				try{
					parseResponse(response);
				} catch(Exception e){
					// parseResponse passes JSON errors on unchecked
					if(!(e instanceof JSONException)) throw ProductDetailsParser.<RuntimeException>sneakyThrow(e);
					onFailure();
					e.printStackTrace();
				}
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
			
		} else {
			delegate.onProductLoaded((Product)null,(ErrorMessage)null,statusCode);
		}
	}

	// rethrows any exception, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
