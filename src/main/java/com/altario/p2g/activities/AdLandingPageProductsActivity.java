/*
 * Shows the products of one ad campaign for the current store, loaded asynchronously. onCreate
 * wires the adapter to the items list and registers a receiver for the loaded and failed
 * broadcasts. It then shows a progress dialog and asks AdLandingPageProductsManager to load. The
 * receiver dismisses the dialog, refills items and switches between the list and the empty label.
 * Row callbacks open product details or pass quantity changes to the row's quantity handler.
 */
package com.altario.p2g.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.p2g.business.AdLandingPageProductsManager;
import com.altario.p2g.business.BusinessConstants;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.gui.adapters.FeaturedProductArrayAdapter;
import com.altario.p2g.gui.delegates.ProductRowDelegate;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of an ad campaign (the "acid_key" extra) for the current store; a product opens its
 * details and can be put on the list.
 */
public class AdLandingPageProductsActivity extends P2GSlideMainActivity implements ProductRowDelegate {
    /**
     * Shared by reference with the adapter, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private final List items = new ArrayList();
    private FeaturedProductArrayAdapter adapter;
    private TextView noItemsLabel;
    private ListView listView;

    private final BroadcastReceiver productsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityUtil.dismissDialog(AdLandingPageProductsActivity.this);
            // Cleared on both outcomes, so a failure leaves an empty list and the no-items label
            // rather than stale products.
            items.clear();
            if (BusinessConstants.ACTION_AD_PRODUCTS_LOADED.equals(intent.getAction())) {
                items.addAll(AdLandingPageProductsManager.getInstance().getProducts());
            } else {
                showAdProductsFailedAlert();
            }
            adapter.notifyDataSetChanged();
            // Exactly one of the label and the list is visible, chosen by whether any products
            // arrived.
            noItemsLabel.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    protected int setupAdView() {
        return R.layout.p2g_specials_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.mcNavigation_adLanding_title));
        noItemsLabel = (TextView) findViewById(R.id.specials_screen_no_items_label);
        noItemsLabel.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.specials_list);
        adapter = new FeaturedProductArrayAdapter(this, items, this);
        listView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(BusinessConstants.ACTION_AD_PRODUCTS_LOADED);
        filter.addAction(BusinessConstants.ACTION_AD_PRODUCTS_FAILED);
        // Registered before loadProducts is called, so a broadcast sent by the load cannot arrive
        // before anyone listens.
        registerReceiver(productsReceiver, filter);

        // Falls back to the retailer's DefaultStoreId setting when no store is selected.
        String storeNumber = StoreManager.getInstance().getCurrentStore() != null
                ? StoreManager.getInstance().getCurrentStore().getStoreId()
                : ConfigurationManager.getInstance().getRetailerSetting("DefaultStoreId");
        ActivityUtil.showProgressDialog(this);
        AdLandingPageProductsManager.getInstance().loadProducts(getIntent().getStringExtra("acid_key"), storeNumber);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so a late broadcast no longer reaches the views of
        // a destroyed screen.
        ActivityUtil.unregisterContextReceiver(this, productsReceiver);
        super.onDestroy();
    }

    @Override
    public void onProductClicked(int position, String searchField, ProductItem product) {
        // The details screen receives the source screen, the row position, the category id and the
        // product id keyed by ProductItem's canonical name.
        Bundle bundle = new Bundle();
        bundle.putSerializable("fromScreen", ProductDetailsEnum.AD_LANDING_PAGE);
        bundle.putInt("Position", position);
        bundle.putLong("Category", product.getCategoryId());
        bundle.putLong(ProductItem.class.getCanonicalName(), product.getProductId());
        ActivityUtil.launchActivityWithBundleAnimation(this, ProductDetailsActivity.class, false, bundle,
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onAddToListClicked(Button addListButton, ProductListViewHolder productHolder, String searchField,
            int position, ProductItem item) {
        // Adding goes through addAdProduct with the product's own category id.
        productHolder.quantityHandlerView.getQuantityHandler().addAdProduct(item, item.getCategoryId(), productHolder);
    }

    @Override
    public void onQuantityButtonClicked(ImageButton imageButton, ProductListViewHolder productHolder, String searchField,
            int position, ProductItem item) {
        // The button is told apart by view id; a button with any other id changes nothing.
        if (imageButton.getId() == R.id.productRow_plus_button) {
            productHolder.quantityHandlerView.getQuantityHandler().increaseQuantity(item, productHolder, false, "Ad Landing Page");
        } else if (imageButton.getId() == R.id.productRow_minus_button) {
            productHolder.quantityHandlerView.getQuantityHandler().decreaseQuantity(item, item.getCategoryName(), false,
                    null, productHolder, "Ad Landing Page");
        }
    }

    @Override
    public String getMessage() {
        return getString(R.string.signInAlert_shoppingListItem);
    }
}
