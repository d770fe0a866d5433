/*
 * Shows a swipeable pager of product detail pages, one fragment per product, taken from a list
 * chosen by the "ActivityContent" intent extra: the cart list, a single scanned product, or the
 * current category's primary or secondary product list. onCreate picks that list, the title, the
 * slide counter, the start page and the ad placement, then builds a ViewPager whose adapter reads
 * the shared products list and totalCount. Reaching the last loaded page builds a paging URL and
 * asks ProductManager for more products. Results and errors come back as broadcasts registered
 * from onResume through onSuccess; they refresh the adapter or show a retry dialog. A notes
 * toolbar replaces the ad area while the current product's note is edited, and the OK button saves
 * it through CartManager.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.FacetOption;
import com.altario.CircularData.s2g.data.Product;
import com.altario.common.views.BackAwareEditText;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.fragments.ProductDetailsFragment;
import com.altario.s2g.gui.delegates.KeyboardDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class displays a product detail view
 */
public class ProductDetailsFragmentActivity extends S2GSlideMainActivity implements KeyboardDelegate {

	/**
	 * Captured from CategoryManager in onCreate. onResume writes it back, so the shared category
	 * again matches this screen when the user returns to it.
	 */
	private Category category;

	/**
	 * Raw list whose items are cast to Product at each use, and whose indexes are the pager
	 * positions. In most modes it is the list object the managers return, so removals and inserts
	 * here act on that same list.
	 */
	List products;
	
	/**
	 * Returned by unregisterSlideReceivers; it is notified after every change to products or cart
	 * state.
	 */
	public PagerAdapter pagerAdapter;
	ViewPager pager;
	LinearLayout adLayout;
	RelativeLayout mainLayout;
	
	/**
	 * Passed to each new ProductDetailsFragment; set in cart mode by onCreate and again by
	 * fetchCurrentProductIfNeeded.
	 */
	boolean cartMode = false;
	/**
	 * Blocks a second next-page request. It is set just before a fetch and cleared by
	 * updateCartButton or showErrorDialog.
	 */
	boolean loadingMore;	
	/**
	 * True only in ad-landing mode. It makes the slide total come from the category's sort order,
	 * and it is passed along to loadProducts.
	 */
	boolean fromAdLanding;
	
	RelativeLayout notesToolbar;
	
	/**
	 * Set by openNotesEditor and null until then, so onDrawerOpened checks it before use.
	 */
	BackAwareEditText notesEditor;
	
	/**
	 * Zero-based start index read from the "ProductListId" extra; the counter shows it plus one.
	 */
	private int productPosition;
	/**
	 * The value the adapter reports as its page count. It changes only through updateTotalCount or
	 * removeProduct, so items added to products are hidden until one of those runs.
	 */
	int totalCount;
	/**
	 * Last paging URL built in onPageSelected; the retry button of the error dialog sends it
	 * again.
	 */
	String nextPageUrl;
	
	/**
	 * All three filters are created once, on the first onSuccess call, and reused after that.
	 */
	private IntentFilter secondaryFilter;
	
	private IntentFilter cartFilter2;

	private IntentFilter refreshFilter;

	private TextView slideCountText;
		

	/**
	 * Fills the progress string resource with the one-based index and then the total, in that
	 * order. For example, page index 2 of 40 items is passed as (3, 40).
	 */
	private void updateSlideCount(int index, int totalCount){
		slideCountText.setText(String.format(getString(R.string.mcNavigation_productListingProgress_text),index, totalCount));	
	}

	
	
	// Shows an error dialog
	private void showErrorDialog(Intent error) {
		
		// Cleared so that the next swipe to the end can request the page again.
		loadingMore = false;
		
		ActivityUtil.dismissDialog(this);
		
		// When the broadcast carries no message, a generic connection error text is shown instead.
		ErrorMessage errorMessage = (ErrorMessage) error.getSerializableExtra("Error Message");
		
		if (errorMessage == null){
			errorMessage = new ErrorMessage();
			errorMessage.setMessage(getString(R.string.message_genericConnectionError));
		}
		
		new AlertDialog.Builder(this).setMessage(errorMessage.getMessage())
									 .setCancelable(false)
									 .setPositiveButton(getString(R.string.alert_retry), 
													    new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface di, int i) {

																	di.dismiss();
																
																	// Retry sends the same nextPageUrl again.
																	// fetchNextPage shows the progress dialog but does
																	// not set loadingMore back to true.
																	fetchNextPage(nextPageUrl);
																}
															})
									 .setNegativeButton(getString(R.string.alert_cancel),
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int id) {
																	dialog.dismiss();
																}
															})
									 .create()
									 .show();

	}

	// Fetches the product data based on the specified url
	private void fetchProductData(String url)
	{
		// The parameters are passed positionally: the URL, the content type header value, and a
		// false flag whose meaning lies inside ProductManager.
		Object[] params =
		{ url, "application/vnd.altario.product+json", false };
		ProductManager.getInstance().fetchProduct(params);
	}

	
	// Fetches the next page's products
	final void fetchNextPage(String url){
		
		//Show loading dialog
		ActivityUtil.showProgressDialog(this);	
		
		// Positional parameters for loadProducts: the page URL and the ad-landing flag.
		Object[] params = { url, fromAdLanding };
		
		// Call the product manager to load more products
		ProductManager.getInstance().loadProducts(params);					
	}
	
	
	// Refreshes the pager and clears the loading state
	final void updateCartButton()
	{
		// Called when the GET_CART broadcast arrives. The count is recomputed first so that
		// getCount includes newly loaded items before the adapter is notified; then the loading
		// state and the progress dialog are cleared.
		updateTotalCount();
		
		pagerAdapter.notifyDataSetChanged();

		loadingMore = false;
		
		ActivityUtil.dismissDialog(this);
	}

	
	// Refreshes the cart state of the products and the cart button
	final void refreshCartBadge()
	{
		// Hides the progress spinner on the navigation bar cart button.
		navBarCartBtnProgress.setVisibility(View.GONE);		
			
		// Merge the listed products with the cart
		if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsById") ||
			getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromPastPurchases") ||
			getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSearch") ||
			getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromMyLists") ||
			getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSpecials") ||
			getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromAdLandingPage")){
			
			// In list modes, cart state is merged into the whole primary list, not into the list
			// that this screen holds.
			ProductManager.getInstance().mergeWithCart(ProductManager.getInstance().getPrimaryProducts());
		}
			
		else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsBySku")){
			// In scan mode, the cart position of the cart item whose code matches the current
			// product is copied onto that product. With no match the position stays unchanged;
			// with several matches the last one wins.
			List<Product> cartItems = CartManager.getInstance().getProductList();
			
			// Find the corresponding product in the cart
			for (Product p : cartItems){
				if (p.getCode().equals(ProductManager.getInstance().getCurrentProduct().getCode())){
					ProductManager.getInstance().getCurrentProduct().setPosition(p.getPosition());
				}
			}
		}

			
		pagerAdapter.notifyDataSetChanged();
		
		// In cart mode the counter total is recomputed, because the cart list may have changed
		// size.
		if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart"))
			updateSlideCount(productPosition + 1, CartManager.getInstance().getProductList().size());

		// Update the cart button
		if (CartManager.getInstance().getCart().getSummary() != null && CartManager.getInstance().getCart().getSummary().getSubtotal() != null)
		{
			// The text size is chosen from the subtotal's string length: 9 or fewer, exactly 10,
			// or exactly 11 characters. A longer string keeps the previous size; for example,
			// "$1,234.56" has 9 characters and gets the nine-character size.
			if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() <= 9)
				cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_nine_char));
			else if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 10)
				cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_ten_char));
			else if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 11)
				cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_eleven_char));
			cartText.setText(CartManager.getInstance().getCart().getSummary().getSubtotal());

		}	
		
	}
	
	
	// Fetches the current product's details if needed
	final void fetchCurrentProductIfNeeded(){
		
		// Runs from the adapter's getItem, so it runs each time a fragment is created. It looks at
		// the pager's current item, not at the position being created, and does nothing while
		// products is null.
		if (products != null){
			if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsById") ||
				getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSearch") ||
				getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromAdLandingPage") ||
				getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSpecials") ||
				getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromPastPurchases") ||
				getIntent().getExtras().get("ActivityContent").equals("ProductDetailsBySku")){
				
				// The "self" link is used only when the product's position is below 1. Otherwise
				// the "product" link is used if it is not blank. For example, position 0 with a
				// self link fetches self, and position 3 falls through to the product link.
				if (!DataUtils.isBlank((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("self")) &&
					((Product)products.get(pager.getCurrentItem())).getPosition() < 1){
					this.fetchProductData(((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("self")));
				} else if (!DataUtils.isBlank((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("product"))){
					this.fetchProductData(((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("product")));
				}
			}
				
			else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromMyLists")) {
				// My-lists mode only ever uses the "product" link.
				if (!DataUtils.isBlank(((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("product")))){
					this.fetchProductData((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("product"));
				}
			}
			else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart")) {
				cartMode = true;
				if (!DataUtils.isBlank((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("product"))){
					this.fetchProductData((String)((Product)products.get(pager.getCurrentItem())).getExtras().get("product"));
				}
			}
		}
	}

	
	// Update the total product count
	private void updateTotalCount(){
		
		// When products is null, totalCount keeps its previous value.
		if (products != null)
			totalCount = products.size();
	}
		
	
	// Removes the specified product from the product stream
	public void removeProduct(Product product){
		// The product and its index are saved in ProductManager so that onOrdersComplete can put
		// the product back at the same place.
		ProductManager.getInstance().setSelectedProduct(product);
		
		ProductManager.getInstance().setPageIndex(pager.getCurrentItem());
		
		// Removes the item at the pager's current index, not the product passed in, so the two are
		// expected to be the same item.
		products.remove(pager.getCurrentItem());
		totalCount = products.size();
		
		// Notifying recreates all pages, because getItemPosition returns POSITION_NONE. The
		// activity closes once no pages remain.
		pagerAdapter.notifyDataSetChanged();
		
		// Check if there are no more products in the stream
		if (pagerAdapter.getCount() == 0)
			finish();
	}
	
	/**
	 * Loads the current product's notes into the editor
	 */
	@Override
	public void onKeyboardDismissed(BackAwareEditText editText) {
		// Logs the same analytics event that the OK button logs. After that, the editor text is
		// reset to the stored unit value, which drops any edits that were not saved.
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("KeyEventCategory", "Product Detail");
		extras.put("KeyEventAction", "Add Notes");
		extras.put("KeyEventLabel", "");
		extras.put("KeyEventValue", -1);

		Logger.getInstance().logAnalytics(extras);
		
		// Load the current product's notes
		if (DataUtils.isBlank(((Product) products.get(pager.getCurrentItem())).getUnit()))
			editText.setText("");
		else
			editText.setText(((Product) products.get(pager.getCurrentItem())).getUnit());
		
		// Hide notes toolbar
		adLayout.setVisibility(View.VISIBLE);
		// Restores the ad area that openNotesEditor hid.
		notesToolbar.setVisibility(View.GONE);
		
	}
	
	// Opens the notes editor
	public void openNotesEditor(BackAwareEditText notesEditorTB){
		// Hide the ads view
		adLayout.setVisibility(View.GONE);
		
		// Show the notes toolbar
		notesToolbar.setVisibility(View.VISIBLE);
		
		// Kept for the OK button and for onDrawerOpened. Registering this activity as keyboard
		// delegate makes onKeyboardDismissed run when the keyboard is dismissed.
		notesEditor = notesEditorTB; 
		
		notesEditor.setKeyboardDelegate(this);
	}

	@Override
	protected int setupAdView()
	{
		// Layout resource used by the superclass for this screen.
		return R.layout.s2g_product_details;
	}
	
	@Override
	protected void onSuccess() {
		// Receivers are created lazily and reused. productReceiver handles two actions through two
		// filters, and cartReceiver shows errors. All three registrations are made on every call,
		// and onResume makes that call.
		if (productReceiver == null){
			productReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// GET_CART marks the end of a page load and refreshes the count;
					// ADD_PRODUCT_LIST refreshes cart state and the subtotal button.
					if (intent.getAction().equals(BusinessConstants.ACTION_CALLBACK_GET_CART))
						updateCartButton();
					else if (intent.getAction().equals(BusinessConstants.ACTION_CALLBACK_ADD_PRODUCT_LIST))
						refreshCartBadge();
				}
			};
			
		}
		
		if (cartReceiver == null)
		{
			cartReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Show the error alert
					showErrorDialog(intent);
				}
			};
		}
		
		if (refreshFilter == null)
			refreshFilter = new IntentFilter(BusinessConstants.ACTION_CALLBACK_GET_CART);

		if (secondaryFilter == null)
			secondaryFilter = new IntentFilter(BusinessConstants.ACTION_CALLBACK_ERROR);

		if (cartFilter2 == null)
			cartFilter2 = new IntentFilter(BusinessConstants.ACTION_CALLBACK_ADD_PRODUCT_LIST);
		
		registerReceiver(productReceiver, refreshFilter); //ACTION_CALLBACK_GET_CART
		registerReceiver(cartReceiver, secondaryFilter); //ACTION_CALLBACK_ERROR
		registerReceiver(productReceiver, cartFilter2); //ACTION_CALLBACK_ADD_PRODUCT_LIST
	}
		
	
	public void onOrdersComplete()
	{
		// Puts back the product saved by removeProduct, at its saved index, and then updates the
		// count and the pages.
		products.add(ProductManager.getInstance().getPageIndex(), ProductManager.getInstance().getSelectedProduct());
		updateTotalCount();
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// Arrow buttons move one page. ViewPager clamps the requested index to the existing pages.
		if (v.getId() == R.id.product_left_slide){
			pager.setCurrentItem(pager.getCurrentItem() - 1);	
		} else if (v.getId() == R.id.product_right_slide){
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}	
	}

	// Create the views
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		TextView titleText = (TextView) findViewById(R.id.title_bar_title_text);
		ImageButton leftSlideBtn = (ImageButton) findViewById(R.id.product_left_slide);
		ImageButton rightSlideBtn = (ImageButton) findViewById(R.id.product_right_slide);
		
		leftSlideBtn.setOnClickListener(this);
		rightSlideBtn.setOnClickListener(this);
		slideCountText = (TextView) findViewById(R.id.product_slide_count);
		
		adLayout = (LinearLayout) findViewById(R.id.product_details_ad_layout);
		
		notesToolbar = (RelativeLayout) findViewById(R.id.product_add_notes_toolbar);
		Button okBtn = (Button) findViewById(R.id.product_add_notes_ok_btn);
		// Saves the trimmed note, with double quotes escaped, into the product's unit field. It
		// raises the pending count, sends an update made of the self link, the product and its
		// position, then restores the ads and hides the keyboard.
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("KeyEventCategory", "Product Detail");
				extras.put("KeyEventAction", "Add Notes");
				extras.put("KeyEventLabel", "");
				extras.put("KeyEventValue", -1);

				Logger.getInstance().logAnalytics(extras);
				
				((Product) products.get(pager.getCurrentItem())).setUnit(DataUtils.escapeChar(notesEditor.getText().toString().trim(), '"'));
				
				// Increase the pending count
				CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
				
				// Positional update parameters: the product's "self" link, the product object, and
				// its cart position.
				CartManager.getInstance().updateItem(new Object[]{((Product)products.get(pager.getCurrentItem())).getExtras().get("self"),
													   products.get(pager.getCurrentItem()),
													   ((Product)products.get(pager.getCurrentItem())).getPosition()});
				
				// Show ads view
				adLayout.setVisibility(View.VISIBLE);
				notesToolbar.setVisibility(View.GONE);
				
				notesEditor.clearFocus();
				
				DisplayUtils.hideKeyboard(mainLayout, ProductDetailsFragmentActivity.this);
			}
		});
		
		mainLayout = (RelativeLayout) findViewById(R.id.product_details_main_layout);
		mainLayout.requestFocus();
		
		fromAdLanding = false;
		
		// Each ActivityContent value picks the product source, the title and the counter total.
		// The cart and scan modes do not need a category.
		if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart")){
			cartMode = true;
			titleText.setText(getString(R.string.panelView_cart_text));
			productPosition = getIntent().getExtras().getInt("ProductListId");			
			products = CartManager.getInstance().getProductList();
			
			if (products != null)
				updateSlideCount((productPosition 
						+ 1), products.size());
			
		} else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsBySku")){
			titleText.setText(getString(R.string.mcSearchController_scanResults));
			// Scan mode shows a single product in a new list of its own.
			products = new ArrayList<Product>();
			products.add(ProductManager.getInstance().getCurrentProduct());
			
			String screenView = "/mcom/search/scan".replace("{UPC}", ProductManager.getInstance().getCurrentProduct().getStartDate());
			
			// Log page view
			Logger.getInstance().logPageView(screenView);
			
			// A final copy is needed so the anonymous map initializer below can read it.
			final String localScreenView = screenView;

			// Log Lotame page view
			Logger.getInstance().logData(new HashMap<String, Object>(){{
				put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
				put("KeyLotameScreenName", localScreenView);
				put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
			}});
			
			adPlacement = 11;
		} else
		{
			// Modes other than cart and scan need a category. Without one, products stays null and
			// the pager shows no pages.
			category = CategoryManager.getInstance().getCategory();
			
			// Check if we have a category
			if (category != null){
				if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsById")){
					titleText.setText(category.getName());
					products = ProductManager.getInstance().getPrimaryProducts();
					productPosition = getIntent().getExtras().getInt("ProductListId");
					updateSlideCount((productPosition + 1), category.getProductCount());
					
					final StringBuilder gaEventPath = new StringBuilder((String) getIntent().getExtras().get("GAEventPath"));
					
					// Log page view
					Logger.getInstance().logPageView(gaEventPath.toString());
					
					// Log Lotame page view
					Logger.getInstance().logData(new HashMap<String, Object>(){{
						put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
						put("KeyLotameScreenName", gaEventPath.toString());
						put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
					}});
					
					adPlacement = 11;
				}
				
				else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSearch")){
					titleText.setText(getString(R.string.mcSearchController_searchBar_placeholder));
					
					// This is the same view as titleText, so the query and count, for example
					// "milk (42)", replace the placeholder text that was just set.
					TextView productsCountText = (TextView) findViewById(R.id.title_bar_title_text);
					productsCountText.setVisibility(View.VISIBLE);
					productsCountText.setText(ProductManager.getInstance().getSearchQuery() + " (" + category.getProductCount() + ")");
					
					products = ProductManager.getInstance().getPrimaryProducts();
					productPosition = getIntent().getExtras().getInt("ProductListId");
					updateSlideCount(productPosition + 1, category.getProductCount());
					adPlacement = 11;
				}
				
				else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSpecials")){
					titleText.setText(category.getName());
					products = ProductManager.getInstance().getPrimaryProducts();
					productPosition = getIntent().getExtras().getInt("ProductListId");
					updateSlideCount((productPosition + 1), category.getProductCount());
					
					final String gaEventPath = (String) getIntent().getExtras().get("GAEventPath");
					
					// Log page view
					Logger.getInstance().logPageView(gaEventPath);
					
					// Log Lotame page view
					Logger.getInstance().logData(new HashMap<String, Object>(){{
						put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
						put("KeyLotameScreenName", gaEventPath);
						put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
					}});
					
					adPlacement = 10;
				}
				
				else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromPastPurchases")){
					titleText.setText(getString(R.string.panelView_pastPurchases_text));
					products = ProductManager.getInstance().getPrimaryProducts();
					productPosition = getIntent().getExtras().getInt("ProductListId");
					updateSlideCount((productPosition + 1), category.getProductCount());
					adPlacement = 8;
				} else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromAdLandingPage")){
					titleText.setText(category.getName());
					// Ad-landing mode uses the secondary list and takes its total from the
					// category's sort order instead of its product count.
					products = ProductManager.getInstance().getSecondaryProducts();
					productPosition = getIntent().getExtras().getInt("ProductListId");
					updateSlideCount((productPosition + 1), category.getSortOrder());
					fromAdLanding = true;
				} else if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromMyLists")){
					titleText.setText((String) getIntent().getExtras().get("MyListName"));
					products = ProductManager.getInstance().getPrimaryProducts();
					productPosition = getIntent().getExtras().getInt("ProductListId");
					updateSlideCount((productPosition + 1), category.getProductCount());
					adPlacement = 9;
				}
			}
		}
		
		// Update the total count
		updateTotalCount();
		
	    // The adapter is created only after products, totalCount and productPosition have been
	    // set, because getCount and getItem read them.
	    pager = (ViewPager) findViewById(R.id.product_details_view_pager);
	    
	    pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
	    
	    pager.setAdapter(pagerAdapter);
	    // Opens on the product that was tapped on the previous screen.
	    pager.setCurrentItem(productPosition);
	    
	    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
        		// Hide the keyboard if open
        		DisplayUtils.hideKeyboard(mainLayout, ProductDetailsFragmentActivity.this);
        		
        		// Check if the notes toolbar is shown
        		if (notesToolbar.getVisibility() == View.VISIBLE){
        			// Hide the notes toolbar
        			notesToolbar.setVisibility(View.GONE);

        			// Show ads
        			adLayout.setVisibility(View.VISIBLE);
        			
        		}
        		
        		// The total follows the same rule as in getItemPosition: the cart size, the sort
        		// order in ad-landing mode, or else the category's product count.
        		if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart")){
        			updateSlideCount((position + 1), CartManager.getInstance().getProductList().size());
        		} else if (fromAdLanding){
        			updateSlideCount((position + 1), CategoryManager.getInstance().getCategory().getSortOrder());
        		} else{
        			updateSlideCount((position + 1), CategoryManager.getInstance().getCategory().getProductCount());
        		}
        		
        		// Load the next page when the last loaded product is reached and we are not loading data already
        		if (position + 1 == products.size() &&
        			!loadingMore &&
        			!getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart") &&
					products.size() < CategoryManager.getInstance().getCategory().getProductCount()){
        			
        			StringBuilder url = new StringBuilder((String)getIntent().getExtras().get("Url"));
					
					if (ProductManager.getInstance().getProductsByKey() != null &&
						!ProductManager.getInstance().getProductsByKey().isEmpty()) {
						
						// Facet values are added to an existing "Filter=" with an encoded pipe, or
						// a new filter parameter is started. The values are then joined by encoded
						// pipes, with none after the last.
						if (url.toString().contains("Filter="))
							url.append(DataUtils.urlEncode("|"));
						else if (url.toString().contains("?"))
							url.append("&filter=");
						else
							url.append("?filter=");
						
						ArrayList<FacetOption> options = new ArrayList<FacetOption>(ProductManager.getInstance().getProductsByKey().values());
						
						for (FacetOption o : options) {
							if (options.indexOf(o) != options.size() - 1)
								url.append(o.getValue()).append(DataUtils.urlEncode("|"));
							else
								url.append(o.getValue());
						}
					}
					
					// The sort value is added only when a sort link is selected.
					if (ProductManager.getInstance().getSortLink() != null){
						if (url.toString().contains("?"))
							url.append("&sort=");
						else
							url.append("?sort=");
							
						url.append(ProductManager.getInstance().getSortLink().getValue());
					}
					
					
					// Asks for 10 more items, skipping those already loaded. For example, with 20
					// loaded, "...&take=10&skip=20" is appended after any filter and sort.
					if (url.toString().contains("?"))
						url.append("&take=");
					else
						url.append("?take=");
					url.append(10);
					
					url.append("&skip=");
					url.append(products.size());

					// Set before the request so that further swipes cannot start a second one; the
					// GET_CART or error broadcast clears it.
					loadingMore = true;
					
					nextPageUrl = url.toString();
        			
        			fetchNextPage(url.toString());
        		}
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {	
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
            }
        });
	    
	    // The margin resource is converted from dp to pixels. It is negated so that neighbouring
	    // pages are drawn overlapping by that amount.
	    int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getResources().getInteger(R.integer.details_view_pager_margin), getResources().getDisplayMetrics());

	    // The ad view is added below only when not in ad-landing mode.
	    pager.setPageMargin(-pageMargin);
	    
	    // Only attempt to add the ad view if we are not coming from ad landing page
	    if (!getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromAdLandingPage"))
	    	adLayout.addView(adView);
	}
	
	
	// Fired when the navigation drawer is opened
	@Override
	public void onDrawerOpened(View view) {
		// Hide the notes toolbar
		notesToolbar.setVisibility(View.GONE);
		// Restores the ads and hides the notes toolbar and keyboard, so no edit stays open behind
		// the drawer.
		adLayout.setVisibility(View.VISIBLE);
		// Hide the keyboard if open
		if (notesEditor != null)
			DisplayUtils.hideKeyboard(notesEditor, getApplicationContext());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Restores this screen's category, which another screen may have replaced in the shared
		// CategoryManager.
		CategoryManager.getInstance().setCategory(category);
		
		updateTotalCount();
		
		// Cart state is merged into this screen's own list on each resume, before the pages are
		// refreshed.
		ProductManager.getInstance().mergeWithCart(products);
		
		pagerAdapter.notifyDataSetChanged();
		
		// Register the broadcast receivers
		onSuccess();
	}
	

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getItemPosition(Object object) {
			
			// Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so
			// removals and cart changes show. As a side effect, the counter is refreshed from the
			// pager's current item.
			if (getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart")){
				updateSlideCount(pager.getCurrentItem() + 1, CartManager.getInstance().getProductList().size());
			} else if (CategoryManager.getInstance().getCategory() != null) {
				if (fromAdLanding){
					updateSlideCount((pager.getCurrentItem() + 1), CategoryManager.getInstance().getCategory().getSortOrder());
				} else{
					updateSlideCount((pager.getCurrentItem() + 1), CategoryManager.getInstance().getCategory().getProductCount());
				}		
			}
			
			return POSITION_NONE;
			
		}
		
		@Override
		public Fragment getItem(int position) {
			// Return a new fragment with the specific position and product object
			ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(position, cartMode);
			fragment.setProduct(((Product)products.get(position))); 
	        
			fetchCurrentProductIfNeeded();
			
			return fragment;
		}
	
		@Override
		public int getCount()
		{
			// Reports totalCount, not products.size(), so the page count changes only when
			// totalCount is updated.
			return products != null ? totalCount : 0;
		}
	}
	
	
	public PagerAdapter unregisterSlideReceivers()
	{
		// Only returns the pager adapter; it does not unregister anything.
		return pagerAdapter;
	}
	
	
}
