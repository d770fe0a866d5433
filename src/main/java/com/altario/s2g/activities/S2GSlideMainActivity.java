/*
 * Base activity for the slide-navigation screens. It keeps the nav-bar cart subtotal current by
 * registering receivers for cart-summary, cart and store-change broadcasts in onResume and
 * unregistering them in onPause, together with the subclass's productReceiver and cartReceiver.
 * Subclasses supply their layout through setupAdView and fill the onSuccess hook. It routes
 * nav-bar clicks to search, cart or scan. Deep links carrying a k_key term open ProductListing. A
 * single reusable alert dialog is also provided.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Category;
import com.altario.common.activities.NavigationActivity;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.gui.misc.ProductListViewHolder;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class S2GSlideMainActivity extends NavigationActivity {

	// Local variables for the slide UI components.
	protected ListView productList;
	protected TextView emptyText;
	protected TextView subtotalText;

	// Other local variables.
	public ArrayList productHolders;
	/**
	 * Serves two filters, cart-summary updates and cart updates, both of which refresh the cart
	 * button.
	 */
	protected BroadcastReceiver slideReceiver;
	protected IntentFilter slideFilter;
	private IntentFilter cartFilter;
	protected BroadcastReceiver productReceiver;
	protected BroadcastReceiver cartReceiver;
	protected BroadcastReceiver storeReceiver;
	protected IntentFilter storeFilter;
	private Dialog alertDialog;

	/**
	 * Receivers and filters are built only when still null, then registered on each resume.
	 * slideReceiver is registered twice, once per filter.
	 */
	private void registerSlideReceivers(){
	    
		if (slideReceiver == null) {
			slideReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent){
					updateCartButton();
				}
			};
		}
		
		if (slideFilter == null){
			slideFilter = new IntentFilter(BusinessConstants.INTENT_CART_SUMMARY_UPDATED);
		}
		
		if (cartFilter == null){
			cartFilter = new IntentFilter(BusinessConstants.INTENT_CART_UPDATED);
		}
		
		if (storeReceiver == null) {
			storeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					updateCartButton();
				}
			};
		}

		if (storeFilter == null) {
			storeFilter = new IntentFilter(
					BusinessConstants.INTENT_STORE_CHANGED);
		}
		
		registerReceiver(slideReceiver, slideFilter);
		registerReceiver(storeReceiver, storeFilter);
		registerReceiver(slideReceiver, cartFilter);
	}
	
	private void unregisterSlideReceivers() {
		ActivityUtil.unregisterActivityReceiver(this, slideReceiver);
		ActivityUtil.unregisterActivityReceiver(this, storeReceiver);
		
	}
	
	/**
	 * Unregisters the subclass receivers, paired with registrations a subclass such as
	 * ProductSearch makes in onSuccess.
	 */
	protected void unregisterReceivers() {
		ActivityUtil.unregisterActivityReceiver(this, productReceiver);
		ActivityUtil.unregisterActivityReceiver(this, cartReceiver);
		
	}

    /**
     * Counterpart of refreshProductHolders: unregisters each non-null holder's receivers, while
     * refresh re-registers its add-item, update and cart receivers.
     */
    protected void recycleProductHolders() {

		for (Object holder : productHolders) {
			ProductListViewHolder productHolder = (ProductListViewHolder)holder;
			if (productHolder != null) {
				productHolder.unregisterReceivers();
			}
		}
	}

	protected void refreshProductHolders() {
		for (int x = 0; x < productHolders.size(); x++){
			ProductListViewHolder holder = (ProductListViewHolder)productHolders.get(x);
			if (holder != null){
			    holder.registerAddItemReceivers();
				holder.registerUpdateReceivers();
				holder.registerCartReceivers();
				
			}
		}
	}

    protected abstract void onSuccess();

	private void updateCartButton() {
	    
	    // Nothing changes unless both the summary and its subtotal exist. Text size is picked by
	    // subtotal length: "$1,234.56" has 9 characters and gets the nine-character size,
	    // "$12,345.67" has 10 and gets the ten-character size. Lengths of 12 or more keep the
	    // current size.
	    if(CartManager.getInstance().getCart().getSummary() != null && CartManager.getInstance().getCart().getSummary().getSubtotal() != null){
	        if(CartManager.getInstance().getCart().getSummary().getSubtotal().length() <= 9){
                cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_nine_char));
                
            }else if(CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 10){
                cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_ten_char));
                
            }else if(CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 11){
                cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_eleven_char));
                
            }
	        
	        cartText.setText(CartManager.getInstance().getCart().getSummary().getSubtotal());
	        
	        if(subtotalText != null){
                // subtotalText is optional. When a subclass sets it, it shows the label, two
                // spaces, then the subtotal.
                subtotalText.setText(getString(R.string.cartScreen_subtotal_text) + "  " + CartManager.getInstance().getCart().getSummary().getSubtotal());
	            
	        }
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The holder list exists only from here on, so the recycle and refresh methods must not
		// run before onCreate.
		productHolders = new ArrayList();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both receiver sets are dropped while paused and registered again in onResume.
		unregisterReceivers();
        unregisterSlideReceivers();

	}

	@Override
	public void onResume() {
		super.onResume();
        registerSlideReceivers();
        
        // The progress spinner on the cart button stays visible while a summary request is
        // pending.
        if (CartManager.getInstance().isSummaryPending())
        {
            navBarCartBtnProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            navBarCartBtnProgress.setVisibility(View.GONE);
        }

        // Applies the current cart summary, so changes broadcast while the activity was paused
        // still show.
        updateCartButton();
        
	}

	public void setViewVisibility(View viewToHide, boolean hideEmptyState) {
		// Passing true hides the given view and shows emptyText, passing false does the reverse.
		// emptyText must have been assigned by the subclass.
		if (hideEmptyState) {
			viewToHide.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);

		} else {
			viewToHide.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}
	}
	
	public void showAlert(String message, DialogInterface.OnClickListener onClickListener) {
        // The dialog is built only on the first call. That call's message and listener stay for
        // the activity's lifetime, and later calls only show it again if it is hidden.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(S2GSlideMainActivity.this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.alert_ok), onClickListener)
                    .create();
        }

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
	
	  public void showAlert(String message) {

	        // With a null listener, the OK button simply closes the dialog.
	        showAlert(message, null);
	    }

	private void handleDefaultDeepLink() {
		ActivityUtil.launchActivityWithAnimation(this, S2GFeaturedActivity.class, false, R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public ListView getProductList()
	{
		return productList;
	}
	
	@Override
	public void onClick(View v) {
		// The superclass handler runs first for every click. Then the search button, the cart
		// layout and either scan button id are matched here.
		super.onClick(v);

		if (v == searchButton) {
			ActivityUtil.launchActivityWithAnimationAndFlags(S2GSlideMainActivity.this, ProductSearch.class, false, R.anim.slide_in_right, R.anim.slide_out_left, true);

		} else if (v == cartButtonLayout) {
			ActivityUtil.launchActivityWithAnimationAndFlags(S2GSlideMainActivity.this, Cart.class, false, R.anim.slide_in_right, R.anim.slide_out_left, true);
			
		} else if (v.getId() == R.id.nav_bar_btn_scan || v.getId() == R.id.slide_home_btn_scan) {
			onScanRequested(0);
			logCategoryHeaderGAEvent("Scan (Mcomm)");
		}
	}

	//handles setup of deep link features
    @Override
    public void onAppEvent(String refEvent, String data) {
    	super.onAppEvent(refEvent, data);

		// Splits the data into key=value pairs. A piece without exactly one "=" is dropped, so
		// "k_key=milk&x&a=b=c" yields only k_key=milk. Nothing further happens when no current
		// store is set.
		String[] listParameters = data.split("&");
		Map<String, String> parameters = new HashMap<String, String>();
		for (String param : listParameters) {
			String parametersParts[] = param.split("=");
			if (parametersParts.length == 2)
				parameters.put(parametersParts[0], parametersParts[1]);
		}
		if (StoreManager.getInstance().getCurrentStore() != null) {
			if (parameters.containsKey("k_key")) {
				String query = parameters.get("k_key");

				StringBuilder customLoggingContent = new StringBuilder();
				// The log payload holds tagged pseudo store id, ad origin and keywords values. A
				// missing ad_origin_key is appended as the text "null".
				customLoggingContent.append("<PseudoStoreId>").append(StoreManager.getInstance().getCurrentStore().getPseudoStoreId())
						.append("</PseudoStoreId>");
				customLoggingContent.append("<AdOrigin>").append(parameters.get("ad_origin_key"))
						.append("</AdOrigin>");
				customLoggingContent.append("<Keywords>").append(query).append("</Keywords>");

				Logger.getInstance().logEvent(LoggerEventId.MCOMM_PLP_LOAD, customLoggingContent.toString());

                
                // Build a URL for the server request.
                StringBuilder productsURL = new StringBuilder(DataUtils.getServiceUrl("products.search"));
                // if the product url already contains a ?,
                // then use &q= in the URL
                if (productsURL.toString().contains("?")) {
                    productsURL.append("&q=").append(DataUtils.urlEncode(query));
                } else {
                    productsURL.append("?q=").append(DataUtils.urlEncode(query));
                }

				// Set up the parameters to launch the ProductListing activity.
				Bundle extras = new Bundle();
				extras.putString("Url", productsURL.toString());
				extras.putString("ActivityContent",
                        "ProductsFromAdLanding");
                extras.putString("ad_origin_key", parameters.get("ad_origin_key"));

                // Set the search query.
                ProductManager.getInstance().setSearchQuery(query);

                // A new Category named from the ad-landing title string becomes the current
                // category before the listing opens.
                Category category = new Category();
                category.setName(getString(R.string.mcNavigation_adLanding_title));
                CategoryManager.getInstance().setCategory(category);

                ActivityUtil.launchActivityWithBundleAnimation(this,
						ProductListing.class, false, extras,
						R.anim.slide_in_right, R.anim.slide_out_left);

            } else {
                // Links without k_key open the featured screen.
                handleDefaultDeepLink();
            }
        }
    }

    @Override
    protected void startLogging() {

        SharedPreferences prefs = DataUtils.getAppPreferences();

        super.startLogging();
        // When the OnShop2Grow preference is set, the nav bar shows search, cart and scan and
        // hides the shopping-list and add-to-list buttons. Scan clicks are routed to onClick here.
        if(prefs.getBoolean("OnShop2Grow", false)) {
            shoppingListButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            cartButtonLayout.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setOnClickListener(this);
            addToListButton.setVisibility(View.GONE);

        }
    }

    /**
     * Kept abstract so each subclass must return its layout resource id.
     */
    @Override
    protected abstract int setupAdView();
}
