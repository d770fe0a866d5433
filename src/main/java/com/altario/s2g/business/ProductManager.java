package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.SortLink;
import com.altario.access.webservice.s2g.apis.WSManagerProductApi;
import com.altario.access.webservice.s2g.callback.ProductDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton holding product lists, sort state and caches, and receiving product web-service
 * callbacks. Each request is queued in ServicesApiEntryManager. Every outcome except 401 polls it
 * off the queue, while 401 leaves it for replay after a new token.
 */
public class ProductManager implements ProductDelegate {

	private List products;
	private List primaryProducts;
	private List secondaryProducts;
	private List queryResults;
	private List productSuggestions;
	private Product currentProduct;
	private Product selectedProduct;
	private String searchQuery;
	private HashMap productsByKey;
	private HashMap savedProductsByKey;
	private HashMap productCache;
	private Context context;
	private int pendingRequests;
	private int pageIndex;
	private boolean useSecondaryList;
	private boolean isListMode;
	private boolean resetPending;
	private SortLink sortLink;
	private SortLink previousSortLink;
	
	private static ProductManager instance;
	
	/**
	 * A private constructor. It can only be instantiated here.
	 */
	private ProductManager() {
		
		super();
		// pendingRequests goes up in fetchQueryResults and down in onProducts.
		resetPending = false;
		pendingRequests = 0;
		context = DataUtils.getContext();
		// These maps are created once and only cleared or refilled afterwards, so references
		// handed out by the getters stay live.
		productsByKey = new HashMap();
		savedProductsByKey = new HashMap();
		productCache = new HashMap();
	}

	/**
	 * Checks whether the instance is created, if not it creates a new instance and returns it.
	 * Static because there is only one manager for all the instances.
	 * @return this class singleton's instance.
	 */
	public static ProductManager getInstance() {
		
		if (instance == null) {
			
			instance = new ProductManager();
		}
		
		return instance;
	}
	
	/**
	 * Merges a list of products with the shopping cart's one.
	 * @param products  list of products to be merged.
	 */
	public List mergeWithCart(List products) {
		
		// Works in place: the list passed in is the list returned, with matching entries swapped
		// for the cart's instances. A null input yields a new empty list. Example: input [A, B]
		// with cart item A2 matching A gives [A2, B], and B gets position 0.
		List cartProducts = products;
		
		if (products != null) {
			
			Iterator i, j;
			List list;
			boolean merged;
			Product sku, cartSku;
			
			for (int k = 0; k < cartProducts.size(); k++) {
				
				merged = false;
				
				// Needs non-null cart product groups; onProductGroups checks this before calling.
				for (i = CartManager.getInstance().getCart().getLineItems().values().iterator(); i.hasNext();) {
					list = (List) i.next();
					
					for (j = list.iterator(); j.hasNext();) {
						
						cartSku = (Product) j.next();
						// Re-read on every step, so after a swap later cart items are compared
						// against the substituted cart product. If several match, the last one
						// wins.
						sku = (Product) cartProducts.get(k);
						
						if (sku.matchesAnyCode(cartSku)) {
							
							cartProducts.set(k, cartSku);
							merged = true;
						}
					}
				}
				
				if (!merged) {
					
					((Product) cartProducts.get(k)).setPosition(0);
				}
			}
			
		} else {
			
			cartProducts = new ArrayList();
		}
		
		return cartProducts;
	}
	
	/**
	 * Set the current page index.
	 * @param newIndex  index to be set.
	 */
	public void setPageIndex(int newIndex) {
		
		pageIndex = newIndex;
	}
	
	@Override
	public void onError(ErrorMessage error, int code) {
		
		ServicesApiEntryManager.getInstance().onError(error, code);
	}

	/**
	 * Set the current product.
	 * @param newCurrentProduct  product to be set.
	 */
	public void setCurrentProduct(Product newCurrentProduct) {
		
		currentProduct = newCurrentProduct;
	}

	@Override
	public void onProduct(Product sku, int code) {
		
		if (code == 200) {
			
			ServicesApiEntryManager.getInstance().pollPendingCall();

			Intent changeview = new Intent(BusinessConstants.ACTION_NUTRITION_LOADED);
			changeview.putExtra("ExtraProductNutritional", sku);
			context.sendBroadcast(changeview);
			
		} else {
			
			Intent errormessage =  new Intent(BusinessConstants.ACTION_NUTRITION_ERROR);
			errormessage.putExtra("Error code", code);
			
			switch (code) {
			
				case 401:
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
					break;
				default:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(errormessage);
			}
		}
	}

	@Override
	public void onProductLoaded(Product newCurrentProduct, ErrorMessage error, int code) {
		
		if (code == 200) {
			
			ServicesApiEntryManager.getInstance().pollPendingCall();
			Iterator iterator = CartManager.getInstance().getProductList().iterator();
			Product prod;
			
			// Prefers the cart's own instance with the same code. If none matches, the loaded
			// product itself becomes current.
			do {
				
				if (iterator.hasNext()) {
					
					prod = (Product) iterator.next();
					
				} else {
					
					prod = (Product) newCurrentProduct;
					break;
				}
			} while (!prod.getCode().equals(newCurrentProduct.getCode()));

			setCurrentProduct(prod);
			
			// isListMode comes from the last fetchProduct call and picks which pair of actions is
			// broadcast.
			if (isListMode) {
				
				context.sendBroadcast(new Intent(BusinessConstants.ACTION_LIST_PRODUCT_LOADED));
				
			} else {
				
				context.sendBroadcast(new Intent(BusinessConstants.ACTION_PRODUCT_LOADED));
			}
			
		} else {
			
			Intent errormessage;
			
			if (isListMode) {
				
				errormessage =  new Intent(BusinessConstants.ACTION_LIST_PRODUCT_ERROR);
				
			} else {
				
				errormessage =  new Intent(BusinessConstants.ACTION_PRODUCT_ERROR);
			}
			
			errormessage.putExtra("Error code", code);
			errormessage.putExtra("Error Message", error);
			
			switch (code) {
			
				case 401:
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
					break;
				default:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					context.sendBroadcast(errormessage);
			}
		}
	}

	/**
	 * Set the current sort link.
	 * @param newSortLink  SortLink to be set.
	 */
	public void setSortLink(SortLink newSortLink) {
		
		sortLink = newSortLink;
	}

	/**
	 * Set the current search query.
	 * @param newSearchQuery  string to be set.
	 */
	public void setSearchQuery(String newSearchQuery) {
		
		searchQuery = newSearchQuery;
	}
	
	@Override
	public void onProducts(List products, ErrorMessage error, int code) {
		
		// Decremented before checking the code, so it drops on every outcome. A 401 replay goes
		// through fetchQueryResults and raises it again.
		pendingRequests--;
		
		if (code == 200) {
			
			ServicesApiEntryManager.getInstance().pollPendingCall();
			// queryResults is never created here. setQueryResults must supply a mutable list
			// before the first result arrives.
			getQueryResults().clear();
			getQueryResults().addAll(products);
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_QUERY_RESULTS_LOADED));
			
		} else {
			
			switch (code) {
			
				case 401:
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
					break;
				default:
					ServicesApiEntryManager.getInstance().pollPendingCall();
					// Failures broadcast the same action as success, with the previous results
					// left untouched.
					context.sendBroadcast(new Intent(BusinessConstants.ACTION_QUERY_RESULTS_LOADED));
			}
			
		}
	}

	@Override
	public void onProductGroups(List products, List groupId, List sortLinks, String totalRecords, ErrorMessage error, int code) {
		
		if (code == 200) {
			
			ServicesApiEntryManager.getInstance().pollPendingCall();
			// The groupId list, not products, becomes what getProducts returns.
			setProducts(groupId);
			
			/* Sorting the list in alphabetical order */
			Collections.sort(sortLinks, new Comparator<SortLink>() {

				@Override
				public int compare(SortLink sortLink1, SortLink sortLink2) {

					return sortLink1.getName().compareToIgnoreCase(sortLink2.getName());
				}
			});
			
			// sortLinks is sorted in place, and that same list is stored.
			setProductSuggestions(sortLinks);
			
			// Results are appended for paging. When resetPending is set the list is cleared first
			// and the flag is consumed by this one load.
			if (!useSecondaryList) {
				
				if (primaryProducts == null) {
					
					primaryProducts = new ArrayList();
				}
				
				// With no cart product groups, merging is skipped because mergeWithCart would
				// iterate a null map.
				if (CartManager.getInstance().getCart().getLineItems() == null) {
					
					primaryProducts.addAll(products);
					
				} else {
					
					if (!resetPending) {
						
						primaryProducts.addAll(mergeWithCart(products));
						
					} else {
						
						primaryProducts.clear();
						primaryProducts.addAll(mergeWithCart(products));
						resetPending = false;
					}	
				}
				
			} else {
				
				if (secondaryProducts == null) {
					
					secondaryProducts = new ArrayList();
				}
				
				if (CartManager.getInstance().getCart().getLineItems() == null) {
					
					secondaryProducts.addAll(products);
					
				} else {
					
					if (!resetPending) {
						
						secondaryProducts.addAll(mergeWithCart(products));
						
					} else {
						
						secondaryProducts.clear();
						secondaryProducts.addAll(mergeWithCart(products));
						resetPending = false;
					}
				}
			}
			
			if (CategoryManager.getInstance().getCategory() != null) {
				
				if (!useSecondaryList) {
					
					// totalRecords must be numeric text. Otherwise parseInt throws
					// NumberFormatException.
					CategoryManager.getInstance().getCategory().setProductCount(Integer.parseInt(totalRecords));
					
				} else {
					
					CategoryManager.getInstance().getCategory().setSecondaryTotalRecords(Integer.parseInt(totalRecords));
				}
			}
			
			// Snapshot of the last successful sort and key map, used to roll back after a failed
			// load.
			previousSortLink = sortLink;
			savedProductsByKey.clear();
			savedProductsByKey.putAll(productsByKey);
			
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_PRODUCTS_LOADED));
			
		} else {
			
			Intent intent = new Intent(BusinessConstants.ACTION_PRODUCTS_ERROR);
			intent.putExtra("Error code", code);
			intent.putExtra("Error Message", error);
			
			switch (code) {
			
				case 401:
					CartManager.getInstance().cancelTimer();
					ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
					break;
				default:
					// Cleared on every non-401 failure. On 401 it stays set so the replayed load
					// still starts from an empty list.
					resetPending = false;
					
					// 204 keeps the current sort and keys. Other failures restore the snapshot
					// taken on the last success.
					if (code == 204) {
						
						ServicesApiEntryManager.getInstance().pollPendingCall();
						context.sendBroadcast(intent);
						
					} else {
						
						ServicesApiEntryManager.getInstance().pollPendingCall();
						sortLink = previousSortLink;
						productsByKey.clear();
						productsByKey.putAll(savedProductsByKey);
						context.sendBroadcast(intent);
					}
			}
		}
	}
	
	/**
	 * Sets this isResetPending boolean value.
	 * @param value  boolean value.
	 */
	public void setResetPending(boolean value) {
		
		resetPending = value;
	}
	
	/**
	 * Loads the products.
	 * @param args  the arguments for the service.
	 */
	public void loadProducts(Object[] args) {
		
		// args layout: [0] product String, [1] Boolean for the secondary list. A null Boolean
		// throws on unboxing.
		useSecondaryList = (Boolean) args[1];
		String product = (String) args[0];
		// args are recorded so a replay calls loadProducts(Object[]) with the same values.
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), args));
		
		WSManagerProductApi.getInstance().fetchProductGroups( this, 
								   product,
								   DataUtils.getAuthorizationToken("authorization.token"),
								   "application/vnd.acmeshop.grocery-list+json");
	}
	
	/**
	 * Resets the current sort link.
	 */
	public void resetSort() {
		
		// savedProductsByKey is kept, so a later failed load can still restore the earlier keys.
		sortLink = null;
		productsByKey.clear();
	}

	/**
	 * Sets the current selected product.
	 * @param newSelectedProduct  product to be set.
	 */
	public void setSelectedProduct(Product newSelectedProduct) {
		
		selectedProduct = newSelectedProduct;
	}

	/**
	 * Sets this product list.
	 * @param newProducts  list that needs to be set.
	 */
	public void setProducts(List newProducts) {
		
		products = newProducts;
	}

	/**
	 * Loads the current product via service.
	 * @param args  the arguments for the service call.
	 */
	public void fetchProduct(Object[] args) {
		
		// args[2] must be a Boolean. It selects list-mode broadcasts in onProductLoaded.
		isListMode = (Boolean) args[2];
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), args));
		
		WSManagerProductApi.getInstance().fetchProduct( this, 
								   args,
								   DataUtils.getAuthorizationToken("authorization.token"));
	}

	/**
	 * Gets the current list of products.
	 * @return List  list of products.
	 */
	public List getProducts() {
		
		return products;
	}

	/**
	 * Sets the list of products suggestions.
	 * @param newProductSuggestions  list of product suggestions to be set.
	 */
	public void setProductSuggestions(List newProductSuggestions) {
		
		productSuggestions = newProductSuggestions;
	}

	/**
	 * Loads the product nutritional info from service.
	 * @param args  the arguments for service call.
	 */
	public void fetchNutrition(Object[] args) {
		
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), args));
		
		WSManagerProductApi.getInstance().fetchNutrition( this, 
								   args,
								   DataUtils.getAuthorizationToken("authorization.token"),
								   "application/vnd.acmeshop.product-nutrition+html");
	}

	/**
	 * Gets current product suggestions.
	 * @return List  product suggestions list.
	 */
	public List getProductSuggestions() {
		
		return productSuggestions;
	}

	/**
	 * Sets current query results list.
	 * @param newQueryResults  the query results list to be set.
	 */
	public void setQueryResults(List newQueryResults) {
		
		queryResults = newQueryResults;
	}

	/**
	 * Loads the product list.
	 * @param args  the arguments for the service call.
	 */
	public void fetchQueryResults(Object[] args) {
		
		pendingRequests++;
		ServicesApiEntryManager.getInstance().enqueueCall(new MethodInfo(getClass().getCanonicalName(), instance, DataUtils.getCallerMethodName(2), args));
		
		WSManagerProductApi.getInstance().fetchProducts( this, 
								   args,
								   DataUtils.getAuthorizationToken("authorization.token"),
								   "application/json");
	}

	/**
	 * Gets the primary products list.
	 * @return List  the primary products list.
	 */
	public List<Product> getPrimaryProducts() {
		
		return primaryProducts;
	}
	
	/**
	 * Clear the primary products list.
	 */
	public void clearPrimaryProducts() {
		
		// Clears in place so lists already obtained from the getter become empty too.
		if (primaryProducts != null) {
			
			if (!primaryProducts.isEmpty()) {
				
				primaryProducts.clear();
			}
		}
	}
	
	/**
	 * Clear the secondary products list.
	 */
	public void clearSecondaryProducts() {
		
		if (secondaryProducts != null) {
			
			if (!secondaryProducts.isEmpty()) {
				
				secondaryProducts.clear();
			}
		}
	}

	
	/**
	 * Gets the current product.
	 * @return Product  the current product.
	 */
	public Product getCurrentProduct() {
		
		return currentProduct;
	}
	
	/**
	 * Gets the current search query.
	 * @return String  the current search query.
	 */
	public String getSearchQuery() {
		
		return searchQuery;
	}

	/**
	 * Gets the products by key list.
	 * @return HashMap  products by key list.
	 */
	@SuppressWarnings("unchecked")
	public HashMap getProductsByKey() {
		
		return productsByKey;
	}

	/**
	 * Gets the current sort link.
	 * @return SortLink  the current sort link.
	 */
	public SortLink getSortLink() {
		
		return sortLink;
	}

	/**
	 * Gets the current selected product.
	 * @return Product  the current product.
	 */
	public Product getSelectedProduct() {
		
		return selectedProduct;
	}

	/**
	 * Gets the current page index.
	 * @return int  index of the selected page.
	 */
	public int getPageIndex() {
		
		return pageIndex;
	}

	/**
	 * Gets list of products cached.
	 * @return HashMap  products cached.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, HashMap> getProductCache() {
		
		return productCache;
	}
	
	/**
	 * Gets list of secondary products.
	 * @return List  secondary products.
	 */
	public List getSecondaryProducts() {
		
		return secondaryProducts;
	}
	
	/**
	 * Clear all the products attributes.
	 */
	public void clearAll() {
		
		// Product cache, query results and current product are left as they are.
		clearSecondaryProducts();
		clearPrimaryProducts();
		resetSort();
	}

	/**
	 * Gets the current query results.
	 * @return List  the query results.
	 */
	public List getQueryResults() {
		
		return queryResults;
	}

	/**
	 * Gets the current pending requests.
	 * @return int  the pending requests.
	 */
	public int getPendingRequests() {
		
		return pendingRequests;
	}
}
