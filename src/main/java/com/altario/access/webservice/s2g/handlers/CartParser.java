/*
 * Turns a cart JSON response into a ShoppingCart whose products are grouped by category, and
 * reports the result to a CartDelegate through onCartLoaded. handleResponse switches on position,
 * which is compared against HTTP status codes: 200 and 400/404/500 go through parseResponse, 403
 * is dropped silently, and any other code reports a null cart. parseResponse reads the body only
 * on 200 and hands it to parseCart, and a JSONException from either path ends in onFailure. The
 * productGroups map and summary object live on the parser, so a second parseCart call on the same
 * instance adds to the groups left by the first.
 */
package com.altario.access.webservice.s2g.handlers;

import android.text.Html;

import com.altario.CircularData.s2g.data.CartSummary;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.ShoppingCart;
import com.altario.access.webservice.s2g.callback.CartDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 
 * This parser class extends the main JSON parse class to overwrite the different
 * functions that are called on the different responses.
 *
 */
public class CartParser extends MainJSONParser {

	private CartDelegate delegate;
	/**
	 * Maps a category name to a List of Product; parseCart fills it and never clears it, so items
	 * from every response parsed by this instance build up here.
	 */
	private HashMap productGroups;
	/**
	 * One summary object, given TotalPrice and TotalQuantity and attached to each parsed cart;
	 * every call reuses it.
	 */
	private CartSummary summary;
	private ShoppingCart cart;
	/**
	 * Passed unchanged to every delegate callback.
	 */
	private Boolean refresh;
	
	public CartParser(CartDelegate delegate, Boolean refresh) {
		super(delegate);
		this.delegate = delegate;
		productGroups = new HashMap();
		summary = new CartSummary();
		this.refresh = refresh;
	}
	
	/**
	 * Builds a new cart on each call, but the line items and summary it sets come from the
	 * parser's shared fields. When Items is missing or JSON null the cart comes back with nothing
	 * set, and Links, TotalPrice and TotalQuantity are not read even if present.
	 */
	public ShoppingCart parseCart(JSONObject jsonObject) throws JSONException {
		ShoppingCart cart = new ShoppingCart();
		if (jsonObject.has("Items") && !jsonObject.isNull("Items")) {
			JSONArray items = jsonObject.getJSONArray("Items");

			// The raw Items array is kept as JSON text next to the parsed products.
			cart.setItemsJson(items.toString());
			
			// JSON keys are copied to Product setters exactly as paired below, not by matching
			// names: Brand goes to setName, CurrentPrice to setBrand, and so on. An absent key
			// leaves that setter uncalled.
			for (int i = 0; i < items.length(); i++) {
				Product product = new Product();
				JSONObject item = items.getJSONObject(i);

				if (item.has("Aisle")) {
					product.setAisle(item.getString("Aisle"));
				}
				
				if (item.has("Brand") && !item.isNull("Brand")) {
					product.setName(item.getString("Brand"));
				}

				// A JSON null Sku is stored as an empty string rather than skipped.
				if (item.has("Sku")) 
					product.setStartDate(item.isNull("Sku") ? "" : item.getString("Sku"));

				// A JSON null Category becomes "Other", so all such items share one group; an
				// absent Category leaves the Product's default value as its group key.
				if (item.has("Category")) 
					product.setCategory(item.isNull("Category") ? "Other" : item.getString("Category"));

				if (item.has("CurrentPrice")) {
					product.setBrand(item.getString("CurrentPrice"));
				}

				// Description arrives as HTML; Html.fromHtml drops markup and decodes entities, so
				// "A &amp; B" becomes "A & B". JSON null becomes an empty string.
				if (item.has("Description"))
					product.setImageUrl(item.isNull("Description") ? "" : Html.fromHtml(item.getString("Description")).toString());
				
				if (item.has("Id")) {
					product.setUnitPrice(item.getString("Id"));
				}
				
				// Boolean.parseBoolean gives true only for the text "true", ignoring case; any
				// other text, such as "yes" or "1", gives false.
				if (item.has("InStock")) {
					product.setSelected(Boolean.parseBoolean(item.getString("InStock")));
				}

				if (item.has("ItemKey")) {
					product.setCode(item.getString("ItemKey"));
				}

				if (item.has("ItemType")) {
					product.setDescription(item.getString("ItemType"));
				}

				if (item.has("Name")) {
					product.setSize(item.getString("Name"));
				}

				if (item.has("Note") && !item.isNull("Note")) {
					product.setUnit(item.getString("Note"));
				}
				
				// Quantity is read as text and parsed; a non-integer such as "1.5" is rethrown as a
				// JSONException so handleResponse reports the failure.
				if (item.has("Quantity")) {
					String quantity = item.getString("Quantity");
					try {
						product.setQuantity(Integer.parseInt(quantity));
					} catch (NumberFormatException e) {
						throw new JSONException("Quantity is not an integer: " + quantity);
					}
					// Position copies the parsed quantity, so Quantity "3" sets both to 3.
					product.setPosition(product.getQuantity());
				}

				if (item.has("RegularPrice")) {
					product.setImageName(item.getString("RegularPrice"));
				}

				if (item.has("Size")) {
					product.setDisplayName(item.getString("Size"));
				}

				if (item.has("CurrentUnitPrice")) {
					product.setPrice(item.getString("CurrentUnitPrice"));
				}

				if (item.has("LineTotal")) {
					product.setPackageSize(item.getString("LineTotal"));
				}
				
				// ImageLinks become a Rel to Uri map. Entries missing either key are skipped, and
				// a repeated Rel keeps the last Uri.
				if (item.has("ImageLinks") && !item.isNull("ImageLinks")) {
					JSONArray imageLinks = item.getJSONArray("ImageLinks");
					HashMap images = new HashMap();
					for (int j = 0; j < imageLinks.length(); j++) {
						JSONObject link = imageLinks.getJSONObject(j);
						if (link.has("Rel") && link.has("Uri")) {
							images.put(link.getString("Rel"), link.getString("Uri"));
						}
					}
					product.setAttributes(images);
				}
				
				if (item.has("Links") && !item.isNull("Links")) {
					JSONArray links = item.getJSONArray("Links");
					HashMap linksHashMap = new HashMap();
					for (int j = 0; j < links.length(); j++) {
						JSONObject link = links.getJSONObject(j);
						if (link.has("Rel") && link.has("Uri")) {
							linksHashMap.put(link.getString("Rel"), link.getString("Uri"));
						}
					}
					product.setExtras(linksHashMap);
				}
				
				// A LinkedHashMap keeps the Sizes in array order, each Size label mapped to its
				// ItemKey.
				if (item.has("Sizes") && !item.isNull("Sizes")) {
					JSONArray sizes = item.getJSONArray("Sizes");
					LinkedHashMap sizesHashMap = new LinkedHashMap();
					for (int j = 0; j < sizes.length(); j++) {
						JSONObject size = sizes.getJSONObject(j);
						if (size.has("Size") && size.has("ItemKey")) {
							sizesHashMap.put(size.getString("Size"), size.getString("ItemKey"));
						}
					}
					product.setLabels(sizesHashMap);
				}
				
				// Any non-null Sale object marks the product as checked off, even one that has
				// none of the fields read below.
				if (item.has("Sale") && !item.isNull("Sale")) {
					JSONObject sale = item.getJSONObject("Sale");
					
					if (sale.has("DateText")) {
						product.setThumbnailUrl(sale.getString("DateText"));
					}
					
					if (sale.has("Description1")) {
						product.setRegularPrice(sale.getString("Description1"));
					}
					
					if (sale.has("Description2")) {
						product.setSalePriceText(sale.getString("Description2"));
					}
					
					if (sale.has("LimitText")) {
						product.setPriceLabel(sale.getString("LimitText"));
					}
					
					if (sale.has("Types") && !sale.isNull("Types")) {
						JSONArray types = sale.getJSONArray("Types");
						// Only the first entry of Types is kept; an empty array leaves the unit
						// label unset.
						if (types.length() > 0) {
							product.setUnitLabel(types.getString(0));
						}
					}
					
					product.setCheckedOff(true);
				} else {
					product.setCheckedOff(false);
				}
				
				// Each product is appended to the list for its category, and the list is created
				// the first time that category appears; order within a group follows the Items
				// array.
				if (productGroups.containsKey(product.getCategory())) {
					((List) productGroups.get(product.getCategory())).add(product);
				} else {
					List products = new ArrayList();
					products.add(product);
					productGroups.put(product.getCategory(), products);
				}
			}
			
			// The cart receives the shared productGroups map.
			cart.setLineItems(productGroups);
		
			// Cart-level Links follow the same Rel to Uri rule as the item links, with the last
			// duplicate Rel winning.
			if (jsonObject.has("Links") && !jsonObject.isNull("Links")) {
				JSONArray links = jsonObject.getJSONArray("Links");
				HashMap linksHashMap = new HashMap();
				for (int i = 0; i < links.length(); i++) {
					JSONObject link = links.getJSONObject(i);
					if (link.has("Rel") && link.has("Uri")) {
						linksHashMap.put(link.getString("Rel"), link.getString("Uri"));
					}
				}
				cart.setItems(linksHashMap);
			}
			
			if (jsonObject.has("TotalPrice")) {
				summary.setTotalPrice(jsonObject.getString("TotalPrice"));
			}

			if (jsonObject.has("TotalQuantity")) {
				summary.setTotalQuantity(jsonObject.getString("TotalQuantity"));
			}
			
			cart.setSummary(summary);
		}
		
		return cart;
	}
	
	@Override
	public void onFailure() {
		// Runs when parsing throws JSONException; it reports no cart and no error, only the status
		// and the refresh flag.
		delegate.onCartLoaded((ShoppingCart) null, (ErrorMessage) null, position, refresh);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException {
		// An IOException from reading the body is rethrown unchecked through sneakyThrow, so
		// handleResponse's JSONException handler does not catch it.
		try {
			super.parseResponse(response);
			// On 200 the delegate receives the parsed cart; when Items is absent or null it
			// receives an empty cart.
			if (position == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(readContent(response.getEntity().getContent()));
				delegate.onCartLoaded(parseCart(jsonObject), null, position, refresh);
			} else if (position != HttpStatus.SC_FORBIDDEN) {
				// Error statuses other than 403 report the cart field together with the error
				// value instead of a parsed body.
				delegate.onCartLoaded(cart, error, position, refresh);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		// 400, 404 and 500 take the same path as 200; parseResponse then sends them down its error
		// branch.
		switch (position) {
		case HttpStatus.SC_OK:
			try {
				parseResponse(response);
			} catch (JSONException e) {
				// Malformed JSON or a non-integer Quantity ends here and is reported through
				// onFailure.
				onFailure();
				e.printStackTrace();
			}
			break;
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
			// Statuses with no case, such as 201 or 401, report a null cart and a null error.
			this.delegate.onCartLoaded((ShoppingCart) null, (ErrorMessage) null, position, refresh);
			break;
		}
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked after erasure, so a checked exception is thrown without a
		// throws clause; the RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}

}
