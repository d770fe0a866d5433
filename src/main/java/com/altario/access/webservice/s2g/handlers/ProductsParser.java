/*
 * Reads a product search response into products, facets and sort links, and hands all three to a
 * ProductDelegate with the total item count. handleResponse selects a branch by the status in
 * position: 200 and 400/404/500 are parsed, 403 reaches no callback, and other statuses are
 * reported with every payload null. For a 200, the body is read once into a JSONObject and its
 * Facets, SortLinks and Items arrays are walked in order; a missing or null array adds nothing.
 * Any JSONException while mapping a single row stops the whole response, and the failure reaches
 * the delegate through onFailure.
 */
package com.altario.access.webservice.s2g.handlers;

import android.text.Html;

import com.altario.CircularData.s2g.data.Facet;
import com.altario.CircularData.s2g.data.FacetOption;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.SortLink;
import com.altario.access.webservice.s2g.callback.ProductDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsParser extends MainJSONParser{

	private ProductDelegate delegate;
	/**
	 * These three lists are created once per parser and only ever appended to. Every response
	 * parsed on the same instance therefore adds to whatever earlier responses left in them.
	 */
	private ArrayList products;
	private ArrayList facets;
	private ArrayList sortLinks;

	public ProductsParser(ProductDelegate delegate) {
		super(delegate);		
		this.delegate = delegate;
		facets = new ArrayList();
		sortLinks = new ArrayList();
		products = new ArrayList();
	}

	@Override
	public void onFailure() {
		// On failure the delegate gets only the status, with all five payload arguments null.
		delegate.onProductGroups(null, null, null, null, null, position);	
	}

	// IO and JSON errors propagate to handleResponse
	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) throws JSONException {	
		super.parseResponse(response);
		
		if (position == 200) {
											
						
			JSONObject obj = null;

			obj = new JSONObject(readContent(response.getEntity().getContent()));
			
			if (obj.has("Facets") && 
				!obj.isNull("Facets")) {
				
				JSONArray facetsJSON = obj.getJSONArray("Facets");
				
				// Facets keep server order. A facet without Name is still added with its name
				// unset, and a facet whose Options is missing or null gets no values.
				for(int f = 0; f < facetsJSON.length(); f++) {
					
					Facet facet = new Facet();
					
					JSONObject facetJSON = facetsJSON.getJSONObject(f);
					
					if (facetJSON.has("Name")) {
						String facetJSONValue = facetJSON.getString("Name");
						facet.setName(facetJSONValue);
					}
					
					if (facetJSON.has("Options") &&
						!facetJSON.isNull("Options")) {
						
						JSONArray optionsJSON = facetJSON.getJSONArray("Options");
						ArrayList options = new ArrayList();
						
						for (int o = 0; o < optionsJSON.length(); o++) {
							
							JSONObject optionJSON = optionsJSON.getJSONObject(o);
							
							// Name and FilterQueryPart are both read with getString. An option
							// lacking either one throws JSONException and fails the whole response
							// instead of skipping that option.
							FacetOption opt = new FacetOption(
								optionJSON.getString("Name"),
								optionJSON.getString("FilterQueryPart")
							);
							options.add(opt);
						}
						
						
						facet.setValues(options);
					}
					
					facets.add(facet);
					
				}
				
			}
			
			if (obj.has("SortLinks") &&
				!obj.isNull("SortLinks")) {
				
				JSONArray sortJSON = obj.getJSONArray("SortLinks");
				
				// A sort link missing Name or SortQueryPart is still added, with that field left
				// unset.
				for(int s = 0; s < sortJSON.length(); s++) {
					
					JSONObject sortLinkJSON = sortJSON.getJSONObject(s);
					SortLink sortLink = new SortLink();
					
					if (sortLinkJSON.has("Name")) {
						String sortLinkJSONValue = sortLinkJSON.getString("Name");
						sortLink.setName(sortLinkJSONValue);
					}
					
					if(sortLinkJSON.has("SortQueryPart")) {
						String sortLinkJSONValue = sortLinkJSON.getString("SortQueryPart");
						sortLink.setSortQueryPart(sortLinkJSONValue);
					}
					
					sortLinks.add(sortLink);
				}
			}
			
			if (obj.has("Items") &&
				!obj.isNull("Items")) {
				
				JSONArray itemsArray = obj.getJSONArray("Items");
				
				for (int p = 0; p < itemsArray.length(); p++) {
				
					// Each Items row becomes one Product, filled field by field from the keys that
					// are present. Absent keys leave the Product's defaults.
					Product product = new Product();
					
					JSONObject productRow = itemsArray.getJSONObject(p);
					
					if (productRow.has("Aisle")) {
						String aisle = productRow.getString("Aisle");
						product.setAisle(aisle);
					}
					
					if (productRow.has("Brand") &&
						!productRow.isNull("Brand")) {
						String brand = productRow.getString("Brand");
						// Html.fromHtml decodes entities and drops tags, so "A&amp;B" becomes
						// "A&B". Description and Name get the same treatment.
						brand = Html.fromHtml(brand).toString();
						product.setName(brand);
					}
					
					if (productRow.has("Sku")) {
						String sku = productRow.getString("Sku");
						product.setStartDate(sku);
					}
					
					// A Category that is present but JSON null becomes "Other". An absent Category
					// leaves the product's category untouched.
					if (productRow.has("Category")) {
						if (!productRow.isNull("Category")) {
							String category = productRow.getString("Category");
							product.setCategory(category);
						} else {
							product.setCategory("Other");
						}
						
					}
					
					if (productRow.has("CurrentPrice")) {
						String currentPrice = productRow.getString("CurrentPrice");
						product.setBrand(currentPrice);
					}						
					
					if (productRow.has("Description")) {
						String description = productRow.getString("Description");
						description = Html.fromHtml(description).toString();
						product.setImageUrl(description);
					}
					
					if (productRow.has("Id")) {
						String id = productRow.getString("Id");
						product.setUnitPrice(id);
					}
					
					if (productRow.has("InStock")) {
						String inStock = productRow.getString("InStock");
						// Boolean.parseBoolean returns true only for "true" in any letter case, so
						// values such as "yes" or "1" map to false.
						boolean available = Boolean.parseBoolean(inStock);
						product.setSelected(available);
					}
					
					if (productRow.has("ItemKey")) {
						String itemKey = productRow.getString("ItemKey");
						product.setCode(itemKey);
					}
					
					if (productRow.has("ItemType")) {
						String itemType = productRow.getString("ItemType");
						product.setDescription(itemType);
					}
					
					if (productRow.has("Name")) {
						String name = productRow.getString("Name");
						name = Html.fromHtml(name).toString();
						product.setSize(name);
					}
					
					if (productRow.has("Note") &&
						!productRow.isNull("Note")) {
						String note = productRow.getString("Note");
						product.setUnit(note);
					}
					
					if (productRow.has("Quantity")) {
						String quantity = productRow.getString("Quantity");
						// Integer.parseInt throws NumberFormatException on text such as "1.5".
						// It is rethrown as a JSONException so handleResponse reports the failure.
						try {
							product.setQuantity(Integer.parseInt(quantity));
						} catch (NumberFormatException e) {
							throw new JSONException("Quantity is not an integer: " + quantity);
						}
					}
					
					if (productRow.has("RegularPrice")) {
						String regularPrice = productRow.getString("RegularPrice");
						product.setImageName(regularPrice);
					}
					
					if (productRow.has("Size")) {
						String size = productRow.getString("Size");
						product.setDisplayName(size);
					}
					
					if (productRow.has("CurrentUnitPrice")) {
						String currentUnitPrice = productRow.getString("CurrentUnitPrice");
						product.setPrice(currentUnitPrice);
					}
					
					if (productRow.has("LineTotal")) {
						String lineTotal = productRow.getString("LineTotal");
						product.setPackageSize(lineTotal);
					}
					
					if (productRow.has("ImageLinks") &&
						!productRow.isNull("ImageLinks")) {
						
						JSONArray imageLinks = productRow.getJSONArray("ImageLinks");
						HashMap images = new HashMap();
						
						// Only rows having both Rel and Uri are kept. A repeated Rel overwrites
						// the earlier Uri, so with two "thumb" rows the second one wins.
						for (int i = 0; i < imageLinks.length(); i++) {
							JSONObject imageRow = imageLinks.getJSONObject(i);
							
							if (imageRow.has("Rel") && imageRow.has("Uri")) {
								String rel = imageRow.getString("Rel");
								String uri = imageRow.getString("Uri");
								images.put(rel, uri);
							}								
						}
						
						product.setAttributes(images);
						
					}
					
					// Links follow the same Rel/Uri rules as ImageLinks: incomplete rows are
					// skipped and the last Uri for a repeated Rel is kept.
					if (productRow.has("Links") && !productRow.isNull("Links")) {
						JSONArray linksJArray =  productRow.getJSONArray("Links");
						HashMap links = new HashMap();
						
						for (int k = 0; k < linksJArray.length(); k++) {
							
							JSONObject linkRow = linksJArray.getJSONObject(k);
							
							if (linkRow.has("Rel") && linkRow.has("Uri")) {
								String rel = linkRow.getString("Rel");
								String uri = linkRow.getString("Uri");
								links.put(rel, uri);
							}
						}
						product.setExtras(links);
					}
					
					
					if (productRow.has("Sizes") && !productRow.isNull("Sizes")) {
						
						JSONArray sizesJSON = productRow.getJSONArray("Sizes");
						
						// LinkedHashMap keeps sizes in the order the server sent them. A repeated
						// Size keeps its first position but takes the last ItemKey.
						Map sizes = new LinkedHashMap();
						
						for(int l = 0; l < sizesJSON.length(); l++) {
							
							JSONObject sizeRow = sizesJSON.getJSONObject(l);
							
							if(sizeRow.has("Size") && sizeRow.has("ItemKey")) {
								String size = sizeRow.getString("Size");
								String itemKey = sizeRow.getString("ItemKey");
								sizes.put(size, itemKey);
							}
						}
						product.setLabels(sizes);
					}
					
					// A non-null Sale object marks the product with setCheckedOff(true) even when
					// none of its fields are present. A missing or null Sale sets it to false.
					if (productRow.has("Sale") && !productRow.isNull("Sale")) {
						
						JSONObject saleJSON = productRow.getJSONObject("Sale");
						
						if (saleJSON.has("DateText")) {
							String dateText = saleJSON.getString("DateText");
							product.setThumbnailUrl(dateText);
						}
						
						if (saleJSON.has("Description1")) {
							String description1 = saleJSON.getString("Description1");
							product.setRegularPrice(description1);
						}
						
						if (saleJSON.has("Description2")) {
							String ds2 = saleJSON.getString("Description2");
							product.setSalePriceText(ds2);
						}
						
						if (saleJSON.has("LimitText")) {
							String limitText =  saleJSON.getString("LimitText");
							product.setPriceLabel(limitText);
						}
						
						if (saleJSON.has("Types") &&
							!saleJSON.isNull("Types")) {
							JSONArray typesJSON = saleJSON.getJSONArray("Types");
							
							// Only the first entry of Types is used, and an empty array leaves the
							// unit label unset.
							if (typesJSON.length() > 0) {
								String type = typesJSON.getString(0);
								product.setUnitLabel(type);
							}
							
						}
						
						product.setCheckedOff(true);
						
					} else {
						product.setCheckedOff(false);
					}
					
					products.add(product);
					
				}
			}
			
			// ItemCount is passed on as text. Without that key the delegate receives an empty
			// string, not null.
			String totalResults = "";
			
			if (obj.has("ItemCount")) {
				totalResults = obj.getString("ItemCount");
			}
			
			delegate.onProductGroups(products, facets, sortLinks, totalResults, null, position);						
			
		} else if (position == 403) {
			
		} else {
			// For 400, 404 and 500 only the inherited error is passed on, and the lists and count
			// are null.
			delegate.onProductGroups(null, null, null, null, error, position);
		}
	}

	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		
		if (position == 200) {
			try {
				parseResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
				onFailure();
			}
			
		} else if (position == 400 || position == 404 || position == 500) {
			try {
				parseResponse(response);
			} catch (JSONException e) {	
				onFailure();
				e.printStackTrace();
			}
			
		} else if (position == 403) {

		} else {
			delegate.onProductGroups(null, null, null, null, null, position);
		}
		
	}

}
