/*
 * Activity for browsing a tree of product categories, either regular or specials, chosen by the
 * "ActivityContent" extra. Shared state lives in the CategoryManager singleton: the saved depth
 * (position), a cache of category lists keyed by depth, the selected category, and a stack of
 * opened subcategory names. onResume registers two broadcast receivers, logs the page, then shows
 * a cached list or asks CategoryManager to fetch one. A loaded broadcast goes to onOrdersComplete,
 * which caches and shows the list, and an error broadcast goes to handleResponse. Item clicks
 * either fetch a deeper level or open ProductListing, and back pops one level from the caches.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.gui.adapters.CategoryListArrayAdapter;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Category browse activity. Displays either a top level page or a sub-page.
 */
public class CategoriesBrowse extends S2GSlideMainActivity implements AdapterView.OnItemClickListener {
    
    private ListView categoryList;
    private TextView titleText;
    /**
     * Number of subcategory levels below the top page, where 0 is the top page. It is saved to
     * CategoryManager's position whenever the level changes and read back in onResume.
     */
    private int categoryDepth;
    /**
     * Guards the reload in onResume, which reloads only while this is false. It is set false after
     * a successful load and on a non-204 error.
     */
    private boolean needsReload;
    /**
     * Chosen in onResume at the top page from the "ActivityContent" extra. It is passed to every
     * fetch and to the list adapter.
     */
    boolean specialsMode;
    /**
     * Path logged as the page view. Each click appends "/" plus the category name, and back or
     * opening a product listing removes the last segment. For example, "/mcom/category" becomes
     * "/mcom/category/Dairy".
     */
    StringBuilder breadcrumb;
    private IntentFilter refreshFilter;
    private IntentFilter sessionFilter;
    /**
     * URL of the last fetch started, so the retry button in handleResponse can repeat it.
     */
    String currentUrl = "";
    
    /**
     * Handles the error broadcast. The "Error code" extra defaults to -1 when absent, so a missing
     * code takes the retry-dialog branch.
     */
    private void handleResponse(Intent intent) {
        int status = intent.getIntExtra("Error code", -1);
        
        // 204: the request succeeded but returned no content
        if (status == 204) {
        	ActivityUtil.dismissDialog(this);
            final TextView noCategories = (TextView) findViewById(com.altario.AlbertsonsMarketCircular.R.id.browse_categories_no_content_label);
            categoryList.setVisibility(View.GONE);
            noCategories.setVisibility(View.VISIBLE);
            // Assumes the launching intent carries extras. Any other content value leaves the
            // label text unchanged.
            if ( getIntent().getExtras().get("ActivityContent").equals("Categories") ) { 
                noCategories.setText(getResources().getString(com.altario.AlbertsonsMarketCircular.R.string.message_noCategories));
            }
            else if ( getIntent().getExtras().get("ActivityContent").equals("CategoriesSpecials") ) {
                noCategories.setText(getResources().getString(com.altario.AlbertsonsMarketCircular.R.string.message_noSpecials));
            }
            if (categoryDepth > 0) {
                titleText.setText(CategoryManager.getInstance().getCategory().getName());
            }
        } else {
            ActivityUtil.dismissDialog(this);
            needsReload = false;
            
            // Falls back to a generic connection message when the broadcast carries no
            // ErrorMessage.
            ErrorMessage error = (ErrorMessage) intent.getSerializableExtra("Error Message");
            
            if (error == null) {
                error = new ErrorMessage();
                error.setMessage(getString(com.altario.AlbertsonsMarketCircular.R.string.message_genericConnectionError));
            }
            
            AlertDialog dialog = new AlertDialog.Builder(CategoriesBrowse.this)
            .setMessage(error.getMessage())
            .setCancelable(false)
            .setPositiveButton(getResources().getString(com.altario.AlbertsonsMarketCircular.R.string.alert_retry), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Repeats the failed request with the same mode. Its outcome arrives again
                        // through the registered receivers.
                        CategoryManager.getInstance().fetchCategory(new Object[]{currentUrl, Boolean.valueOf(specialsMode)});
                    }
                })
            .setNegativeButton(getResources().getString(com.altario.AlbertsonsMarketCircular.R.string.alert_cancel), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel only closes the dialog, and the list keeps whatever it showed
                            // before.
                            dialog.dismiss();
                        }
                    })
            .create();
            
            dialog.show();
        }
    }
    
    /**
     * Display categories.
     * 
     * @param categories Category list to display.
     */
    private void showCategories(ArrayList categories) {
        // Rows are built with specialsMode so the adapter can render specials differently.
        // Dismissing here closes the progress dialog shown before a fetch or reload.
        CategoryListArrayAdapter adapter = new CategoryListArrayAdapter(CategoriesBrowse.this, com.altario.AlbertsonsMarketCircular.R.layout.s2g_category_row, categories, specialsMode);
        categoryList.setAdapter(adapter);
        ActivityUtil.dismissDialog(this);
    }
    
    /**
     * Runs when the categories-loaded broadcast arrives. It caches the fresh list under the
     * current depth so back navigation and later resumes can reuse it without fetching.
     */
    final void onOrdersComplete() {
        if (categoryDepth > 0) {
            titleText.setText(CategoryManager.getInstance().getCategory().getName());
        }

        CategoryManager.getInstance().putPage(categoryDepth, CategoryManager.getInstance().getCategories());
        showCategories(CategoryManager.getInstance().getCategories());
        needsReload = false;
    }

    @Override
    protected int setupAdView()
    {
        return R.layout.s2g_categories_listing;
    }
    
    @Override
    protected void onSuccess()
    {
    	// Receivers are created once and kept in the inherited fields productReceiver and
    	// cartReceiver. The first routes loaded broadcasts and the second routes error broadcasts.
    	if(productReceiver == null)
    	{
	        productReceiver = new BroadcastReceiver() 
	        {
	            public void onReceive(Context context, Intent intent) 
	            {
	            	onOrdersComplete();
	            }
	        };
    	}
    	
    	if (cartReceiver == null)
    	{
	    	cartReceiver = new BroadcastReceiver() 
	        {
	            public void onReceive(Context context, Intent intent) 
	            {
	            	handleResponse(intent);
	            }
	        };
    	}
    	
    	if (refreshFilter == null)
    	{
	    	refreshFilter = new IntentFilter(BusinessConstants.ACTION_CATEGORIES_LOADED);
    	}
    	
    	if (sessionFilter == null)
    	{
	    	sessionFilter = new IntentFilter(BusinessConstants.ACTION_CATEGORIES_ERROR);
    	}
    	
    	// Runs on every onResume, before onResume starts any fetch, so the result broadcast is
    	// caught.
    	registerReceiver(productReceiver, refreshFilter);
    	
    	registerReceiver(cartReceiver, sessionFilter);
    }
    
    @Override
    public void onBackPressed() {
        // Below the top page, back pops one level instead of leaving the activity.
        if (categoryDepth > 0) {
                categoryDepth--;
                CategoryManager.getInstance().setPosition(categoryDepth);
                // Restores the list cached for the parent level as the current categories.
                CategoryManager.getInstance().setCategories(CategoryManager.getInstance().getPage(categoryDepth));
                
                if (categoryDepth == 0) {
                    if (specialsMode) {
                        titleText.setText(getString(com.altario.AlbertsonsMarketCircular.R.string.panelView_browseSpecials_text));
                    }
                    else {
                        titleText.setText(getString(com.altario.AlbertsonsMarketCircular.R.string.panelView_browseCategories_text));
                    }
                }
                else {
                    // Entries is a stack of opened subcategory names, and the title becomes the
                    // parent's name. For example, entries [Dairy, Milk] at depth 2 go back to
                    // depth 1 with title "Dairy" and entries [Dairy].
                    if (CategoryManager.getInstance().getEntries().size() > 1) {
                        titleText.setText((CharSequence) CategoryManager.getInstance().getEntries().get(CategoryManager.getInstance().getEntries().size() - 2));
                        CategoryManager.getInstance().getEntries().remove(CategoryManager.getInstance().getEntries().size() - 1);
                    } 
                    else if (CategoryManager.getInstance().getEntries().size() == 1) {
                        titleText.setText((CharSequence) CategoryManager.getInstance().getEntries().get(CategoryManager.getInstance().getEntries().size() - 1));
                        CategoryManager.getInstance().getEntries().remove(0);
                    }
                	// Undoes the empty-state view that a 204 response may have left on the deeper
                	// page.
                	final TextView noCategories = (TextView) findViewById(com.altario.AlbertsonsMarketCircular.R.id.browse_categories_no_content_label);
                    categoryList.setVisibility(View.VISIBLE);
                    noCategories.setVisibility(View.GONE);
                }
                showCategories(CategoryManager.getInstance().getCategories());
                // Drops the last breadcrumb segment, for example "/mcom/category/Dairy/Milk"
                // becomes "/mcom/category/Dairy".
                breadcrumb.delete(breadcrumb.lastIndexOf("/"), breadcrumb.length());
        }
        else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        categoryList = (ListView) findViewById(com.altario.AlbertsonsMarketCircular.R.id.browse_categories_category_list);
        categoryList.setOnItemClickListener(this);
        
        titleText = (TextView) findViewById(com.altario.AlbertsonsMarketCircular.R.id.title_bar_title_text);
        // A new instance starts at the top level with no cached pages, so onResume reads depth 0.
        CategoryManager.getInstance().setPosition(0);
        CategoryManager.getInstance().clearPages();
        
        Object adPlacer = getIntent().getExtras().get("ActivityContent");
        
        // The content type picks the breadcrumb root and the ad placement: 11 for categories, 10
        // for specials.
        if ( adPlacer.equals("Categories") )
        {
            breadcrumb = new StringBuilder("/mcom/category");
        	adPlacement = 11;
        }
        else if ( adPlacer.equals("CategoriesSpecials") )
        {
            breadcrumb = new StringBuilder("/mcom/weeklyad");
        	adPlacement = 10;
        }
        // Ad.
        loadAd(adPlacement, com.altario.AlbertsonsMarketCircular.R.id.browse_categories_ad_layout);
    }

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) 
	{

        ArrayList categories = CategoryManager.getInstance().getCategories();

        // Caches the list being left under the current depth so back can restore it.
        CategoryManager.getInstance().putPage(categoryDepth, categories);

		Category cat = (Category) categories.get(position);

        // Log pageview
        breadcrumb.append("/").append(cat.getName());
        Logger.getInstance().logPageView(breadcrumb.toString());

        // Log data
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", breadcrumb.toString());
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        // Stored so handleResponse and onOrdersComplete can title the deeper page with this
        // category's name.
        CategoryManager.getInstance().setCategory(cat);
        
		// The image URL field carries the node kind here. "Subcategories" fetches a deeper level,
		// using the description as its URL, and "Products" opens a product listing.
		if (cat.getImageUrl().equalsIgnoreCase("Subcategories")) { 
            categoryDepth++;
            // Saving the new depth lets onResume restore this level after returning from another
            // screen.
            CategoryManager.getInstance().setPosition(categoryDepth);
            
            String catName = cat.getName();
            CategoryManager.getInstance().getEntries().add(catName);
                        
            ActivityUtil.showProgressDialog(this);
            currentUrl = cat.getDescription();
            CategoryManager.getInstance().fetchCategory(new Object[]{cat.getDescription(), Boolean.valueOf(specialsMode)});
		}
		else if (cat.getImageUrl().equalsIgnoreCase("Products")) {
		    // Keeps the saved depth at this level so returning from the listing reloads the same
		    // page.
		    CategoryManager.getInstance().setPosition(categoryDepth);
		    
		    Bundle b = new Bundle();

            b.putString("Url", cat.getDescription());
            b.putString("GAEventPath", breadcrumb.toString());
            // The listing keeps the full path; this page's path drops the selected category.
            breadcrumb.delete(breadcrumb.lastIndexOf("/"), breadcrumb.length());
            
            // Maps this screen's content type to the listing's content type so the listing knows
            // whether it came from specials.
            if ( getIntent().getExtras().get("ActivityContent").equals("Categories") ) {
                b.putString("ActivityContent", "ProductsFromCategory");
            }
            else if ( getIntent().getExtras().get("ActivityContent").equals("CategoriesSpecials") ) {
                b.putString("ActivityContent", "ProductsFromCategorySpecials");
            }
            
            ActivityUtil.launchActivityWithBundleAnimation(this, ProductListing.class, false, b, com.altario.AlbertsonsMarketCircular.R.anim.slide_in_right, com.altario.AlbertsonsMarketCircular.R.anim.slide_out_left);
		}                  
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Registers the receivers before the reload below can start a fetch.
        onSuccess();

        // Log pageview
        Logger.getInstance().logPageView(breadcrumb.toString());

        // Log data
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", breadcrumb.toString());
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        // A pending authentication shows a progress dialog and clears the flag so it happens once.
        if (ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
            ActivityUtil.showProgressDialog(this);
            ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
        }
		
		if (needsReload == false) {
            ActivityUtil.showProgressDialog(this);
            // This is 0 after onCreate, otherwise the level last saved by navigation.
            categoryDepth = CategoryManager.getInstance().getPosition();
            
            // Only the top page reads the mode and title from the intent. Deeper levels keep the
            // title set during navigation.
            if (categoryDepth == 0) {
                if ( getIntent().getExtras().get("ActivityContent").equals("Categories") ) {
                    titleText.setText(getString(com.altario.AlbertsonsMarketCircular.R.string.panelView_browseCategories_text));
                    specialsMode = false;
                }
                else if ( getIntent().getExtras().get("ActivityContent").equals("CategoriesSpecials") ) {
                    titleText.setText(getString(com.altario.AlbertsonsMarketCircular.R.string.panelView_browseSpecials_text));
                    specialsMode = true;
                }
                
                // A top page cached earlier is shown directly. Otherwise it is fetched from the
                // service URL for the mode, "categories" or "categories.special".
                if (CategoryManager.getInstance().getPage(categoryDepth) != null) {
                    showCategories(CategoryManager.getInstance().getPage(categoryDepth)); 
                }
                else if (specialsMode == false) {
                    
                    currentUrl = DataUtils.getServiceUrl("categories");
                    CategoryManager.getInstance().fetchCategory(new Object[]{DataUtils.getServiceUrl("categories"), Boolean.valueOf(specialsMode)});
                }
                else {
                    currentUrl = DataUtils.getServiceUrl("categories.special");
                    CategoryManager.getInstance().fetchCategory(new Object[]{DataUtils.getServiceUrl("categories.special"), Boolean.valueOf(specialsMode)});
                }
            }
            else {
                // Below the top page, show the cached page for the saved level, or the current
                // categories when none is cached.
                ArrayList page = CategoryManager.getInstance().getPage(categoryDepth);
                showCategories(page != null ? page : CategoryManager.getInstance().getCategories());
            }
		}
	}
}
