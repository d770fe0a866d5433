/*
 * Shows the specials for the category selected in SpecialsListManager. onCreate shows a progress
 * dialog and asks the manager to load items for that category and a store id. The manager answers
 * through onItemsLoaded or onItemsError. onItemsLoaded copies the manager's items into listItems,
 * the list the adapter is built on, splices inline ad rows into it and refreshes the adapter. The
 * title-bar navigation button steps to the next category, clears the old rows and repeats the
 * load, and it stays disabled until a result or the error dialog re-enables it. Add-to-list taps
 * are remembered so onResume can replay one after a login.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.InlineAdsManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.callbacks.CircularItemsDelegate;
import com.altario.p2g.gui.adapters.CircularItemArrayAdapter;
import com.altario.p2g.gui.delegates.ProductRowDelegate;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.util.ActivityUtil;
import com.altario.util.AdParams;
import com.altario.util.AdViewHelper;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the specials of one category, with inline ad rows mixed in. Load results arrive through
 * onItemsLoaded and onItemsError.
 */
public class SpecialsActivity extends P2GSlideMainActivity implements AppEventListener, CircularItemsDelegate, ProductRowDelegate {

    ListView listView;
    private TextView noItemsLabel;
    /**
     * Backing list shared with the adapter: the manager's items plus inline ad containers
     * (LinearLayout) spliced in by insertInlineAds. It is raw-typed because it mixes both kinds,
     * and changes show only after adapter.notifyDataSetChanged.
     */
    private List listItems;
    private CircularItemArrayAdapter adapter;

    private AdViewHelper adViewHelper3;
    /**
     * Wall-clock millis of the latest onResume, passed as the timestamp of every inline ad
     * request.
     */
    private long lastResumeTime;
    private LinearLayout navigationLayout;
    /**
     * Add button of the most recent add-to-list tap; onResume clicks it again once SignInManager
     * reports a login.
     */
    private Button pendingAddButton;

    /**
     * Category whose specials are shown. It is taken from SpecialsListManager in onCreate and
     * replaced by nextCategory on each navigation tap. While it is null, fetchSpecials does
     * nothing.
     */
    private Category category;

    /**
     * Builds one inline ad row for list position count. The container comes from adViewHelper3
     * with this activity as its app-event listener. Its ad view is requested with ad type 3, that
     * position and lastResumeTime. The returned container is inserted directly into listItems.
     */
    private LinearLayout onCountLoaded(int count) {
        LinearLayout container = adViewHelper3.createAdLayout(this, this);
        final PublisherAdView adView2 = (PublisherAdView)container.findViewById(R.id.ad_view_id);
        final AdParams params = new AdParams.Builder().setPosition(count).setTimestamp(lastResumeTime).setAdType(3).build();
        adViewHelper3.loadAd(this, adView2, params);

        return container;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: Retry runs fetchSpecials again with
     * the same category, and Cancel re-enables the navigation button and closes the screen.
     */
    private void showErrorDialog(final String message) {
        new AlertDialog.Builder(this).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fetchSpecials();
            }
        }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (navigationLayout != null) {
                    navigationLayout.setEnabled(true);
                }
                SpecialsActivity.this.finish();
            }
        }).setMessage(message).setCancelable(false).create().show();
    }

    /**
     * Besides setting the title, makes the navigation layout visible and routes its taps to
     * onClick, where they step to the next category.
     */
    private void setupTitleBar(final String categoryName) {
        // For Specials, we set the title name as the category name.
        ((TextView) findViewById(R.id.title_bar_title_text)).setText(categoryName);
        navigationLayout = (LinearLayout)findViewById(R.id.title_bar_navigation_layout);
        navigationLayout.setVisibility(View.VISIBLE);
        navigationLayout.setOnClickListener(this);
    }

    /**
     * Worked example: with start 3, repeat 4 and max 2 on 10 items, an ad goes in at index 3 (size
     * 11). The index then moves to 3+5=8, a second ad goes in there (size 12), and the loop stops
     * at the max, leaving four items between the ads. The +1 steps over the ad just inserted.
     */
    private void insertInlineAds() {
        final InlineAdsManager adsManager = InlineAdsManager.getInstance();
        final boolean isEnabled = adsManager.isInlineAdsEnabled();
        if (isEnabled) {
            final int start = adsManager.getAdStart();
            final int interval = adsManager.getAdRepeat();
            final int maxCount = adsManager.getMaxAdCount();
            int index = start;
            int counted = 0;

            // Insert an ad row after every "interval" items, up to "maxCount" ads
            if (listItems.size() >= index) {
                // No ad is inserted when the list is shorter than the start, and a list exactly
                // start long gets one ad appended at its end. The body runs once before the test,
                // so at least one ad goes in even when maxCount is zero or less.
                do {
                    final LinearLayout ad = onCountLoaded(index);
                    listItems.add(index, ad);
                    index += (interval + 1);
                    ++counted;
                } while (counted < maxCount && index < listItems.size());
            }
        }
    }

    /**
     * Empties the rows of the previous category; the adapter is notified only when there was
     * something to remove.
     */
    private void clearItems() {
        if(!listItems.isEmpty()) {
            listItems.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends rather than replaces, so the list must be emptied before a new category's results
     * arrive, which onClick does.
     */
    private void loadItems() {
        listItems.addAll(SpecialsListManager.getInstance().getItems());
    }

    /**
     * This activity is passed as the delegate, so results come back through onItemsLoaded or
     * onItemsError. A launch carrying a typeNotification extra uses the proximity store id;
     * otherwise the saved StoreId is used, or an empty string if none is saved.
     */
    final void fetchSpecials() {
        if (category != null) {
            // If this activity has been launched from a notification, use the proximity store id; otherwise the saved store id
            final boolean isNotification = getIntent().getSerializableExtra("typeNotification") != null;
            final String storeId = isNotification ? DataUtils.getProximityStoreId() :
                    DataUtils.getAppPreferences().getString("StoreId", "");
            SpecialsListManager.getInstance().loadItems(this, category.getId(), storeId);
        }
    }

    @Override
    public void onProductClicked(int productPosition, String direction, ProductItem item) {
        // Opens the details screen for the tapped product with request code 1, passing its product
        // id, the category id, the source screen and its list position; category must be non-null
        // here.
        final Intent intent = new Intent(this, ProductDetailsActivity.class);
        intent.putExtra(CircularItem.class.getCanonicalName(), item.getProductId());
        intent.putExtra("Category", category.getId());
        intent.putExtra("fromScreen", ProductDetailsEnum.CATEGORY);
        intent.putExtra("Position", productPosition);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount){}


    @Override
    public void onAddToListClicked(Button addButton, ProductListViewHolder holder, String buttonClicked, int position, ProductItem item) {
        final HashMap eventMap = new HashMap() {{
            put("KeyEventCategory", "Category Listing");
            put("KeyEventAction", "Add to List");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }};

        Logger.getInstance().logAnalytics(eventMap);

        // Kept so onResume can click it again after SignInManager reports a login.
        pendingAddButton = addButton;

        // The add itself is done by the quantity handler of the tapped row, tied to the current
        // category id.
        holder.quantityHandlerView.getQuantityHandler().addToList(item, category.getId(), holder);
    }

    @Override
    public void onQuantityButtonClicked(ImageButton itemButton, ProductListViewHolder holder, String buttonClicked, int position, ProductItem item) {
        // Plus and minus share this callback and are told apart by view id; any other button is
        // ignored.
        if(itemButton.getId() == R.id.productRow_plus_button) {
            holder.quantityHandlerView.getQuantityHandler().increaseQuantity(item, holder, false, "Category Listing");
        }
        else if (itemButton.getId() == R.id.productRow_minus_button) {
            holder.quantityHandlerView.getQuantityHandler().decreaseQuantity(item, category.getName(), false, null, holder, "Category Listing");
        }

    }

    @Override
    public void onItemsError(ErrorMessage err) {
        // Codes 204, 400 and 404 get the specials-failed message, and every other code gets the
        // connection-error message; both dialogs offer a retry.
        if (err.getCode() == 204 || err.getCode() == 400 || err.getCode() == 404) {
            String message = getString(R.string.message_getSpecialsCategoriesFailed);
            showErrorDialog(message);
        } else {
            String message = getString(R.string.message_connectionErrorShoppingList);
            showErrorDialog(message);
        }

        // Re-enables the navigation button that onClick disabled before the load.
        if (navigationLayout != null) {
            navigationLayout.setEnabled(true);
        }
    }

    @Override
    public String getMessage() {
        return getResources().getString(R.string.signInAlert_shoppingListItem);
    }

    @Override
    protected int setupAdView() {
        return R.layout.p2g_specials_screen;
    }

    @Override
    public void onItemsLoaded() {
        // Whether the screen is empty is judged from the manager's items; in both branches those
        // items are still appended and ads inserted below.
        if (!SpecialsListManager.getInstance().getItems().isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            noItemsLabel.setVisibility(View.GONE);
            if(DataUtils.isBlank(category.getName())) {
                category.setId(((CircularItem) SpecialsListManager.getInstance().getItems().get(0)).getCategoryId());
            }
            // The title is set here when items are present, which covers the case where onCreate
            // had no category name.
            setupTitleBar(category.getName());
            final String url = "/planning/circular/category/{Category}";
            // The category name, after DataUtils.escapeChar with '&', replaces the {Category}
            // placeholder in the path.
            final String screenName = url.replace("{Category}", DataUtils.escapeChar(category.getName(), '&'));
            Logger.getInstance().logPageView(screenName);

            // Lotame browse event keyed with this screen name and the retailer's ChainID setting,
            // the same shape the splash screen sends.
            Logger.getInstance().logData(new HashMap() {
                {
                    put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                    put("KeyLotameScreenName", screenName);
                    put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
                }});
        } else {
            listView.setVisibility(View.GONE);
            noItemsLabel.setVisibility(View.VISIBLE);
        }
        // Items go in first so insertInlineAds can place ads by their index among them, and the
        // adapter is notified once after both steps.
        loadItems();
        insertInlineAds();
        adapter.notifyDataSetChanged();

        // Posted so it runs after the list has processed the data change; it reselects the current
        // first visible row at offset 0.
        listView.post(new Runnable() {
            public void run() {
                listView.setSelectionFromTop(listView.getFirstVisiblePosition(), 0);
            }
        });
        // Closes the progress dialog shown by onCreate or onClick and re-enables the navigation
        // button.
        ActivityUtil.dismissDialog(this);
        if (navigationLayout != null) {
            navigationLayout.setEnabled(true);
        }
    }

    @Override
    public void onAppEvent(final String s, final String url) {
        // App events from any inline ad row arrive here, and their URL is handed to adViewHelper3.
        adViewHelper3.handleAdUrl(this, url);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; only the navigation layout is acted on here.
        super.onClick(v);
        if (v.getId() == R.id.title_bar_navigation_layout) {
            // The old rows are cleared afterwards because loadItems appends. The button stays
            // disabled until onItemsLoaded, onItemsError or the error dialog re-enables it.
            category = SpecialsListManager.getInstance().nextCategory();
            ActivityUtil.showProgressDialog(this);
            fetchSpecials();
            // disable the navigation button
            v.setEnabled(false);
            // set the current category as the selected category
            SpecialsListManager.getInstance().setSelectedCategory(category);
            clearItems();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listItems and the adapter share one list object, so later changes need only
        // notifyDataSetChanged.
        listItems = new ArrayList();
        adViewHelper3 = new AdViewHelper();
        noItemsLabel = (TextView) findViewById(R.id.specials_screen_no_items_label);
        listView = (ListView) findViewById(R.id.specials_list);
        listView.setItemsCanFocus(true);
        adapter = new CircularItemArrayAdapter(this, listItems, this);
        listView.setAdapter(adapter);
        // The fixed banner loads only when inline ads are off, keyed to the same flag that
        // insertInlineAds checks.
        if (!InlineAdsManager.getInstance().isInlineAdsEnabled()) {
            loadAd(2, R.id.specials_screen_ad_linear_layout);
        }

        category = SpecialsListManager.getInstance().getSelectedCategory();
        // Without a name the title is set later, in onItemsLoaded.
        if (category != null && category.getName() != null) {
            setupTitleBar(category.getName());
        }

        // onItemsLoaded closes this dialog.
        ActivityUtil.showProgressDialog(this);
        fetchSpecials();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timestamp for inline ad requests made after this resume.
        lastResumeTime = Calendar.getInstance().getTimeInMillis();
        if(category != null) {
            Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>" + SpecialsActivity.class.getSimpleName() + "</Name>");

            // A reported login is consumed by resetting the flag, and the pending add button is
            // clicked again to repeat the last add-to-list tap.
            if (SignInManager.getInstance().isLoggedIn()) {
                SignInManager.getInstance().setLoggedIn(false);
                if(pendingAddButton != null) {
                    pendingAddButton.performClick();
                }
            }

            // Redraws the current rows when the manager already holds items; nothing is reloaded.
            if(!SpecialsListManager.getInstance().getItems().isEmpty()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
