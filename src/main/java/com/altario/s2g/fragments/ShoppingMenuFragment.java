/*
 * Builds the shopping slide-out menu and drives the shop start-up and scan flows through
 * broadcasts. onCreateView turns a fixed list of menu configurations into rows, grouped by
 * category with headers. onResume registers two receivers and, inside S2GFeaturedActivity, fetches
 * an authorization token, then the service entry points, then the cart summary. onPause
 * unregisters the receivers. Scan results become a product URL that is fetched, and the loaded or
 * failed result returns as a broadcast. Error alerts share one dialog field, so only one alert
 * shows at a time.
 */
package com.altario.s2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.GenericMenuItemConfiguration;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.AuthorizationTokenPOSTDelegate;
import com.altario.common.activities.BaseActivity;
import com.altario.common.fragments.BaseMenuFragment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.activities.ProductDetailsFragmentActivity;
import com.altario.s2g.activities.ProductSearch;
import com.altario.s2g.activities.S2GFeaturedActivity;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.util.ActivityUtil;
import com.android.volley.VolleyError;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingMenuFragment extends BaseMenuFragment implements AuthorizationTokenPOSTDelegate {

    /**
     * Handles the cart summary request and loaded actions, the product-by-SKU loaded action and
     * authorization success. It is created once and reused on every resume, so onPause can
     * unregister the same instance.
     */
    private BroadcastReceiver cartReceiver;

    /**
     * Handles the entry points, cart summary, product search and authorization error actions, and
     * routes each to its own alert.
     */
    private BroadcastReceiver errorReceiver;

    /**
     * Matches ACTION_REQUEST_CART_SUMMARY for cartReceiver. Each filter below matches a single
     * action, and the names do not always follow that action.
     */
    private IntentFilter cartUpdateFilter;

    /**
     * Matches ACTION_ENTRY_POINTS_ERROR for errorReceiver.
     */
    private IntentFilter searchErrorFilter;

    /**
     * Matches ACTION_CART_SUMMARY_LOADED for cartReceiver.
     */
    private IntentFilter cartFilter;

    /**
     * Matches ACTION_CART_SUMMARY_ERROR for errorReceiver.
     */
    private IntentFilter errorCodeFilter;

    /**
     * Matches ACTION_PRODUCT_BY_SKU_LOADED for cartReceiver.
     */
    private IntentFilter cartResetFilter;

    /**
     * Matches ACTION_PRODUCT_SEARCH_ERROR for errorReceiver.
     */
    private IntentFilter cartErrorFilter;

    /**
     * The text view of the CART row, captured in onCreateView. openPharmacy writes the subtotal
     * into it, so it must not be used before the view is built.
     */
    private TextView cartTextView;

    /**
     * Starts as an empty Dialog created in onCreateView so that showDialog can call isShowing.
     * Each alert later replaces it.
     */
    private Dialog dialog;

    /**
     * The sku used when retrying a failed product request.
     */
    String pendingSku = "";

    /**
     * tellFriend Method
     * Shows the progress dialog and requests the cart summary.
     */
    final void tellFriend() {
        // Runs when ACTION_REQUEST_CART_SUMMARY arrives. The spinner stays up until the summary
        // loaded or error broadcast dismisses it.
        ActivityUtil.showProgressDialog(getActivity());
        CartManager.getInstance().requestCartSummary(new Object[]{true});
    }

    /**
     * buildShareIntent method
     * Updates the cart label, restarts the cart timer
     * and hides the progress dialog.
     */
    final void buildShareIntent() {
        // Runs on ACTION_CART_SUMMARY_LOADED. The label is refreshed from the newly loaded cart
        // before the timer restarts and the spinner closes.
        openPharmacy();
        CartManager.getInstance().restartTimer();
        ActivityUtil.dismissDialog(getActivity());
    }

    /**
     * openReceipts method
     * Hides the progress dialog and launches Products Details by SKU
     */
    final void openReceipts() {
        // Runs on ACTION_PRODUCT_BY_SKU_LOADED. Only the "ActivityContent" marker goes in the
        // bundle, and the spinner from loadProductBySku is closed before the details screen slides
        // in.
        Bundle bundle = new Bundle();
        bundle.putString("ActivityContent", "ProductDetailsBySku");
        ActivityUtil.dismissDialog(getActivity());
        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), ProductDetailsFragmentActivity.class, false, bundle,
                R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    /**
     * openPharmacy method
     * If the cart summary is available, shows it next to the cart menu label.
     */
    private void openPharmacy() {
        // Each level of the cart is checked for null, and a blank subtotal leaves the label
        // unchanged. Otherwise the label becomes the cart text, two spaces, then the subtotal.
        if (CartManager.getInstance().getCart() != null && CartManager.getInstance().getCart().getSummary() != null
                && !DataUtils.isBlank(CartManager.getInstance().getCart().getSummary().getSubtotal())) {
            cartTextView.setText(getString(R.string.panelView_cart_text)
                    + "  " + CartManager.getInstance().getCart().getSummary().getSubtotal());
        }
    }

    /**
     * shouldShowS2GAlert method
     * Creates the broadcast receivers and intent filters once
     * and registers the receivers with the activity.
     */
    private void shouldShowS2GAlert() {
        // Receivers and filters are built lazily. Repeated resumes register the same objects,
        // which noStoreSelected can later remove.
        if (cartReceiver == null) {
            cartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Dispatches on the action string. Any action not listed is ignored.
                    if (intent.getAction().equals(BusinessConstants.ACTION_REQUEST_CART_SUMMARY)) {
                        tellFriend();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CART_SUMMARY_LOADED)) {
                        buildShareIntent();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_PRODUCT_BY_SKU_LOADED)) {
                        openReceipts();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_AUTHORIZATION_SUCCESS)) {
                        // The success broadcast carries no map, and onTokenReceived does not read
                        // its argument.
                        onTokenReceived(null);
                    }
                }
            };
        }
        if (errorReceiver == null) {
            errorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(BusinessConstants.ACTION_ENTRY_POINTS_ERROR)) {
                        showErrorDialog(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CART_SUMMARY_ERROR)) {
                        showCartSummaryError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_PRODUCT_SEARCH_ERROR)) {
                        showSearchError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_AUTHORIZATION_ERROR)) {
                        // A null error makes handleError fall back to the entry points message.
                        handleError(null);
                    }
                }
            };
        }
        if (cartUpdateFilter == null) {
            cartUpdateFilter = new IntentFilter(BusinessConstants.ACTION_REQUEST_CART_SUMMARY);
        }
        if (searchErrorFilter == null) {
            searchErrorFilter = new IntentFilter(BusinessConstants.ACTION_ENTRY_POINTS_ERROR);
        }
        if (cartFilter == null) {
            cartFilter = new IntentFilter(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        }
        if (errorCodeFilter == null) {
            errorCodeFilter = new IntentFilter(BusinessConstants.ACTION_CART_SUMMARY_ERROR);
        }
        if (cartResetFilter == null) {
            cartResetFilter = new IntentFilter(BusinessConstants.ACTION_PRODUCT_BY_SKU_LOADED);
        }
        if (cartErrorFilter == null) {
            cartErrorFilter = new IntentFilter(BusinessConstants.ACTION_PRODUCT_SEARCH_ERROR);
        }

        // Each receiver is registered once per action it handles. Registration happens in
        // onResume, before any token or cart request below, so no reply is missed.
        getActivity().registerReceiver(cartReceiver, cartUpdateFilter);
        getActivity().registerReceiver(cartReceiver, cartFilter);
        getActivity().registerReceiver(cartReceiver, cartResetFilter);
        getActivity().registerReceiver(errorReceiver, searchErrorFilter);
        getActivity().registerReceiver(errorReceiver, errorCodeFilter);
        getActivity().registerReceiver(errorReceiver, cartErrorFilter);
        // ServicesApiEntryManager reports the token fetched in onResume by these broadcasts.
        getActivity().registerReceiver(cartReceiver, new IntentFilter(BusinessConstants.ACTION_AUTHORIZATION_SUCCESS));
        getActivity().registerReceiver(errorReceiver, new IntentFilter(BusinessConstants.ACTION_AUTHORIZATION_ERROR));
    }

    /**
     * showDialog method
     * If the dialog is not visible to the user, create one and show it.
     *
     * @param builder the builder
     */
    private void showDialog(AlertDialog.Builder builder) {
        // Needs dialog to be non-null, which onCreateView ensures. While an alert is visible the
        // new builder is dropped, so when several errors arrive together only the first is shown.
        if (!dialog.isShowing()) {
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * noStoreSelected method
     * unregisters the broadcast receivers.
     */
    private void noStoreSelected() {
        // Called from onPause, it balances the registrations made in onResume. After this no
        // broadcast reaches the fragment until the next resume.
        ActivityUtil.unregisterActivityReceiver(getActivity(), cartReceiver);
        ActivityUtil.unregisterActivityReceiver(getActivity(), errorReceiver);
    }

    /**
     * showErrorDialog method
     * Shows the entry points error message; OK leaves shopping and goes to the HomeActivity.
     *
     * @param intent the intent
     */
    private void showErrorDialog(Intent intent) {
        // The progress spinner is closed first so the alert is not left under it. A missing "Error
        // Message" extra falls back to the generic entry points text.
        ActivityUtil.dismissDialog(getActivity());
        ErrorMessage errorMessage = (ErrorMessage) intent
                .getSerializableExtra("Error Message");
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_entryPoints));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMessage.getMessage())
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK clears the "OnShop2Grow" preference, stops the cart timer and
                                // leaves shopping for HomeActivity. The dialog cannot be
                                // cancelled, so OK is the only way out.
                                dialog.dismiss();
                                DataUtils.getAppPreferences().edit()
                                        .putBoolean("OnShop2Grow", false).apply();
                                CartManager.getInstance().cancelTimer();
                                ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(), HomeActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
                            }
                        });
        showDialog(builder);
    }

    /**
     * loadProductBySku method
     * shows the progress dialog and fetches the product from the given SKU url
     *
     * @param sku the sku
     */
    private void loadProductBySku(String sku) {
        // The value is kept before fetching so the retry button in showSearchError can send the
        // same request again. From onActivityResult it is the full product URL with the SKU
        // already inserted.
        pendingSku = sku;
        ActivityUtil.showProgressDialog(getActivity());
        ProductManager.getInstance().fetchProduct(new Object[]{sku, "application/vnd.example.grocery-item+json", true});
    }


    /**
     * notSignedInAndNoStore method
     * with a GenericMenuItemConfiguration we are building the UI for the slide out menu
     */
    private void notSignedInAndNoStore() {
        // menuItems is reset before setMenuItems fills it, so a rebuilt view gets no duplicate
        // rows. The order of adds here does not decide the display order, because onCreateView
        // sorts by index and priority.
        menuItems = new ArrayList<>();
        ArrayList<GenericMenuItemConfiguration> s2gMenuItems = new ArrayList<>();
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_P2GPosition",
                getString(R.string.panelView_main_menu_text),
                R.drawable.brandable_navigation_back_arrow, R.color.branded_drawer_s2g_icon, MenuEnum.MAIN_MENU));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelCartPosition",
                getString(R.string.panelView_cart_text), R.drawable.generic_nav_cart_icon, R.color.branded_drawer_s2g_icon, MenuEnum.CART));
        // The scan entry has no title text and uses a selector drawable instead.
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelScanPosition", null,
                R.drawable.brandable_scan_button_selector, R.color.branded_drawer_s2g_icon, MenuEnum.SCAN_AND_SEARCH_BUTTON));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelPastPurchasesPosition",
                getString(R.string.panelView_pastPurchases_text),
                R.drawable.brandable_icon_slider_past_purchases, R.color.branded_drawer_s2g_icon, MenuEnum.PAST_PURCHASES));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelCircularsPosition",
                getString(R.string.panelView_browseSpecials_text),
                R.drawable.brandable_icon_slider_browse_specials, R.color.branded_drawer_s2g_icon, MenuEnum.BROWSE_SPECIALS));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelMyListsPosition",
                getString(R.string.panelView_myLists_text), R.drawable.brandable_icon_slider_my_lists, R.color.branded_drawer_s2g_icon, MenuEnum.MY_LISTS));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelBrowseCategoriesPosition",
                getString(R.string.panelView_browseCategories_text),
                R.drawable.brandable_icon_slider_browse_categories, R.color.branded_drawer_s2g_icon, MenuEnum.BROWSE_CATEGORIES));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelCantFindItPosition",
                getString(R.string.panelView_cantFindIt_text), R.drawable.brandable_icon_slider_cant_find_it, R.color.branded_drawer_s2g_icon, MenuEnum.CANT_FIND_IT));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelManageOrdersPosition",
                getString(R.string.panelView_manageOrders_text),
                R.drawable.brandable_icon_slider_manage_orders, R.color.branded_drawer_s2g_icon, MenuEnum.ORDERS));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelStoreLocatorPosition",
                getString(R.string.homeScreen_locator_text),
                R.drawable.brandable_icon_slider_s2g_store_locator, R.color.branded_drawer_s2g_icon, MenuEnum.LOCATOR_ITEM));
        s2gMenuItems.add(new GenericMenuItemConfiguration("S2G_PanelHomePosition", getString(R.string.panelView_featured_text),
                R.drawable.brandable_icon_slider_s2g_featured, R.color.branded_drawer_s2g_icon, MenuEnum.S2G_HOME_ITEM));
        setMenuItems(s2gMenuItems);
    }

    /**
     * showCartSummaryError method
     * Shows cart summary error message with dialog
     *
     * @param intent the intent
     */
    private void showCartSummaryError(Intent intent) {
        // getExtras must not be null here. When the flag is false, only the spinner is closed and
        // no alert appears.
        boolean showAlert = intent.getExtras().getBoolean("cartSummaryErrorCounter");
        ActivityUtil.dismissDialog(getActivity());
        if (showAlert) {
            ErrorMessage errorMessage = (ErrorMessage) intent
                    .getSerializableExtra("Error Message");
            if (errorMessage == null) {
                errorMessage = new ErrorMessage();
                errorMessage.setMessage(getString(R.string.message_cartSummaryError));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorMessage.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.alert_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Unlike the entry points path, OK here sends the user to
                                    // S2GFeaturedActivity and does not cancel the cart timer.
                                    ActivityUtil.dismissDialog(getActivity());
                                    DataUtils.getAppPreferences().edit()
                                            .putBoolean("OnShop2Grow", false).apply();
                                    ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(), S2GFeaturedActivity.class, true,
                                            R.anim.slide_in_right, R.anim.slide_out_left, true);
                                }
                            });
            showDialog(builder);
        }
    }

    /**
     * showSearchError method
     * Shows the search error with dialog box with error message
     *
     * @param intent the intent
     */
    private void showSearchError(Intent intent) {
        // A missing code reads as -1 and falls into the generic branch below. Only exactly 404
        // gets the no-match alert.
        int errorCode = intent.getIntExtra("Error code", -1);
        ErrorMessage errorMessage = (ErrorMessage) intent
                .getSerializableExtra("Error Message");
        ActivityUtil.dismissDialog(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        if (errorCode == 404) {
            if (errorMessage == null) {
                errorMessage = new ErrorMessage();
                errorMessage.setMessage(getString(R.string.mcSearchController_noMatchAlert_message));
            }
            builder.setMessage(errorMessage.getMessage())
                    .setTitle(
                            getString(R.string.mcSearchController_noMatchAlert_title))
                    .setPositiveButton(
                            getString(R.string.alert_cancel),
                            null)
                    .setNegativeButton(
                            getString(R.string.mcSearchController_noMatchAlert_scanOtherButton_title),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Request code 0 is the value that onActivityResult accepts as
                                    // a scan result, so a new scan flows back into
                                    // loadProductBySku.
                                    scanCallback.onScanRequested(0);
                                }
                            });
        } else {
            if (errorMessage == null) {
                errorMessage = new ErrorMessage();
                errorMessage.setMessage(getString(R.string.message_genericConnectionError));
            }
            builder.setMessage(errorMessage.getMessage())
                    .setPositiveButton(getString(R.string.alert_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry reuses pendingSku, the URL built from the last
                                    // scan.
                                    ActivityUtil.showProgressDialog(getActivity());
                                    // The retry reuses pendingSku unchanged. If nothing was
                                    // scanned yet it is the empty string set at declaration.
                                    ProductManager.getInstance()
                                            .fetchProduct(new Object[]{pendingSku, "application/vnd.example.grocery-item+json",
                                                    true});
                                }
                            }).setNegativeButton(getString(R.string.alert_cancel), null);
        }
        showDialog(builder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows are built in one pass. The menu is rebuilt, sorted by index, then split into
        // runs of equal id, and each run after the first gets a header.
        view = inflater.inflate(R.layout.s2g_shopping_menu, container, false);
        layoutInflater = inflater;
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.shopping_fragment_main_layout);
        // headers[category - 1] labels category 1 onward, so the array needs one entry per
        // category above zero.
        final String[] headers = resources.getStringArray(R.array.s2g_menu_header_array);
        int height = resources.getInteger(R.integer.nav_bar_height);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        notSignedInAndNoStore();
        sortByIndex(menuItems);
        int category = 0;
        int index = 0;
        // Grouping only collects adjacent items whose id equals the current category, so items
        // must already be in ascending id order. For example, ids 0,0,1,2,2 give no header for
        // group 0, headers[0] for group 1 and headers[1] for group 2. A skipped id still adds its
        // header over an empty group.
        while (index < menuItems.size()) {
            List<GenericMenuItem> priorityList = new ArrayList<>();
            // get all items in this category
            while (index < menuItems.size() && menuItems.get(index).getId() == category) {
                priorityList.add(menuItems.get(index));
                index++;
            }
            if (category != 0) {
                // add header to category
                ll.addView(createHeaderView(headers[category - 1]));
            }
            // sort the items by priority
            sortByPriority(priorityList);
            for (GenericMenuItem menuItem : priorityList) {
                View holder = createMenuItemView(menuItem, inflater, getResources().getColor(R.color.white));
                holder.setOnClickListener(this);
                // The main menu row is inserted at index 1 rather than appended, so the layout
                // must already hold at least one child. The row gets a white icon and no
                // disclosure arrow.
                if (menuItem.getCategory() == MenuEnum.MAIN_MENU) {
                    holder.setBackgroundResource(R.drawable.menu_row_s2g_to_p2g_selector);
                    holder.findViewById(R.id.slide_menu_entry_disclosure_indicator)
                            .setVisibility(View.GONE);
                    ((ImageView) holder.findViewById(R.id.slide_menu_entry_image))
                            .setColorFilter(Color.WHITE);
                    ll.addView(holder, 1, rowLayoutParams);
                } else {
                    ll.addView(holder, rowLayoutParams);
                    if (menuItem.getCategory() == MenuEnum.CART) {
                        // The CART row's label is captured here and filled at once if a subtotal
                        // is already known.
                        cartTextView = (TextView) holder.findViewById(R.id.slide_menu_entry_text);
                        openPharmacy();
                    }
                }
            }
            category++;
        }
        // The empty placeholder dialog exists only so that showDialog has an isShowing state to
        // check.
        dialog = new Dialog(getActivity());
        // Each new view resets the summary error count to 3 and marks the user as signed out.
        CartManager.getInstance().setSummaryErrorCount(3);
        SignInManager.getInstance().setLoggedIn(false);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 0 is the scan request
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String sku = data.getStringExtra("barcode");
            if (!DataUtils.isBlank(sku)) {
                // The SKU is spliced into the product.sku service URL. For a template ending in
                // "/items/?isMember=1" and SKU 123, the part before the first "?" gets the SKU,
                // giving "/items/123?isMember=1". Without "?isMember" the SKU is simply appended.
                String url = DataUtils.removePlaceholders(DataUtils.getServiceUrl("product.sku"));
                String urlWithSku;
                if (url.contains("?isMember")) {
                    String emptyUrl = url.substring(0, url.indexOf("?"));
                    String urlEnd = url.substring(url.indexOf("?"), url.length());
                    urlWithSku = emptyUrl + sku + urlEnd;
                } else {
                    urlWithSku = url + sku;
                }
                loadProductBySku(urlWithSku);
            } else {
                // A blank barcode skips the request and shows the invalid SKU alert, which has a
                // single OK that just closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.message_invalidSKU))
                        .setCancelable(false).setPositiveButton(
                        getString(R.string.alert_ok), null);
                showDialog(builder);
            }

        }
    }

    @Override
    public void onTokenReceived(Map response) {
        // This check covers twelve service URLs. If any is blank, the entry points are reloaded
        // for the current store, and their broadcasts lead onward. Only when all twelve are
        // present is the cart summary requested directly.
        if (DataUtils.isBlank(DataUtils.getServiceUrl("categories")) ||
                DataUtils.isBlank(DataUtils.getServiceUrl("categories.special"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("products.search"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("product.sku"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("products.suggest"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("cart"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("cart.merge"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("list.past-purchases"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("list.lists"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("orders"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("checkout"))
                || DataUtils.isBlank(DataUtils.getServiceUrl("fulfillments"))) {
            ActivityUtil.showProgressDialog(getActivity());
            ServicesApiEntryManager.getInstance().loadServicesEntry(new Object[]{
                    StoreManager.getInstance().getCurrentStore(), true});
        } else {
            // The error count is reset to 3 before each direct summary request, as in
            // onCreateView.
            CartManager.getInstance().setSummaryErrorCount(3);
            ActivityUtil.showProgressDialog(getActivity());
            CartManager.getInstance().requestCartSummary(new Object[]{true});
        }
    }

    @Override
    public void handleError(VolleyError error) {
        // A null error, sent by the authorization error broadcast, skips conversion and uses the
        // entry points message. The OK path matches showErrorDialog.
        ErrorMessage errorMessage = error == null ? null : VolleyWebServiceManager.toErrorMessage(error);
        ActivityUtil.dismissDialog(getActivity());
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_entryPoints));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMessage.getMessage())
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                DataUtils.getAppPreferences().edit()
                                        .putBoolean("OnShop2Grow", false).apply();
                                CartManager.getInstance().cancelTimer();
                                ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(), HomeActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
                            }
                        });
        showDialog(builder);
    }

    @Override
    public void onClick(View v) {
        // The category name is set before the inherited click handling runs, then the scan and
        // search buttons are handled here.
        categoryName = "Slideout Navigation";
        super.onClick(v);
        if (v.getId() == R.id.slide_home_btn_scan) {
            // Scanning uses request code 0, the code onActivityResult checks for.
            scanCallback.onScanRequested(0);
            ((BaseActivity) getActivity()).logCategoryMenuGAEvent("Slideout Navigation",
                    "Scan (Mcomm)", "");
        } else if (v.getId() == R.id.slide_home_row_search_btn) {
            ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(), ProductSearch.class, false,
                    R.anim.slide_in_right, R.anim.slide_out_left, true);
            ((BaseActivity) getActivity()).logCategoryMenuGAEvent("Slideout Navigation",
                    "Search Products", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The welcome line shows the current store's message, or the default welcome text when no
        // store is set.
        TextView slidingMenuWelcomeTextView = (TextView) view
                .findViewById(R.id.slidingMenu_welcomeMessage_textView);
        if (StoreManager.getInstance().getCurrentStore() != null) {
            slidingMenuWelcomeTextView.setText(StoreManager.getInstance()
                    .getCurrentStore().getMessage());
        } else {
            slidingMenuWelcomeTextView.setText(resources
                    .getString(R.string.welcome_welcomeLabel_text));
        }
        // Receivers are registered before any request below, so the token, entry point and cart
        // replies can arrive.
        shouldShowS2GAlert();

        // The start-up sequence and page logging run only inside S2GFeaturedActivity. In other
        // hosts the fragment just shows the menu and listens.
        if ((getActivity() instanceof S2GFeaturedActivity)) {
            if (ServicesApiEntryManager.getInstance()
                    .getAuthenticationPending()) {
                // While authentication is pending, the flag is cleared and no new request is sent
                // on this resume.
                ServicesApiEntryManager.getInstance().setAuthenticationPending(
                        false);
            } else if (DataUtils.isBlank(DataUtils
                    .getAuthorizationToken("authorization.token"))) {
                // With no stored token, one is fetched. Its success broadcast calls
                // onTokenReceived, which continues with entry points or the cart summary.
                ActivityUtil.showProgressDialog(getActivity());
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
            } else {
                // This is the same twelve-URL check as onTokenReceived, used when a token already
                // exists.
                if (DataUtils.isBlank(DataUtils.getServiceUrl("categories")) ||
                        DataUtils.isBlank(DataUtils.getServiceUrl("categories.special"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("products.search"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("product.sku"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("products.suggest"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("cart"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("cart.merge"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("list.past-purchases"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("list.lists"))
						|| DataUtils.isBlank(DataUtils.getServiceUrl("orders"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("checkout"))
                        || DataUtils.isBlank(DataUtils.getServiceUrl("fulfillments"))) {
                    ActivityUtil.showProgressDialog(getActivity());
                    ServicesApiEntryManager.getInstance().loadServicesEntry(new Object[]{
                            StoreManager.getInstance().getCurrentStore(), true});
                } else {
                    ActivityUtil.showProgressDialog(getActivity());
                    CartManager.getInstance().requestCartSummary(new Object[]{true});
                }
            }
            Logger.getInstance().logPageView("/mcom/");

            // An anonymous HashMap subclass with an instance initializer fills the event id,
            // screen name and ChainID retailer setting in one expression.
            Logger.getInstance().logData(new HashMap<String, Object>() {
                {
                    put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                    put("KeyLotameScreenName", "/mcom/");
                    put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are removed on every pause and registered again by shouldShowS2GAlert on the
        // next resume.
        noStoreSelected();
    }
}
