/*
 * Holds one product row's views and product, and listens for cart broadcasts about that product,
 * updating the row and the hosting S2GSlideMainActivity when they arrive. Construction adds the
 * holder to the activity's productHolders and registers six receivers on the activity in three
 * pairs: adding an item and its error, updating and removing an item, and cart changes and their
 * error. Each receiver removes its sticky broadcast, reads the Product in ExtraProduct and reacts
 * only when that code matches this holder's product code, ignoring case. The add, update and cart
 * receivers unregister themselves after a match; the other three stay until unregisterReceivers is
 * called.
 */
package com.altario.s2g.gui.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.s2g.activities.Cart;
import com.altario.s2g.activities.S2GSlideMainActivity;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.util.ActivityUtil;

import java.util.List;
import java.util.Timer;

/**
 * Used to hold product information in list views to be used in other parts of the program
 */
public class ProductListViewHolder {

    /**
     * Must be set before any matching broadcast arrives, because every receiver compares the
     * incoming code with this product's code.
     */
    public Product product;
    public boolean stale;
    public int position;
    public S2GSlideMainActivity activity;

    public ImageView productImage;
    public ImageView saleTag;
    public TextView priceText;
    public TextView nameText;
    public TextView sizeText;
    public TextView itemPriceText;
    public Button addToCartButton;
    public Button quantityButton;
    public Button sizesButton;
    public ImageButton minusButton;
    public ImageButton plusButton;
    public RelativeLayout progressLayout;
    public ProgressBar spinner;

    private IntentFilter bookmarkItemFilter;
    private BroadcastReceiver bookmarkItemReceiver;
    private BroadcastReceiver bookmarkItemErrorReceiver;
    private IntentFilter bookmarkItemErrorFilter;
    private IntentFilter cartFilter;
    private BroadcastReceiver cartReceiver;
    private IntentFilter cartUpdateErrorFilter;
    private BroadcastReceiver cartUpdateErrorReceiver;
    private IntentFilter updateItemFilter;
    private BroadcastReceiver updateItemReceiver;
    private IntentFilter removeItemFilter;
    private BroadcastReceiver removeItemReceiver;
    public Timer updateTimer = new Timer();
    /**
     * When true, receivers also switch the spinner and item price text, replace the stored product
     * on success, and on removal may add a cart section; when false they leave those alone.
     */
    boolean showProgress;

    public ProductListViewHolder(S2GSlideMainActivity context, boolean showProgress) {
        activity = context;
        this.showProgress = showProgress;
        // Receivers are registered during construction while view fields such as progressLayout
        // and spinner are still null, so the caller must assign them before a matching broadcast
        // arrives.
        activity.productHolders.add(this);
        registerAddItemReceivers();
        registerUpdateReceivers();
        registerCartReceivers();
    }

    /**
     * Each receiver and filter is created only once, so calling this again registers the same
     * objects again.
     */
    public void registerAddItemReceivers() {
        // Create the receiver if it is null
        if (bookmarkItemReceiver == null) {

            bookmarkItemReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Removing the sticky broadcast keeps it from being delivered again to
                    // receivers registered later.
                    context.removeStickyBroadcast(intent);

                    Product product = (Product)intent.getSerializableExtra("ExtraProduct");
                    if (product.getCode().equalsIgnoreCase(ProductListViewHolder.this.product.getCode())) {
                        if (showProgress) {
                            // Set to added
                            spinner.setVisibility(View.INVISIBLE);
                            itemPriceText.setVisibility(View.VISIBLE);
                            // Replaces the held product with the copy carried by the broadcast.
                            setProduct(product);
                        }
                        progressLayout.setVisibility(View.GONE);
                        // Only the success receiver unregisters after its first match; the
                        // add-error receiver stays registered.
                        ActivityUtil.unregisterActivityReceiver(activity, bookmarkItemReceiver);
                    }
                }
            };

        }

        // Create the filter if it is null
        if (bookmarkItemFilter == null) {
            bookmarkItemFilter = new IntentFilter(BusinessConstants.j);
        }

        // Create the receiver if it is null
        if (bookmarkItemErrorReceiver == null) {

            bookmarkItemErrorReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    context.removeStickyBroadcast(intent);

                    // Validate Error
                    intent.getIntExtra("Error code", -1);
                    // A missing error message is replaced below with the generic add-items error
                    // string.
                    ErrorMessage errorMessage = (ErrorMessage)intent.getSerializableExtra("Error Message");

                    Product product = (Product)intent.getSerializableExtra("ExtraProduct");
                    if (product.getCode().equalsIgnoreCase(ProductListViewHolder.this.product.getCode())) {
                        progressLayout.setVisibility(View.GONE);
                        if (showProgress) {
                            spinner.setVisibility(View.GONE);
                            itemPriceText.setVisibility(View.VISIBLE);
                        }
                        ActivityUtil.dismissDialog(activity);
                        // Invalidating the list makes every visible row redraw from current data
                        // after the failed add.
                        activity.getProductList().invalidateViews();
                        if (errorMessage == null) {
                            errorMessage = new ErrorMessage();
                            errorMessage.setMessage(context
                                    .getString(R.string.message_addItemsError));
                        }

                        ActivityUtil.dismissDialog(activity);
                        activity.showAlert(errorMessage.getMessage());
                    }
                }
            };
        }

        // Create the filter if it is null
        if (bookmarkItemErrorFilter == null) {
            bookmarkItemErrorFilter = new IntentFilter(BusinessConstants.k);
        }
        // Register the receiver
        activity.registerReceiver(bookmarkItemReceiver, bookmarkItemFilter);
        activity.registerReceiver(bookmarkItemErrorReceiver, bookmarkItemErrorFilter);
    }

    // Set the ProductListViewHolder product
    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Saves the old display name and code in CartManager and marks it as restoring, then renames
     * the product in place and shows the new name on the sizes button. The product passed to
     * deleteItem already carries the new name and code, so the old values survive only as
     * CartManager's saved value and target. The first array element is whatever the product's
     * extras hold under "self".
     */
    public void updateProduct(Product oldProduct, String newProductName, String newCode) {
        CartManager.getInstance().setSavedValue(oldProduct.getDisplayName());
        CartManager.getInstance().setSavedTarget(oldProduct.getCode());
        CartManager.getInstance().setRestoring(true);
        oldProduct.setDisplayName(newProductName);
        oldProduct.setCode(newCode);
        sizesButton.setText(oldProduct.getDisplayName());
        CartManager.getInstance().deleteItem(new Object[] {
                oldProduct.getExtras().get("self"), oldProduct
        });
    }

    public void registerUpdateReceivers() {
        if (updateItemReceiver == null) {

            updateItemReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {
                    context.removeStickyBroadcast(intent);
                    final Product product = (Product)intent.getSerializableExtra("ExtraProduct");
                    // On a match the list is redrawn, any dialog is dismissed and this receiver
                    // unregisters itself.
                    if (product.getCode().equalsIgnoreCase(ProductListViewHolder.this.product.getCode())) {

                        activity.getProductList().invalidateViews();

                        ActivityUtil.dismissDialog(activity);
                        ActivityUtil.unregisterActivityReceiver(activity, updateItemReceiver);
                    }
                }
            };

        }

        // Create the filter if it is null
        if (updateItemFilter == null) {
            updateItemFilter = new IntentFilter(BusinessConstants.l);
        }

        if (removeItemReceiver == null) {

            removeItemReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {
                    context.removeStickyBroadcast(intent);
                    final Product product = (Product)intent.getSerializableExtra("ExtraProduct");
                    if (product.getCode().equalsIgnoreCase(ProductListViewHolder.this.product.getCode())) {

                        // With showProgress set, the activity must be a Cart because of the cast
                        // below.
                        if (showProgress) {

                            String productCategory = (String)intent
                                    .getSerializableExtra("DeletedProductCategory");
                            // The category from DeletedProductCategory must have a list in the
                            // cart's line items, since its size is read; a size of exactly 1 calls
                            // addSection for that category.
                            List cartList = ((List)CartManager.getInstance().getCart().getLineItems()
                                    .get(productCategory));

                            if (cartList.size() == 1) {
                                ((Cart)activity).addSection(productCategory);
                            }
                        }

                        // After a match, the row's progress is hidden and the list is redrawn and
                        // then hidden through setViewVisibility. An alert shows the broadcast's
                        // error message or, when there is none, the cart-update error string.
                        progressLayout.setVisibility(View.GONE);
                        ActivityUtil.dismissDialog(activity);
                        activity.getProductList().invalidateViews();
                        activity.setViewVisibility(activity.getProductList(), false);
                        ErrorMessage errorMessage = (ErrorMessage)intent
                                .getSerializableExtra("Error Message");
                        if (errorMessage == null) {
                            errorMessage = new ErrorMessage();
                            errorMessage.setMessage(context
                                    .getString(R.string.message_cartUpdateError));
                        }
                        activity.showAlert(errorMessage.getMessage());
                    }
                }
            };
        }
        if (removeItemFilter == null) {
            removeItemFilter = new IntentFilter(BusinessConstants.o);
        }
        activity.registerReceiver(updateItemReceiver, updateItemFilter);
        activity.registerReceiver(removeItemReceiver, removeItemFilter);
    }

    public void registerCartReceivers() {

        // Create the receiver if it is null
        if (cartReceiver == null) {

            cartReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {
                    context.removeStickyBroadcast(intent);

                    Product product = (Product)intent.getSerializableExtra("ExtraProduct");
                    if (product.getCode().equalsIgnoreCase(ProductListViewHolder.this.product.getCode())) {

                        if (showProgress) {
                            // On success the stored product is replaced by the broadcast's copy
                            // before the spinner is hidden and the price is shown.
                            setProduct(product);
                            spinner.setVisibility(View.INVISIBLE);
                            itemPriceText.setVisibility(View.VISIBLE);
                        }
                        // The cart receiver unregisters itself on its first match;
                        // cartUpdateErrorReceiver stays registered.
                        ActivityUtil.unregisterActivityReceiver(activity, cartReceiver);
                        activity.getProductList().invalidateViews();
                    }
                }
            };

        }

        // Create the filter if it is null
        if (cartFilter == null) {
            cartFilter = new IntentFilter(BusinessConstants.p);
        }

        // Create the receiver if it is null
        if (cartUpdateErrorReceiver == null) {

            cartUpdateErrorReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {

                    context.removeStickyBroadcast(intent);

                    // Validate Error
                    intent.getIntExtra("Error code", -1);
                    // Falls back to the cart-update error string when the broadcast carries no
                    // message.
                    ErrorMessage errorMessage = (ErrorMessage)intent.getSerializableExtra("Error Message");
                    Product product = (Product)intent.getSerializableExtra("ExtraProduct");
                    if (product.getCode().equalsIgnoreCase(ProductListViewHolder.this.product.getCode())) {
                        if (showProgress) {
                            spinner.setVisibility(View.GONE);
                            itemPriceText.setVisibility(View.VISIBLE);
                        }
                        activity.getProductList().invalidateViews();

                        ActivityUtil.dismissDialog(activity);
                        if (errorMessage == null) {
                            errorMessage = new ErrorMessage();
                            errorMessage.setMessage(context
                                    .getString(R.string.message_cartUpdateError));
                        }
                        activity.showAlert(errorMessage.getMessage());
                    }
                }
            };
        }

        // Create the filter if it is null
        if (cartUpdateErrorFilter == null) {
            cartUpdateErrorFilter = new IntentFilter(BusinessConstants.q);
        }

        activity.registerReceiver(cartReceiver, cartFilter);
        activity.registerReceiver(cartUpdateErrorReceiver, cartUpdateErrorFilter);
    }

    // Unregister the Broadcast Listeners
    public void unregisterReceivers() {
        // Passes all six receivers, including the three that unregister themselves after a match.
        ActivityUtil.unregisterActivityReceiver(activity, bookmarkItemReceiver);
        ActivityUtil.unregisterActivityReceiver(activity, bookmarkItemErrorReceiver);
        ActivityUtil.unregisterActivityReceiver(activity, cartReceiver);
        ActivityUtil.unregisterActivityReceiver(activity, cartUpdateErrorReceiver);
        ActivityUtil.unregisterActivityReceiver(activity, updateItemReceiver);
        ActivityUtil.unregisterActivityReceiver(activity, removeItemReceiver);
    }

}
