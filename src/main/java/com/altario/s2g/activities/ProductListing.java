/*
 * Shows a paged, filterable, sortable product list for one of several entry points named by the
 * launching intent's ActivityContent extra, and lets the user change cart quantities from each
 * row. Loading is asynchronous: loadProducts hands a URL to ProductManager, and results come back
 * as broadcasts that the receivers built in onSuccess route to onOrdersComplete (products loaded),
 * unregisterSlideReceivers (cart updated) or handleResponse (errors). Request URLs are built from
 * the intent's Url extra, the selected facet options, a sort link, a page size of 10 and, when
 * paging, a skip offset; currentUrl keeps the last one for retries. Product data lives in the
 * ProductManager singleton and cart state in the CartManager singleton, and this screen reads and
 * changes both directly.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Facet;
import com.altario.CircularData.s2g.data.FacetOption;
import com.altario.CircularData.s2g.data.Product;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.gui.adapters.FilterExpandableListAdapter;
import com.altario.s2g.gui.adapters.ProductListArrayAdapter;
import com.altario.s2g.gui.adapters.SizesArrayAdapter;
import com.altario.s2g.gui.adapters.SortListAdapter;
import com.altario.s2g.gui.delegates.ProductListingRowDelegate;
import com.altario.s2g.gui.misc.ProductListViewHolder;
import com.altario.s2g.gui.misc.ResizeButtonAnimation;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ProductListingRowDelegate and passes itself to the product and filter adapters; the
 * delegate methods openProductDetails and onRowAction work on rows by their position in products.
 */
public class ProductListing extends S2GSlideMainActivity implements
		ProductListingRowDelegate {

	/**
	 * Skip value for the next page request. onScroll raises it by 10 before each page load, and
	 * applyFilters and clearFilters reset it to 0. Cancelling the error dialog after a failed page
	 * load takes the 10 back, so the same page is requested again.
	 */
	private int productOffset;

	/**
	 * Products now listed, read from ProductManager: the secondary list in ad-landing mode, the
	 * primary list otherwise. Items are cast to Product by position, so itemPos values from rows
	 * must index this same list.
	 */
	List products;
	/**
	 * True from the moment onScroll requests another page until its result or error arrives. While
	 * it is set, onScroll starts no further page request, and onOrdersComplete only refreshes the
	 * adapter instead of rebuilding the list.
	 */
	private boolean loadingMore;
	/**
	 * Set when ActivityContent is ProductsFromAdLanding. It selects the secondary product list
	 * throughout and is recomputed from the intent in onResume.
	 */
	private boolean adLanding;
	/**
	 * True after applyFilters, false after clearFilters or the first load in onCreate. It decides
	 * whether a failed load shows the filter-update message and whether the refine control is
	 * drawn highlighted.
	 */
	private boolean filterApplied;

	/** True while the receivers registered in onCreate have not yet been seen by onResume. */
	private boolean receiversRegisteredInCreate;

	/**
	 * Row index that showProducts restores with setSelectionFromTop. onScroll stores
	 * firstVisibleItem minus visibleItemCount here before a page load, and filter changes reset it
	 * to 0.
	 */
	private int scrollPosition;
	private int listType;

	/**
	 * Footer row shown under the products while more pages may exist; onScroll removes it once the
	 * row count reaches the category's total.
	 */
	private View loadingFooter;

	/**
	 * Created lazily in onSuccess and then kept, so later registrations reuse the same filter
	 * objects.
	 */
	private IntentFilter cartFilter3;
	private IntentFilter productsFilter;
	private IntentFilter sessionFilter;
	private LinearLayout refineView;
	private LinearLayout refineLayout;
	private Button filterButton;
	private Button sortButton;
	private Button applyButton;
	private Button clearButton;
	private TextView noFiltersLabel;
	private ExpandableListView filterList;
	private ListView sortList;
	private FilterExpandableListAdapter filterAdapter;
	private SortListAdapter sortAdapter;
	ProductListArrayAdapter productAdapter;
	/**
	 * Category that was current when this screen was created. onResume writes it back to
	 * CategoryManager, whose category onScroll and showProducts read for product counts.
	 */
	private Category savedCategory;

	/**
	 * Last URL sent to ProductManager, which the Retry buttons send again. Empty means getListUrl
	 * has not yet built the first-page URL.
	 */
	String currentUrl = "";

	/**
	 * super.onClick runs first. After that, each known view selects one action, and taps on any
	 * other view do nothing here.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == refineLayout) {
			showFilters();
		} else if (v == filterButton) {
			showFilterTab();
		} else if (v == sortButton) {
			showSortTab();
		} else if (v == applyButton) {
			applyFilters();
		} else if (v == clearButton) {
			clearFilters();
		}

	}

	/**
	 * Looks up the views and picks the title and ad visibility from ActivityContent. It then
	 * either shows search results already held by ProductManager, or clears the matching product
	 * list and starts the first load. The launching intent must carry extras with an
	 * ActivityContent value; if it is missing, the equals calls throw NullPointerException.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);

		productList = (ListView) findViewById(R.id.browse_products_list);
		refineLayout = (LinearLayout) findViewById(R.id.title_bar_refine_layout);
		refineLayout.setVisibility(View.VISIBLE);
		refineLayout.setOnClickListener(this);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.browse_products_ad_layout);

		RelativeLayout titleContainer = (RelativeLayout) findViewById(R.id.title_bar_title_container);
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleContainer
				.getLayoutParams();
		// Both side margins are the refine control's width plus refine_margin, which keeps the
		// title centred and clear of the refine control. For a width of 80 and a margin of 10, the
		// title gets 90 on each side.
		titleParams
				.setMargins(
						refineLayout.getLayoutParams().width
								+ getResources().getInteger(
										R.integer.refine_margin),
						0,
						refineLayout.getLayoutParams().width
								+ getResources().getInteger(
										R.integer.refine_margin), 0);
		titleParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		titleContainer.setLayoutParams(titleParams);

		// The footer is added before any adapter is set on the list, which older Android releases
		// require for footer views.
		loadingFooter = inflater.inflate(
				R.layout.s2g_products_loading_footer, productList, false);
		productList.addFooterView(loadingFooter);

		emptyText = (TextView) findViewById(R.id.product_listing_no_content_label);

		TextView titleText = (TextView) findViewById(R.id.title_bar_title_text);

		refineView = (LinearLayout) findViewById(R.id.browse_products_refine_view);
		filterButton = (Button) findViewById(R.id.browse_products_refine_view_filter_btn);
		filterButton.setOnClickListener(this);
		sortButton = (Button) findViewById(R.id.browse_products_refine_view_sort_btn);
		sortButton.setOnClickListener(this);
		clearButton = (Button) findViewById(R.id.browse_products_refine_view_clear_btn);
		clearButton.setOnClickListener(this);
		applyButton = (Button) findViewById(R.id.browse_products_refine_view_apply_btn);
		applyButton.setOnClickListener(this);
		noFiltersLabel = (TextView) findViewById(R.id.browse_products_refine_view_no_filters);
		filterList = (ExpandableListView) findViewById(R.id.browse_products_refine_view_filter_list);
		sortList = (ListView) findViewById(R.id.browse_products_refine_view_sort_list);

		loadAd(0, R.id.browse_products_ad_layout);

		// Each ActivityContent value sets the title and a listType code; ProductsFromAdLanding
		// also hides the ad area and turns on ad-landing mode. A value not listed here leaves the
		// title and listType unchanged.
		if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromCategory")) {

			if (CategoryManager.getInstance().getCategory() != null) {
				titleText.setText(CategoryManager.getInstance().getCategory()
						.getName());
			}
			listType = 11;

		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromCategorySpecials")) {
			if (CategoryManager.getInstance().getCategory() != null) {
				titleText.setText(CategoryManager.getInstance().getCategory()
						.getName());
			}
			listType = 10;

		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsSearch")) {

			titleText
					.setText(getResources()
							.getString(
									R.string.mcSearchController_searchBar_placeholder));
			listType = 11;

		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("MyLists")) {

			titleText.setText((String) getIntent().getExtras().get(
					"MyListName"));
			listType = 9;

		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("PastPurchases")) {
			titleText.setText(getResources().getString(
					R.string.panelView_pastPurchases_text));
			listType = 8;

		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromAdLanding")) {
			titleText.setText(getResources().getString(
					R.string.mcNavigation_adLanding_title));
			adLayout.setVisibility(View.GONE);
			adLanding = true;
		}

		// Search results are already in ProductManager when this screen opens, so they are shown
		// at once, with filter and sort adapters built from the stored facets. No request is made
		// and no receivers are registered here; onResume registers them because the flag stays
		// false.
		if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsSearch")) {
			products = ProductManager.getInstance().getPrimaryProducts();
			if (products != null) {
				setViewVisibility(productList, false);
				filterAdapter = new FilterExpandableListAdapter(this,
						ProductManager.getInstance().getProducts(), this);
				sortAdapter = new SortListAdapter(this,
						R.layout.s2g_refine_child_row, ProductManager
								.getInstance().getProductSuggestions());
				showProducts(products);
			}
		} else {
			// Other entry points clear the list they will fill, register the receivers, show the
			// progress dialog and request the first page. receiversRegisteredInCreate stops the
			// onResume that follows from registering the receivers a second time.
			if (adLanding) {
				ProductManager.getInstance().clearSecondaryProducts();
			} else {
				ProductManager.getInstance().clearPrimaryProducts();
			}
			filterApplied = false;

			onSuccess();
			receiversRegisteredInCreate = true;
			ActivityUtil.showProgressDialog(this);
			loadProducts(getListUrl());
		}
		savedCategory = CategoryManager.getInstance().getCategory();
	}

	/**
	 * Paired with refreshProductHolders, which onResume calls when the screen comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		recycleProductHolders();
	}

	/**
	 * Runs each time the screen comes back. The receivers are registered only when onCreate has
	 * not just done so, and the flag is then cleared so every later resume does register them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		adLanding = getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromAdLanding");
		if (!receiversRegisteredInCreate) {
			onSuccess();
		}
		receiversRegisteredInCreate = false;
		refreshProductHolders();
		updateCartButton();

		// A pending authentication shows the progress dialog once and clears the flag, so the next
		// resume does not show it again.
		if (ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
			ActivityUtil.showProgressDialog(this);
			ServicesApiEntryManager.getInstance().setAuthenticationPending(
					false);
		}

		// Reads the list again and merges cart state into it, so quantities changed on other
		// screens appear in the rows. The adapter exists only after a non-empty list has been
		// shown.
		if (adLanding) {
			products = ProductManager.getInstance().getSecondaryProducts();
		} else {
			products = ProductManager.getInstance().getPrimaryProducts();
		}
		if (products != null) {
			ProductManager.getInstance().mergeWithCart(products);
			if (productAdapter != null) {
				productAdapter.notifyDataSetChanged();
			}
		}
		CategoryManager.getInstance().setCategory(savedCategory);
	}

	/**
	 * Builds the two receivers and three intent filters on first use, then registers them.
	 * productReceiver takes both cart-updated and products-loaded broadcasts and dispatches on the
	 * action; cartReceiver takes products-error broadcasts and passes them to handleResponse.
	 * Every call registers again, so onCreate and onResume use receiversRegisteredInCreate to
	 * avoid registering twice.
	 */
	@Override
	protected void onSuccess() {

		if (productReceiver == null) {
			productReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							BusinessConstants.ACTION_CART_UPDATED)) {
						unregisterSlideReceivers();
					} else if (intent.getAction().equals(
							BusinessConstants.ACTION_PRODUCTS_LOADED)) {
						onOrdersComplete();
					}

				}
			};
		}
		if (cartReceiver == null) {
			cartReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					handleResponse(intent);
				}
			};
		}

		if (cartFilter3 == null) {
			cartFilter3 = new IntentFilter(
					BusinessConstants.ACTION_CART_UPDATED);
		}
		if (productsFilter == null) {
			productsFilter = new IntentFilter(
					BusinessConstants.ACTION_PRODUCTS_LOADED);
		}
		if (sessionFilter == null) {
			sessionFilter = new IntentFilter(
					BusinessConstants.ACTION_PRODUCTS_ERROR);
		}

		registerReceiver(productReceiver, cartFilter3);
		registerReceiver(productReceiver, productsFilter);
		registerReceiver(cartReceiver, sessionFilter);
	}

	/**
	 * Handles a products-error broadcast. An error code of 204 means no content, so the empty view
	 * is shown with a message chosen by ActivityContent. Any other code shows a dialog that cannot
	 * be cancelled. Its message comes from the broadcast, or falls back to a filter-failure or
	 * generic connection text depending on filterApplied, and Retry sends currentUrl again under
	 * the progress dialog.
	 */
	private void handleResponse(Intent intent) {

		// loadingMore is captured before it is cleared, so the Cancel handler, which runs later,
		// still knows whether the failed request was a page load.
		final boolean pageRequest = loadingMore;
		loadingMore = false;

		if (intent.getIntExtra("Error code", -1) == 204) {

			setViewVisibility(productList, true);
			ActivityUtil.dismissDialog(this);

			if (getIntent().getExtras().get("ActivityContent")
					.equals("ProductsFromCategory")
					|| getIntent()
							.getExtras()
							.get("ActivityContent")
							.equals("ProductsFromCategorySpecials")
					|| getIntent().getExtras().get("ActivityContent")
							.equals("MyLists")) {

				emptyText
						.setText(getResources()
								.getString(
										R.string.message_noItemsInCategory));

			} else if (getIntent().getExtras().get("ActivityContent")
					.equals("ProductsSearch")) {

				emptyText
						.setText(getResources()
								.getString(
										R.string.message_noSearchResults));

			} else if (getIntent().getExtras().get("ActivityContent")
					.equals("PastPurchases")) {

				emptyText
						.setText(getResources()
								.getString(
										R.string.message_noPastPurchases));

			} else if (getIntent().getExtras().get("ActivityContent")
					.equals("ProductsFromAdLanding")) {

				emptyText
						.setText(getResources()
								.getString(
										R.string.message_noItemsInCategory));

			}

		} else {

			// Adapters are refreshed only if an earlier load built them.
			if (filterAdapter != null)
				filterAdapter.notifyDataSetChanged();
			if (sortAdapter != null)
				sortAdapter.notifyDataSetChanged();
			ActivityUtil.dismissDialog(this);

			ErrorMessage errorMessage = (ErrorMessage) intent
					.getSerializableExtra("Error Message");
			if (filterApplied) {

				if (errorMessage == null) {
					errorMessage = new ErrorMessage();
					errorMessage
							.setMessage(getString(R.string.message_filterUpdateFailed));
				}

				new AlertDialog.Builder(ProductListing.this)
						.setMessage(errorMessage.getMessage())
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(
										R.string.alert_retry),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										dialog.dismiss();
										ActivityUtil
												.showProgressDialog(ProductListing.this);
										loadProducts(currentUrl);
									}
								})
						.setNegativeButton(
								getResources().getString(
										R.string.alert_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										dialog.dismiss();
										// Takes back the 10 that onScroll added, so the next
										// scroll to the bottom asks for the same page again. For
										// example, a failed skip=20 request leaves productOffset
										// at 10.
										if (pageRequest) {
											productOffset -= 10;
										}
									}
								}).create().show();

			} else {
				if (errorMessage == null) {
					errorMessage = new ErrorMessage();
					errorMessage
							.setMessage(getString(R.string.message_genericConnectionError));
				}

				new AlertDialog.Builder(ProductListing.this)
						.setMessage(errorMessage.getMessage())
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(
										R.string.alert_retry),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										dialog.dismiss();
										ActivityUtil
										.showProgressDialog(ProductListing.this);
										loadProducts(currentUrl);
									}
								})
						.setNegativeButton(
								getResources().getString(
										R.string.alert_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										dialog.dismiss();
										if (pageRequest) {
											productOffset -= 10;
										}
									}
								}).create().show();
			}

		}

	}

	/**
	 * Runs on every cart-updated broadcast. It hides the cart progress spinner, merges cart
	 * quantities into the active product list, redraws the rows and writes the cart total into the
	 * navigation bar. The text size depends on the total's length: up to 9 characters, exactly 10
	 * and exactly 11 each use their own size resource. A longer total keeps the size set before,
	 * and a null summary leaves the text unchanged.
	 */
	final void unregisterSlideReceivers() {

		navBarCartBtnProgress.setVisibility(View.GONE);

		if (adLanding) {

			ProductManager.getInstance().mergeWithCart(
					ProductManager.getInstance().getSecondaryProducts());
		} else {

			ProductManager.getInstance().mergeWithCart(
					ProductManager.getInstance().getPrimaryProducts());
		}
		// invalidateViews redraws the existing rows from the merged data without rebuilding the
		// adapter.
		productList.invalidateViews();
		if (CartManager.getInstance().getCart().getSummary() != null) {

			if (CartManager.getInstance().getCart().getSummary().getTotal()
					.length() <= 9) {

				cartText.setTextSize(getResources()
						.getInteger(
								R.integer.nav_bar_shopping_cart_text_textSize_nine_char));
			} else if (CartManager.getInstance().getCart()
					.getSummary().getTotal().length() == 10) {

				cartText.setTextSize(getResources()
						.getInteger(
								R.integer.nav_bar_shopping_cart_text_textSize_ten_char));
			} else if (CartManager.getInstance().getCart()
					.getSummary().getTotal().length() == 11) {

				cartText.setTextSize(getResources()
						.getInteger(
								R.integer.nav_bar_shopping_cart_text_textSize_eleven_char));
			}

			cartText.setText(CartManager.getInstance().getCart().getSummary()
					.getTotal());
		}
	}

	/**
	 * Called from each onResume. It logs a page view and a browse data event with the retailer's
	 * ChainID setting for MyLists and ProductsFromAdLanding only; other ActivityContent values log
	 * nothing.
	 */
	private void updateCartButton() {
		if (getIntent().getExtras().get("ActivityContent").equals("MyLists")) {
			final String s = "/mcom/MyList/";
			Logger.getInstance().logPageView(s);
			// The double-brace HashMap is an anonymous subclass filled in its instance
			// initializer, so it holds a reference to the enclosing activity.
			Logger.getInstance().logData(new HashMap<String, Object>() {
				{
					put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
					put("KeyLotameScreenName", s);
					put("KeyLotameChainId",
							ConfigurationManager.getInstance()
							.getRetailerSetting("ChainID"));
				}
			});

		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromAdLanding")) {
			final String s2 = "/mcom/advertisementproducts/{Ad Name}";
			Logger.getInstance().logPageView(s2);
			Logger.getInstance().logData(new HashMap<String, Object>() {
				{
					put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
					put("KeyLotameScreenName", s2);
					put("KeyLotameChainId",
							ConfigurationManager.getInstance()
							.getRetailerSetting("ChainID"));
				}
			});
		}
	}

	/**
	 * Opens the refine panel. When the facet adapter has groups, it is attached, and each facet
	 * whose name matches a selected key in getProductsByKey (ignoring case) is expanded. indexOf
	 * gives the group position because the adapter was built from the same getProducts list. With
	 * no groups, the no-filters label replaces the filter list unless the sort list is showing.
	 * The sort adapter is attached in every case.
	 */
	private void showFilters() {

		if (filterAdapter != null) {
			if (filterAdapter.getGroupCount() > 0) {
				filterList.setAdapter(filterAdapter);
				if (ProductManager.getInstance().getProductsByKey() != null) {
					for (String name : (Set<String>) ProductManager.getInstance()
							.getProductsByKey().keySet()) {
						for (Facet facet : (List<Facet>) ProductManager
								.getInstance().getProducts()) {
							if (facet.getName()
									.equalsIgnoreCase(name)) {
								filterList.expandGroup(ProductManager
										.getInstance().getProducts()
										.indexOf(facet));
							}
						}
					}
				}
			} else if (sortList.getVisibility() != View.VISIBLE) {
				filterList.setVisibility(View.GONE);
				noFiltersLabel.setVisibility(View.VISIBLE);
			}
		}
		sortList.setAdapter(sortAdapter);
		refineView.setVisibility(View.VISIBLE);

	}

	/**
	 * Marks the filter tab as selected: its text turns white and it is disabled so it cannot be
	 * tapped again, while the sort tab is re-enabled in the brand colour. Either the facet list or
	 * the no-filters label is shown.
	 */
	private void showFilterTab() {

		filterButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.generic_refine_filter_selector));
		filterButton.setTextColor(Color.WHITE);
		sortButton.setTextColor(getResources().getColor(
				R.color.branded_color_primary));
		sortButton.setEnabled(true);
		filterButton.setEnabled(false);

		sortList.setVisibility(View.GONE);
		if (filterAdapter != null && filterAdapter.getGroupCount() > 0) {

			filterList.setVisibility(View.VISIBLE);
		} else {
			noFiltersLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same steps as showFilterTab with the tabs swapped; this one hides both the facet list and
	 * the no-filters label.
	 */
	private void showSortTab() {

		sortButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.generic_refine_sort_selector));
		sortButton.setEnabled(false);
		filterButton.setEnabled(true);
		sortButton.setTextColor(Color.WHITE);
		filterButton.setTextColor(getResources().getColor(
				R.color.branded_color_primary));
		filterList.setVisibility(View.GONE);
		noFiltersLabel.setVisibility(View.GONE);
		sortList.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a first-page URL from the intent's Url, the selected facet options, the sort link and
	 * take=10, then requests it. Scroll position and offset go back to 0 because the filtered
	 * result starts over. For a base URL with no query, options x and y and sort value s, the
	 * result is base?filter=x, an encoded pipe, y, then &sort=s&take=10.
	 */
	private void applyFilters() {

		refineView.setVisibility(View.GONE);
		scrollPosition = 0;
		productOffset = 0;
		ActivityUtil.showProgressDialog(this);

		StringBuilder urlBuilder = new StringBuilder((String) getIntent()
				.getExtras().get("Url"));

		if (ProductManager.getInstance().getProductsByKey() != null
				&& !ProductManager.getInstance().getProductsByKey().isEmpty()) {

			// If the base URL already has a Filter= parameter, the options extend it after an
			// encoded pipe instead of starting a new parameter. Otherwise filter= begins with & or
			// ?, depending on whether a query string already exists.
			if (urlBuilder.toString().contains("Filter=")) {
				urlBuilder.append(DataUtils.urlEncode("|"));
			} else if (urlBuilder.toString().contains("?")) {
				urlBuilder.append("&filter=");
			} else {
				urlBuilder.append("?filter=");
			}
			final ArrayList<FacetOption> options = new ArrayList<FacetOption>(
					ProductManager.getInstance().getProductsByKey().values());
			// Options are joined with an encoded pipe. Comparing each option's index with the last
			// index keeps a separator from following the final value.
			for (FacetOption option : options) {

				if (options.indexOf(option) != options.size() - 1) {
					urlBuilder.append(option.getValue()).append(
							DataUtils.urlEncode("|"));
				} else {
					urlBuilder.append(option.getValue());
				}

				// For PastPurchases, each option value replaces {days} in the logged screen path,
				// giving one page view and one data event per option.
				if (getIntent().getExtras().get("ActivityContent")
						.equals("PastPurchases")) {
					final String s = "/mcom/PastPurchases/{days}".replace(
							"{days}", option.getValue());
							Logger.getInstance().logPageView(s);
							Logger.getInstance().logData(
									new HashMap<String, Object>() {
										{
											put("KeyEventId",
													LoggerEventId.LOTAME_BROWSE_APP);
											put("KeyLotameScreenName", s);
											put("KeyLotameChainId",
													ConfigurationManager
													.getInstance()
													.getRetailerSetting(
															"ChainID"));
										}
									});

				}
			}
		}

		// A sort link chosen in the sort list adds sort=value; for PastPurchases the sort term is
		// also put into the logged screen path.
		if (ProductManager.getInstance().getSortLink() != null) {

			if (urlBuilder.toString().contains("?")) {
				urlBuilder.append("&sort=");
			} else {
				urlBuilder.append("?sort=");
			}
			urlBuilder.append(ProductManager.getInstance().getSortLink().getValue());
			if (getIntent().getExtras().get("ActivityContent")
					.equals("PastPurchases")) {

				final String s = "/mcom/PastPurchases/list/{sort term}/"
						.replace("{sort term}", ProductManager.getInstance()
								.getSortLink().getValue());

				Logger.getInstance().logPageView(s);
				Logger.getInstance().logData(new HashMap<String, Object>() {
					{

						put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
						put("KeyLotameScreenName", s);
						put("KeyLotameChainId", ConfigurationManager
								.getInstance()
								.getRetailerSetting("ChainID"));
					}
				});
			}
		}
		if (urlBuilder.toString().contains("?")) {
			urlBuilder.append("&take=");
		} else {
			urlBuilder.append("?take=");
		}
		urlBuilder.append(10);

		// ProductManager is flagged with setResetPending before the request, as in clearFilters.
		// currentUrl is updated so that Retry after a failure repeats this filtered request.
		ProductManager.getInstance().setResetPending(true);
		filterApplied = true;
		currentUrl = urlBuilder.toString();
		loadProducts(urlBuilder.toString());
	}

	/**
	 * Resets the sort and reloads the first page from the intent's Url with only take=10, so no
	 * filter or sort parameter is sent. filterApplied becomes false, which turns off the refine
	 * highlight once the load completes.
	 */
	private void clearFilters() {
		refineView.setVisibility(View.GONE);
		scrollPosition = 0;
		ProductManager.getInstance().resetSort();
		productOffset = 0;
		ActivityUtil.showProgressDialog(this);
		StringBuilder urlBuilder = new StringBuilder((String) getIntent()
				.getExtras().get("Url"));

		if (urlBuilder.toString().contains("?")) {
			urlBuilder.append("&take=");
		} else {
			urlBuilder.append("?take=");
		}
		urlBuilder.append(10);

		ProductManager.getInstance().setResetPending(true);
		filterApplied = false;
		currentUrl = urlBuilder.toString();
		loadProducts(urlBuilder.toString());
	}

	/**
	 * Sends the URL and the ad-landing flag to ProductManager as one Object array. The result
	 * arrives later as a broadcast, handled by onOrdersComplete or handleResponse.
	 */
	private void loadProducts(String filterUrl) {

		Object[] params = new Object[] { filterUrl, adLanding };
		ProductManager.getInstance().loadProducts(
				params);
	}

	/**
	 * Returns currentUrl, building it on first use from the intent's Url and take=10. A Url that
	 * already has a query gets &take=10 appended, and one without gets ?take=10. Later calls
	 * return the stored value, including any filter or paging URL saved since.
	 */
	private String getListUrl() {
		if (currentUrl.isEmpty()) {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append((String) getIntent().getExtras().get("Url"));
			if (urlBuilder.toString().contains("?")) {
				urlBuilder.append("&take=");
			} else {
				urlBuilder.append("?take=");
			}
			urlBuilder.append(10);
			currentUrl = urlBuilder.toString();
		}
		return currentUrl;
	}

	/**
	 * Handles a products-loaded broadcast. A fresh load (loadingMore false) shows the list, sets
	 * the refine highlight, rebuilds the filter and sort adapters from the new facets and
	 * dismisses the progress dialog. A search that returned exactly one product opens its details
	 * directly instead of listing it. A page load only clears loadingMore, dismisses the dialog
	 * and notifies the existing adapter.
	 */
	final void onOrdersComplete() {
		if (adLanding) {
			products = ProductManager.getInstance()
					.getSecondaryProducts();
		} else {
			products = ProductManager.getInstance().getPrimaryProducts();
		}

		if (!loadingMore) {
			setViewVisibility(productList, false);
			// The refine control is highlighted only when filters were applied and at least one
			// facet option or a sort link is still selected.
			if (filterApplied
					&& ((ProductManager.getInstance().getProductsByKey() != null && !ProductManager
							.getInstance().getProductsByKey().isEmpty()) || ProductManager
							.getInstance().getSortLink() != null)) {
				setRefineHighlighted(true);
			} else {
				setRefineHighlighted(false);
			}
			// ProductListId 0 points the details screen at the single result.
			if (getIntent().getExtras().get("ActivityContent")
					.equals("ProductsSearch") && products.size() == 1) {
				Bundle bundle = new Bundle();
				bundle.putInt("ProductListId", 0);
				bundle.putString("Url", getIntent().getExtras().getString("Url"));
				bundle.putString("ActivityContent", "ProductDetailsFromSearch");

				ActivityUtil.launchActivityWithBundleAnimation(this,
						ProductDetailsFragmentActivity.class,
						false, bundle,
						R.anim.slide_in_right, R.anim.slide_out_left);

			} else {
				showProducts(products);
			}

			filterAdapter = new FilterExpandableListAdapter(this,
					ProductManager.getInstance().getProducts(), this);
			sortAdapter = new SortListAdapter(this,
					R.layout.s2g_refine_child_row, ProductManager.getInstance()
							.getProductSuggestions());

			ActivityUtil.dismissDialog(this);
		} else {

			loadingMore = false;

			ActivityUtil.dismissDialog(this);

			productAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing for a null list. An empty list shows the empty view with a message for each
	 * ActivityContent, and for searches also the query with the category's product count. A
	 * non-empty list gets a new ProductListArrayAdapter, which also becomes the list's scroll
	 * listener, and the list moves to scrollPosition.
	 */
	private void showProducts(List productResponse) {

		if (productResponse != null) {
			if (productResponse.isEmpty()) {

				setViewVisibility(productList, true);

				if (getIntent().getExtras().get("ActivityContent")
						.equals("ProductsFromCategory")) {

					emptyText
							.setText(getResources()
									.getString(
											R.string.message_noItemsInCategory));

				} else if (getIntent()
						.getExtras()
						.get("ActivityContent")
						.equals("ProductsFromCategorySpecials")) {

					emptyText
							.setText(getResources()
									.getString(R.string.message_noSpecials));

				} else if (getIntent().getExtras().get("ActivityContent").equals("ProductsSearch")) {
					TextView searchAmount = (TextView) findViewById(R.id.title_bar_product_item_total);
					searchAmount.setVisibility(View.VISIBLE);
					searchAmount.setText(ProductManager.getInstance()
							.getSearchQuery()
							+ "("
							+ CategoryManager.getInstance().getCategory()
							.getProductCount() + ")");

					emptyText
							.setText(getResources()
									.getString(
											R.string.message_noSearchResults));
				} else if (getIntent().getExtras().get("ActivityContent").equals("MyLists")) {

					emptyText
							.setText(getResources()
									.getString(
											R.string.message_noItemsInCategory));

				} else if (getIntent().getExtras().get("ActivityContent")
						.equals("PastPurchases")) {

					emptyText
							.setText(getResources()
									.getString(
											R.string.message_noPastPurchases));

				} else if (getIntent().getExtras().get("ActivityContent")
						.equals("ProductsFromAdLanding")) {

					emptyText.setText(getResources().getString(
							R.string.message_noItemsInCategory));
				}

			} else {

				if (
						getIntent().getExtras().get("ActivityContent")
								.equals("ProductsSearch")) {
					// The title-bar total shows the search query followed by the category's
					// product count in parentheses, for example milk (42).
					TextView searchAmount = (TextView) findViewById(R.id.title_bar_product_item_total);
					searchAmount.setVisibility(View.VISIBLE);

					searchAmount.setText(ProductManager.getInstance()
							.getSearchQuery()
							+ " ("
							+ CategoryManager.getInstance().getCategory()
							.getProductCount() + ")");
				}

				productAdapter = new ProductListArrayAdapter(this, this, R.layout.s2g_product_row,
						productResponse, null, this,false);
				productList.setAdapter(productAdapter);
				productList.setOnScrollListener(productAdapter);
				productList.setSelectionFromTop(scrollPosition, 0);
			}
		}
	}

	/**
	 * Switches the refine control between its highlighted look (on selector, white text and icon)
	 * and its normal look in the subtitle colour.
	 */
	private void setRefineHighlighted(boolean on) {
		TextView title = (TextView) refineLayout
				.findViewById(R.id.title_bar_refine_text);
		ImageView disclosure = (ImageView) refineLayout
				.findViewById(R.id.title_bar_refine_disclosure);

		if (on) {
			refineLayout
					.setBackgroundResource(R.drawable.generic_refine_on_selector);
			title.setTextColor(Color.WHITE);
			disclosure.setColorFilter(Color.WHITE);

		} else {
			refineLayout
					.setBackgroundResource(R.drawable.generic_selector);
			title.setTextColor(getResources().getColor(
					R.color.branded_title_bar_subtitle));
			disclosure.setColorFilter(getResources().getColor(
					R.color.branded_title_bar_subtitle));
		}
	}

	/**
	 * Opens the details screen for the row at position. It passes the launching extras with
	 * ProductListId, Url and an ActivityContent mapped from this screen's own. For example,
	 * ProductsSearch becomes ProductDetailsFromSearch with a fixed event path, and
	 * ProductsFromAdLanding also forwards ad_origin_key. Category and specials lists pass their
	 * GAEventPath through.
	 */
	@Override
	public void openProductDetails(int position, String imageUrlString) {

		Bundle bundle = getIntent().getExtras();
		bundle.putInt("ProductListId", position);
		bundle.putString("Url", getIntent().getExtras().getString("Url"));
		if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromCategory")) {

			bundle.putString("GAEventPath", (String) getIntent().getExtras()
					.get("GAEventPath"));
			bundle.putString("ActivityContent", "ProductDetailsById");
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsSearch")) {
			bundle.putString("GAEventPath", "/mcom/search/scan");
			bundle.putString("ActivityContent", "ProductDetailsFromSearch");
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromAdLanding")) {
			bundle.putString("ActivityContent", "ProductDetailsFromAdLandingPage");
			bundle.putString("ad_origin_key", getIntent().getExtras().getString("ad_origin_key"));
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("MyLists")) {
			bundle.putString("ActivityContent", "ProductDetailsFromMyLists");
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromCategorySpecials")) {
			bundle.putString("GAEventPath", (String) getIntent().getExtras()
					.get("GAEventPath"));
			bundle.putString("ActivityContent", "ProductDetailsFromSpecials");
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("PastPurchases")) {
			bundle.putString("ActivityContent", "ProductDetailsFromPastPurchases");
		}
		ActivityUtil.launchActivityWithBundleAnimation(
				this, ProductDetailsFragmentActivity.class,
				false, bundle,
				R.anim.slide_in_right, R.anim.slide_out_left);

	}

	/**
	 * Handles taps on a row's add-to-cart, plus, minus and sizes buttons for the product at
	 * itemPos in products. The local cart state and the row's views change at once, and
	 * CartManager's pending count is raised for each request sent to the cart service. Plus taps
	 * and most minus taps are batched: the product's available flag marks that an update is
	 * queued, and a 500 ms timer sends one updateItem with the final quantity.
	 */
	@Override
	public void onRowAction(View v, final ProductListViewHolder viewHolder,
			String productGAEventId, final int itemPos) {
		if (v.getId() == R.id.browse_product_row_add_to_cart_button) {

			// Adding starts at quantity 1. The product's extras are cached by code so they can be
			// put back when the item is later removed at quantity 1.
			logAddToCart((Product) products.get(itemPos));

			((Product) products.get(itemPos)).setLimited(true);
			viewHolder.progressLayout.setVisibility(View.VISIBLE);
			navBarCartBtnProgress.setVisibility(View.VISIBLE);

			CartManager.getInstance().setSummaryPending(true);

			ProductManager.getInstance().getProductCache()
					.put(((Product) products.get(itemPos)).getCode(),
							((Product) products.get(itemPos)).getExtras());
			((Product) products.get(itemPos)).setQuantity(1);
			viewHolder.quantityButton.setText(Integer.toString(1));

			// Unless CartManager is restoring, the product is also filed in the local cart's line
			// items under its category, and the category's list is created on first use.
			if (!CartManager.getInstance().isRestoring()) {

				if (CartManager
						.getInstance()
						.getCart()
						.getLineItems()
						.containsKey(
								((Product) products.get(itemPos))
										.getCategory())) {
					((List) CartManager.getInstance()
							.getCart().getLineItems()
							.get(((Product) products.get(itemPos))
									.getCategory()))
							.add(products.get(itemPos));
				} else {
					ArrayList l = new ArrayList();
					l.add(products.get(itemPos));
					CartManager
							.getInstance()
							.getCart()
							.getLineItems()
							.put(((Product) products
									.get(itemPos)).getCategory(), l);
				}
			}
			// Raised once here, for the single addItem call.
			CartManager
					.getInstance()
					.setPendingCount(
							CartManager.getInstance()
									.getPendingCount() + 1);
			CartManager
					.getInstance()
					.addItem(
							new Object[] {
									DataUtils.getServiceUrl("cart"),
									products.get(itemPos), 1 });

		} else if (v.getId() == R.id.browse_product_row_plus_button) {
			// Raises the quantity by one; when max_quantity is reached, the plus button is
			// disabled and washed out.
			final String s = ((Product) products.get(itemPos)).getStartDate();
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
				{
					put("KeyEventCategory", "Shopping Cart");
					put("KeyEventAction", "Increase Quantity");
					put("KeyEventLabel", s);
					put("KeyEventValue", -1);
				}
			});
			navBarCartBtnProgress.setVisibility(View.VISIBLE);
			CartManager.getInstance().setSummaryPending(true);
			((Product) products.get(itemPos)).setQuantity(((Product) products
					.get(itemPos)).getQuantity() + 1);
			viewHolder.quantityButton.setText(Integer.toString(((Product) products
					.get(itemPos)).getQuantity()));

			if (((Product) products.get(itemPos)).getQuantity() == getResources()
					.getInteger(R.integer.max_quantity)) {
				viewHolder.plusButton.setEnabled(false);

				viewHolder.plusButton.getBackground().setAlpha(
						getResources().getInteger(R.integer.wash_alpha));

			}

			// available true means no update is queued for this product. The first tap of a burst
			// sets it to false and counts one pending request; later taps in the same burst leave
			// the count alone.
			if (((Product) products.get(itemPos)).isAvailable()) {
				((Product) products.get(itemPos)).setAvailable(false);

				CartManager
						.getInstance()
						.setPendingCount(
								CartManager.getInstance()
										.getPendingCount() + 1);
			}

			// Restart the delay so quick taps are sent as one update
			viewHolder.updateTimer.cancel();
			// The old Timer is cancelled and replaced, because a cancelled Timer cannot schedule
			// again, so only the last tap's task survives. For example, three quick taps from
			// quantity 1 give quantity 4, one pending count, and one updateItem with 4 about 500
			// ms after the last tap.
			viewHolder.updateTimer.purge();
			viewHolder.updateTimer = new Timer();
			final Product timerProduct = (Product) products.get(itemPos);
			// The task runs on the Timer's own thread and touches only the captured product and
			// CartManager, never any view.
			viewHolder.updateTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					timerProduct.setAvailable(true);

					CartManager
							.getInstance()
							.updateItem(
									new Object[] {
											timerProduct
													.getExtras()
													.get("self"),
											timerProduct,
											timerProduct
													.getQuantity() });

				}
			}, 500);

		} else if (v.getId() == R.id.browse_product_row_minus_button) {
			// Every minus tap shows the cart spinner and marks the summary pending, then acts on
			// the current quantity. A quantity of 0 matches no branch, so the tap changes nothing
			// else.
			navBarCartBtnProgress.setVisibility(View.VISIBLE);
			CartManager.getInstance().setSummaryPending(true);

			// Above 2, the decrement is batched as for plus, and dropping below max_quantity
			// re-enables the plus button at full alpha.
			if (((Product) products.get(itemPos)).getQuantity() > 2) {
				final String s = ((Product) products.get(itemPos)).getStartDate();
				Logger.getInstance().logAnalytics(
						new HashMap<String, Object>() {
							{
								put("KeyEventCategory", "Shopping Cart");
								put("KeyEventAction", "Decrease Quantity");
								put("KeyEventLabel", s);
								put("KeyEventValue", -1);
							}
						});

				((Product) products.get(itemPos)).setQuantity(((Product) products
						.get(itemPos)).getQuantity() - 1);
				viewHolder.quantityButton.setText(Integer.toString(((Product) products
						.get(itemPos)).getQuantity()));

				if (((Product) products.get(itemPos)).getQuantity() < getResources()
						.getInteger(R.integer.max_quantity)) {
					viewHolder.plusButton.setEnabled(true);

					viewHolder.plusButton.getBackground().setAlpha(
							getResources().getInteger(R.integer.max_alpha));

				}

				if (((Product) products.get(itemPos)).isAvailable()) {
					((Product) products.get(itemPos)).setAvailable(false);

					CartManager
							.getInstance()
							.setPendingCount(
									CartManager.getInstance()
											.getPendingCount() + 1);
				}

				viewHolder.updateTimer.cancel();
				viewHolder.updateTimer.purge();
				viewHolder.updateTimer = new Timer();
				final Product timerProduct = (Product) products.get(itemPos);
				viewHolder.updateTimer.schedule(new TimerTask() {
					@Override
					public void run() {

						timerProduct
						.setAvailable(true);

						CartManager
						.getInstance()
						.updateItem(
								new Object[] {
										timerProduct
												.getExtras()
												.get("self"),
												timerProduct,
												timerProduct
														.getQuantity() });

					}
				}, 500);

			} else if (((Product) products.get(itemPos)).getQuantity() == 2) {
				// From 2 to 1, the queued timer is cancelled and the update is sent at once. If no
				// update was queued, the pending count rises by one; if one was queued, its count
				// is reused and available goes back to true. For example, two quick minus taps
				// from 3 queue an update at 2, cancel it, then send one update at 1, with one
				// pending count in total.
				final String s = ((Product) products.get(itemPos)).getStartDate();
				Logger.getInstance().logAnalytics(
						new HashMap<String, Object>() {
							{
								put("KeyEventCategory", "Shopping Cart");
								put("KeyEventAction", "Decrease Quantity");
								put("KeyEventLabel", s);
								put("KeyEventValue", -1);
							}
						});
				((Product) products.get(itemPos)).setQuantity(((Product) products
						.get(itemPos)).getQuantity() - 1);
				viewHolder.quantityButton.setText(Integer.toString(((Product) products
						.get(itemPos)).getQuantity()));

				viewHolder.updateTimer.cancel();
				viewHolder.updateTimer.purge();

				if (((Product) products.get(itemPos)).isAvailable()) {

					CartManager
							.getInstance()
							.setPendingCount(
									CartManager.getInstance()
											.getPendingCount() + 1);
				} else {

					((Product) products.get(itemPos)).setAvailable(true);
				}
				CartManager
						.getInstance()
						.updateItem(
								new Object[] {
										((Product) products.get(itemPos))
												.getExtras().get("self"),
										products.get(itemPos),
										((Product) products
												.get(itemPos)).getQuantity() });

			} else if (((Product) products.get(itemPos)).getQuantity() == 1) {
				// At 1 the item is removed. The row buttons are disabled while the add-to-cart
				// button animates to the productRow_add_to_list_btn_width size over 500 ms, and
				// the cart changes happen when the animation ends.
				final String s = ((Product) products.get(itemPos)).getStartDate();
				Logger.getInstance().logAnalytics(
						new HashMap<String, Object>() {
							{
								put("KeyEventCategory", "Shopping Cart");
								put("KeyEventAction", "Remove Item");
								put("KeyEventLabel", s);
								put("KeyEventValue", -1);
							}
						});

				viewHolder.addToCartButton.setEnabled(false);
				viewHolder.minusButton.setEnabled(false);
				viewHolder.plusButton.setEnabled(false);
				ResizeButtonAnimation a = new ResizeButtonAnimation(
						viewHolder.addToCartButton,
						DataUtils
								.getContext()
								.getResources()
								.getDimensionPixelSize(
										R.dimen.productRow_add_to_list_btn_width));
				a.setDuration(500);
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						((Product) products.get(itemPos)).setQuantity(0);
						viewHolder.quantityButton.setText(Integer.toString(0));

						// Entries in the product's category list whose code matches this product's
						// code are taken out of the local cart.
						for (int i = 0; i < ((List) CartManager
								.getInstance()
								.getCart()
								.getLineItems()
								.get(((Product) products
										.get(itemPos))
										.getCategory())).size(); i++) {
							if (((Product) ((List) CartManager
									.getInstance()
									.getCart()
									.getLineItems()
									.get(((Product) products
											.get(itemPos))
											.getCategory()))
											.get(i)).getCode()
											.equals(((Product) products
													.get(itemPos))
													.getCode())) {
								((List) CartManager
										.getInstance()
										.getCart()
										.getLineItems()
										.get(((Product) products
												.get(itemPos))
												.getCategory()))
												.remove(i);
							}
						}

						CartManager
								.getInstance()
								.setPendingCount(
										CartManager
												.getInstance()
												.getPendingCount() + 1);
						// deleteItem takes the product's self link from its extras; the extras
						// cached at add time are then put back on the product.
						CartManager.getInstance().deleteItem(
								new Object[] {
										((Product) products
												.get(itemPos))
												.getExtras()
												.get("self"),
												products
												.get(itemPos) });
						if (ProductManager.getInstance()
								.getProductCache()
								.containsKey(
										((Product) products
												.get(itemPos))
												.getCode())) {

							((Product) products.get(itemPos))
							.setExtras((HashMap) ProductManager
									.getInstance()
									.getProductCache()
									.get(((Product) products
											.get(itemPos))
											.getCode()));
						}

						viewHolder.addToCartButton.setEnabled(true);
						viewHolder.minusButton.setEnabled(true);
						viewHolder.plusButton.setEnabled(true);
					}
				});
				viewHolder.addToCartButton.startAnimation(a);
			}
		} else if (v.getId() == R.id.browse_product_row_sizes_button) {

			// Size labels map to product codes. Choosing a size looks for a cart line item with
			// that code in any category. If one is found, that instance replaces the row's product
			// so its cart quantity shows; otherwise the row gets a copy of the product with the
			// new size, the new code and quantity 0.
			ArrayList<String> sizes = new ArrayList<String>(
					((Product) products.get(itemPos)).getLabels().keySet());
			final SizesArrayAdapter adapter = new SizesArrayAdapter(this,
					R.layout.s2g_size_row, sizes,
					((Product) products.get(itemPos)).getLabels(),
					((Product) products.get(itemPos)).getSize());
			new AlertDialog.Builder(ProductListing.this)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							adapter.setSelectedSize((String) adapter.getSizes().get(
									which));
							boolean found = false;

							for (String key : (Set<String>) CartManager
									.getInstance().getCart().getLineItems()
									.keySet()) {

								for (Product product : (List<Product>) CartManager
										.getInstance().getCart().getLineItems()
										.get(key)) {

									// Once a match is found, each remaining inner loop breaks at
									// once, so the first match across all categories wins.
									if (found) {
										break;
									} else {
										if (product.getCode().equals(
												((Product) products
														.get(itemPos))
														.getLabels().get(
																adapter.getSelectedSize()))) {

											products.set(itemPos, product);
											found = true;
										}
									}
								}
							}
							if (!found) {
								Product p = new Product(
										(Product) products.get(itemPos));
								p.setSize(adapter
										.getSelectedSize());
								p.setCode((String) ((Product) products
										.get(itemPos)).getLabels()
										.get(adapter.getSelectedSize()));
								p.setQuantity(0);
								products.set(itemPos, p);
							}

							productAdapter.notifyDataSetChanged();

							dialog.dismiss();
						}
					}).create().show();
		}
	}

	/**
	 * Logs an add-to-cart analytics event whose category depends on ActivityContent, with the
	 * product's getStartDate value as the label. Adds from an ad landing also log an event with
	 * tagged pseudo store id, search query, ad origin and that same value as ProductId. Every call
	 * ends with a data event that carries the product's category and, as brand id, its name.
	 */
	private void logAddToCart(final Product product) {
		final String s = product.getStartDate();
		if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromCategory")) {
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
				{
					put("KeyEventCategory", "Browse Category");
					put("KeyEventAction", "Add to Cart");
					put("KeyEventLabel", s);
					put("KeyEventValue", -1);
				}
			});
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsSearch")) {
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
				{
					put("KeyEventCategory", "Search");
					put("KeyEventAction", "Add to Cart");
					put("KeyEventLabel", s);
					put("KeyEventValue", -1);
				}
			});
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("MyLists")) {
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
				{
					put("KeyEventCategory", "My List");
					put("KeyEventAction", "Add to Cart");
					put("KeyEventLabel", s);
					put("KeyEventValue", -1);
				}
			});
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("PastPurchases")) {
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
				{
					put("KeyEventCategory", "Past Purchases");
					put("KeyEventAction", "Add to Cart");
					put("KeyEventLabel", s);
					put("KeyEventValue", -1);
				}
			});
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromCategorySpecials")) {
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
				{
					put("KeyEventCategory", "Browse Specials");
					put("KeyEventAction", "Add to Cart");
					put("KeyEventLabel", s);
					put("KeyEventValue", -1);
				}
			});
		} else if (getIntent().getExtras().get("ActivityContent")
				.equals("ProductsFromAdLanding")) {
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
				{
					put("KeyEventCategory", "Advertisement");
					put("KeyEventAction", "Add to Cart");
					put("KeyEventLabel", s);
					put("KeyEventValue", -1);
				}
			});
			StringBuilder analyticsData = new StringBuilder();
			analyticsData
			.append("<PseudoStoreId>")
			.append(StoreManager.getInstance().getCurrentStore()
					.getPseudoStoreId()).append("</PseudoStoreId>");
			analyticsData
			.append("<Keywords>")
			.append(ProductManager.getInstance()
					.getSearchQuery())
					.append("</Keywords>");
			analyticsData
			.append("<AdOrigin>")
			.append(getIntent().getExtras().get("ad_origin_key"))
			.append("</AdOrigin>");
			analyticsData.append("<ProductId>")
			.append(product.getStartDate())
			.append("</ProductId>");
			Logger.getInstance().logEvent(LoggerEventId.MCOMM_PLP_ADD,
					analyticsData.toString());
		}
		final String categoryId = product.getCategory();
		final String brandId = product.getName();
		Logger.getInstance().logData(new HashMap<String, Object>() {
			{
				put("KeyEventId", LoggerEventId.LOTAME_ADD_TO_CART);
				put("KeyLotameCategoryId", categoryId);
				put("KeyLotameBrandId", brandId);
			}
		});
	}

	/**
	 * Drives paging. totalItemCount counts the footer, so totalItemCount - 1 is the number of
	 * product rows, and the footer is removed when that number equals the category's getSortOrder
	 * or getProductCount value. When the last visible row is the last product and no page is in
	 * flight, 10 more are requested as long as productOffset is below productCount - 10.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if ((totalItemCount - 1) == CategoryManager.getInstance().getCategory()
				.getSortOrder()
				|| (totalItemCount - 1) == CategoryManager.getInstance()
				.getCategory().getProductCount()) {
			productList.removeFooterView(loadingFooter);

		}

		if (visibleItemCount != 0) {
			// Example: 10 products plus the footer give a totalItemCount of 11. With
			// firstVisibleItem 4 and visibleItemCount 6 the sum is 10, so the next page is
			// requested.
			if (((firstVisibleItem + visibleItemCount) == (totalItemCount - 1))
					&& !loadingMore) {

				// For a productCount of 25, the offset goes from 0 to 10, then from 10 to 20, and
				// stops there because 20 is not below 15; the skip=20 page covers the last five
				// products.
				if (productOffset < (CategoryManager.getInstance()
						.getCategory().getProductCount() - 10)) {
					scrollPosition = firstVisibleItem - visibleItemCount;
					productOffset += 10;
					// Get More Product Listing

					StringBuilder urlBuilder = new StringBuilder((String) getIntent()
							.getExtras().get("Url"));

					// The URL follows the same filter and sort rules as applyFilters, so each page
					// continues the same filtered, sorted result. &skip= is appended without a
					// check because take= always comes before it.
					if (ProductManager.getInstance().getProductsByKey() != null
							&& !ProductManager.getInstance().getProductsByKey()
							.isEmpty()) {

						if (urlBuilder.toString().contains("Filter=")) {
							urlBuilder.append(DataUtils.urlEncode("|"));
						} else if (urlBuilder.toString().contains("?")) {
							urlBuilder.append("&filter=");
						} else {
							urlBuilder.append("?filter=");
						}
						ArrayList<FacetOption> options = new ArrayList<FacetOption>(
								ProductManager.getInstance()
								.getProductsByKey().values());
						for (FacetOption option : options) {

							if (options.indexOf(option) != (options.size() - 1)) {
								urlBuilder.append(option.getValue()).append(
										DataUtils.urlEncode("|"));
							} else {
								urlBuilder.append(option.getValue());
							}
						}
					}

					if (ProductManager.getInstance().getSortLink() != null) {

						if (urlBuilder.toString().contains("?")) {
							urlBuilder.append("&sort=");
						} else {
							urlBuilder.append("?sort=");
						}
						urlBuilder.append(ProductManager.getInstance()
								.getSortLink().getValue());
					}
					if (urlBuilder.toString().contains("?")) {
						urlBuilder.append("&take=");
					} else {
						urlBuilder.append("?take=");
					}
					urlBuilder.append(10);

					urlBuilder.append("&skip=");
					urlBuilder.append(productOffset);

					// loadingMore is set before the request so further scroll events do not start
					// a second one, and currentUrl lets Retry repeat this page.
					loadingMore = true;

					currentUrl = urlBuilder.toString();
					loadProducts(urlBuilder.toString());

				}
			}
		}
	}

	/**
	 * Gives the base activity the id of the s2g_products_listing layout.
	 */
	@Override
	protected int setupAdView() {
		return R.layout.s2g_products_listing;
	}

}
