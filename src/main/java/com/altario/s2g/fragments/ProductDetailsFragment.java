/*
 * Shows one product as a slide of ProductDetailsFragmentActivity's pager, fills its views from a
 * Product handed in through setProduct, and turns add, plus, minus and size taps into CartManager
 * requests. Each tap first edits the shared Product and the local cart map so the screen updates
 * at once. Results come back as broadcasts registered in onResume and dropped in onPause. Because
 * every resumed slide gets the same broadcasts, each handler compares the broadcast's product with
 * this slide's by the start date value before touching views. The product's position value is
 * shown and changed as the quantity, and its taxable, limited, featured and available flags drive
 * the spinner, progress and delayed-update bookkeeping.
 */
package com.altario.s2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.ProductLabel;
import com.altario.common.views.BackAwareEditText;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.activities.ProductDetailsFragmentActivity;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.gui.adapters.SizesArrayAdapter;
import com.altario.s2g.gui.misc.ResizeButtonAnimation;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One fragment per pager slide. Create it with newInstance, give it its product with setProduct
 * before the view is built, and host it only in ProductDetailsFragmentActivity, since onAttach
 * casts the host to that class.
 */
@SuppressWarnings("RedundantCast")
public class ProductDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach; receivers, dialogs, alerts, notes editing and pager refreshes all go
     * through it, so it must be set before onResume registers the receivers.
     */
    ProductDetailsFragmentActivity activity;
    /**
     * Held by reference and edited in place by taps and broadcasts; the add path puts this same
     * object into CartManager's line item lists, so later edits also show there.
     */
    Product product;

    // Display Elements
    TextView lineTotal;
    /**
     * Shows the product's display name; hidden when the product has no labels or is not selected,
     * and opens the size chooser when tapped.
     */
    Button sizeButton;
    /**
     * Its width is animated to 0 after a successful add and back out on removal; onCreateView also
     * sets width 0 whenever the quantity is above zero.
     */
    Button addToCartButton;
    /**
     * Disabled and washed out once the quantity reaches the max_quantity resource, and re-enabled
     * when minus brings it below.
     */
    ImageButton plusButton;
    ImageButton minusButton;

    // Progress Elements
    LinearLayout addUpdateProgress;
    /**
     * Shown only after the add animation collapses the add button, and hidden again whenever the
     * quantity drops to 0.
     */
    LinearLayout addNotesLayout;
    /**
     * Takes the line total's place while a cart update is pending; only cart slides flip between
     * the two.
     */
    ProgressBar spinner;

    // Member Objects
    int positionInFragment;
    /**
     * Inflated in onCreateView; refreshProduct, populateLabels and showNutritionWebView look views
     * up from it, so they fail if a broadcast reaches them before the view exists.
     */
    private ViewGroup rootView;
    /**
     * Read from the arguments in onCreate; picks the cart-screen behaviour for line totals,
     * removal and the size dialog.
     */
    private boolean fromCart;
    private Button qtyButton;
    private Resources resources;
    /**
     * Set on the first successful populateLabels run so later product refreshes do not append a
     * second copy of the label views.
     */
    private boolean labelsAdded;

    // Data Sync
    protected BroadcastReceiver productReceiver;
    protected BroadcastReceiver cartReceiver;
    /**
     * Each filter matches one action and is built once in registerReceivers; each is paired with
     * one of the two receivers there.
     */
    private IntentFilter productFilter;
    private IntentFilter cartFilter;
    private IntentFilter addFilter;
    private IntentFilter removeFilter;
    private IntentFilter addErrorFilter;
    private IntentFilter removeErrorFilter;
    private IntentFilter quantityFilter;

    /**
     * Matches ADD_ITEM_FAILED_INTENT, which productReceiver sends to onCartRefresh.
     */
    private IntentFilter cartRefreshFilter;
    private IntentFilter nutritionFilter;

    // Auxiliary Member Objects
    public Timer timer = new Timer();
    /**
     * Set once the web view has been loaded; showNutritionWebView does nothing after that, even if
     * the nutrition value changes.
     */
    private boolean nutritionLoaded;

    /**
     * Runs on CURRENT_PRODUCT_UPDATED_INTENT. It copies tags, promo, validity, disclaimer and sale
     * flag from ProductManager's current product into this slide's product, rebuilds the label
     * area, then chooses a nutrition path: a non-blank end date value is shown directly, a
     * nutrition key in the extras triggers a fetch, and with neither the fourth divider is made
     * visible.
     */
    final void refreshProduct() {
        // Handle a change in the product content.

        // Only refresh the product that ProductManager has refreshed.
        if (!product.getStartDate().equalsIgnoreCase(ProductManager.getInstance().getCurrentProduct().getStartDate())) {
            // Every slide receives the update, so slides whose start date value differs from the
            // current product's leave their product untouched.
            return;
        }

        // These copies mutate the product populateLabels reads next; they also reach any cart line
        // item list holding the same object.
        product.setTags(ProductManager.getInstance().getCurrentProduct().getTags());
        product.setPromoText(ProductManager.getInstance().getCurrentProduct().getPromoText());
        product.setValidityText(ProductManager.getInstance().getCurrentProduct().getValidityText());
        product.setDisclaimer(ProductManager.getInstance().getCurrentProduct().getDisclaimer());
        product.setOnSale(ProductManager.getInstance().getCurrentProduct().isOnSale());

        // Builds labels only if none were added yet and the copied tags are non-empty.
        populateLabels(product);

        // The end date value is loaded into the nutrition web view as HTML; if it is already
        // filled no fetch is needed.
        if (!DataUtils.isBlank(product.getEndDate())) {
            showNutritionWebView(product);
        } else if (!DataUtils.isBlank((String) product.getExtras().get("product.nutrition.id"))
                || !DataUtils.isBlank((String) product.getExtras().get("nutrition"))) {

            if (DataUtils.isBlank(product.getEndDate())) {
                // The fetched data returns asynchronously as PRODUCT_NUTRITION_LOADED_INTENT,
                // handled by onNutritionLoaded.
                loadNutrition();
            }
        } else {
            rootView.findViewById(R.id.product_details_divider_4).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Target of CART_UPDATED_INTENT from cartReceiver.
     */
    final void onCartChanged() {
        // Nothing to do when the cart changes.
    }

    /**
     * Runs after each add-success broadcast. If addProductWithSize had set the restoring flag, it
     * clears it and refreshes the pager through the adapter returned by unregisterSlideReceivers,
     * so the slide is rebuilt with the new size.
     */
    private void resetCartProgress() {
        if (CartManager.getInstance().isRestoring()) {
            CartManager.getInstance().setRestoring(false);
            activity.unregisterSlideReceivers().notifyDataSetChanged();
        }
    }

    /**
     * Chooses the analytics category from the activity's "ActivityContent" extra, which must be
     * present because equals is called on it: ById gives Browse Category, BySku and FromSearch
     * give Search, FromSpecials gives Browse Specials, FromAdLandingPage gives Advertisement plus
     * an extra tagged event. Other values log no analytics event, but the data event at the end is
     * logged for every add.
     */
    private void logAddToCart() {

        // Final so the anonymous map initializers below can capture it.
        final String productId = product.getStartDate();

        if (activity.getIntent().getExtras().get("ActivityContent").equals("ProductDetailsById")) {
            // Analytics
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Browse Category");
                put("KeyEventAction", "Add to Cart");
                put("KeyEventLabel", productId);
                put("KeyEventValue", -1);
            }});
        } else if (activity.getIntent().getExtras().get("ActivityContent").equals("ProductDetailsBySku")) {
            // Analytics
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Search");
                put("KeyEventAction", "Add to Cart");
                put("KeyEventLabel", productId);
                put("KeyEventValue", -1);
            }});
        } else if (activity.getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSearch")) {
            // Analytics
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Search");
                put("KeyEventAction", "Add to Cart");
                put("KeyEventLabel", productId);
                put("KeyEventValue", -1);
            }});
        } else if (activity.getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromSpecials")) {
            // Analytics
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Browse Specials");
                put("KeyEventAction", "Add to Cart");
                put("KeyEventLabel", productId);
                put("KeyEventValue", -1);
            }});
        } else if (activity.getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromAdLandingPage")) {
            // Analytics
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Advertisement");
                put("KeyEventAction", "Add to Cart");
                put("KeyEventLabel", productId);
                put("KeyEventValue", -1);
            }});

            // ----- mComm Logging -----
            StringBuilder b = new StringBuilder();
            b.append("<PseudoStoreId>").append(StoreManager.getInstance().getCurrentStore().getPseudoStoreId()).append("</PseudoStoreId>");
            b.append("<Keywords>").append(ProductManager.getInstance().getSearchQuery()).append("</Keywords>");
            b.append("<AdOrigin>").append(activity.getIntent().getExtras().get("ad_origin_key")).append("</AdOrigin>");
            b.append("<ProductId>").append(product.getUnitPrice()).append("</ProductId>");
            Logger.getInstance().logEvent(LoggerEventId.MCOMM_PLP_ADD, b.toString());
        }

        // Lotame
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_ADD_TO_CART);
            put("KeyLotameCategoryId", product.getCategory());
            put("KeyLotameBrandId", product.getName());
        }});
    }

    /**
     * Position and the cart setting go into the arguments bundle, which the framework keeps across
     * fragment recreation; onCreate reads them back. The product is not in the bundle and has to
     * be supplied with setProduct.
     */
    public static ProductDetailsFragment newInstance(int position, boolean fromCartSetting) {
        ProductDetailsFragment f = new ProductDetailsFragment();

        // Supply arguments as an argument.
        Bundle args = new Bundle();
        args.putInt("positionKey", position);
        args.putBoolean("fromCartKey", fromCartSetting);
        f.setArguments(args);

        return f;
    }

    /**
     * Called from every onResume. Receivers and filters are built only the first time, then
     * re-registered. productReceiver dispatches product update, nutrition loaded, add succeeded,
     * add-list-item failed and add-item failed; cartReceiver dispatches cart updated, quantity
     * changed and cart add error. Actions with no matching branch are ignored.
     */
    private void registerReceivers() {
        if (productReceiver == null) {
            productReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each branch compares the incoming action with equals, so dispatch depends
                    // only on the action string.
                    if (intent.getAction().equals(BusinessConstants.CURRENT_PRODUCT_UPDATED_INTENT)) {
                        refreshProduct();
                    } else if (intent.getAction().equals(BusinessConstants.PRODUCT_NUTRITION_LOADED_INTENT)) {
                        onNutritionLoaded(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ADD_ITEM_SUCCEEDED_INTENT)) {
                        handleAddResult(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ADD_LIST_ITEM_FAILED_INTENT)) {
                        onAddFailed(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ADD_ITEM_FAILED_INTENT)) {
                        onCartRefresh(intent);
                    }
                }
            };
        }

        if (cartReceiver == null) {
            cartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(BusinessConstants.CART_UPDATED_INTENT)) {
                        onCartChanged();
                    } else if (intent.getAction().equals(BusinessConstants.CART_QUANTITY_CHANGED)) {
                        handleRemoveError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.CART_ADD_ERROR)) {
                        handleAddError(intent);
                    }
                }
            };
        }

        if (productFilter == null) {
            productFilter = new IntentFilter(BusinessConstants.CURRENT_PRODUCT_UPDATED_INTENT);
        }
        if (cartFilter == null) {
            cartFilter = new IntentFilter(BusinessConstants.CART_UPDATED_INTENT);
        }
        if (nutritionFilter == null) {
            nutritionFilter = new IntentFilter(BusinessConstants.PRODUCT_NUTRITION_LOADED_INTENT);
        }
        if (addFilter == null) {
            addFilter = new IntentFilter(BusinessConstants.ADD_ITEM_SUCCEEDED_INTENT);
        }
        if (removeFilter == null) {
            removeFilter = new IntentFilter(BusinessConstants.ADD_LIST_ITEM_FAILED_INTENT);
        }
        if (addErrorFilter == null) {
            addErrorFilter = new IntentFilter(BusinessConstants.CART_LOADED_INTENT);
        }
        if (cartRefreshFilter == null) {
            cartRefreshFilter = new IntentFilter(BusinessConstants.ADD_ITEM_FAILED_INTENT);
        }
        if (removeErrorFilter == null) {
            removeErrorFilter = new IntentFilter(BusinessConstants.CART_ADD_ERROR);
        }
        if (quantityFilter == null) {
            quantityFilter = new IntentFilter(BusinessConstants.CART_QUANTITY_CHANGED);
        }

        // Registering the same receiver with several filters is allowed; for sticky broadcasts the
        // last sticky intent is delivered on registration, which is why the handlers remove the
        // sticky broadcast they handle.
        activity.registerReceiver(productReceiver, productFilter);
        activity.registerReceiver(cartReceiver, cartFilter);
        activity.registerReceiver(productReceiver, nutritionFilter);
        activity.registerReceiver(productReceiver, addFilter);
        activity.registerReceiver(cartReceiver, addErrorFilter);
        activity.registerReceiver(productReceiver, removeFilter);
        activity.registerReceiver(cartReceiver, removeErrorFilter);
        activity.registerReceiver(productReceiver, cartRefreshFilter);
        activity.registerReceiver(cartReceiver, quantityFilter);
    }

    /**
     * Unregistering a receiver drops every filter it was registered with, so these two calls undo
     * all nine registrations.
     */
    private void unregisterReceivers() {
        ActivityUtil.unregisterActivityReceiver(activity, productReceiver);
        ActivityUtil.unregisterActivityReceiver(activity, cartReceiver);
    }

    /**
     * Handles ADD_ITEM_SUCCEEDED_INTENT. It removes the sticky broadcast so a later registration
     * is not handed it again, then, for the matching slide only, restores the cart line total,
     * hides the add progress and collapses the add button to reveal the quantity controls.
     * resetCartProgress runs whether or not the product matched.
     */
    private void handleAddResult(Intent intent) {
        activity.removeStickyBroadcast(intent);

        // Confirm we should be handling product data, as the broadcast is listened to by all ProductDetailsFragmentActivity
        // slides in ViewPager.
        Product temp = (Product) intent.getSerializableExtra("ExtraProduct");
        // The intent must carry an "ExtraProduct"; matching ignores letter case of the start date
        // value.
        if (temp.getStartDate().equalsIgnoreCase(product.getStartDate())) {

            if (fromCart) {
                spinner.setVisibility(View.GONE);
                lineTotal.setVisibility(View.VISIBLE);
                // Cart slides show the package size value as the line total, the same as
                // onCreateView.
                lineTotal.setText(product.getPackageSize());
            }

            addUpdateProgress.setVisibility(View.GONE);

            // Animates the button to width 0, the state onCreateView uses for products with a
            // quantity above zero.
            ResizeButtonAnimation a = new ResizeButtonAnimation(addToCartButton, 0);
            a.setDuration(500);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The notes field appears only after the collapse finishes, so it does not
                    // show beside a still-wide add button.
                    addNotesLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            addToCartButton.startAnimation(a);
        }

        resetCartProgress();
    }

    /**
     * Fills the label area once per fragment and only from a non-empty tag list. Each label adds a
     * key TextView sized by a resource and a black value TextView, skipping blank parts, with a
     * one-pixel separator between labels. Promo, validity and disclaimer text then go into the
     * manufacturer name, address and phone views, and their header shows if any of the three is
     * present.
     */
    private void populateLabels(Product product) {

        if (!labelsAdded && product.getTags() != null && !product.getTags().isEmpty()) {

            // Set before building; if the first call saw no tags the flag stays false, so a later
            // refresh that brings tags can still build them.
            labelsAdded = true;

            LinearLayout tagLayout = (LinearLayout) rootView.findViewById(R.id.product_details_labels_layout);
            tagLayout.setVisibility(View.VISIBLE);

            int position = 0;
            for (ProductLabel label : product.getTags()) {

                if (!DataUtils.isBlank(label.getKey())) {
                    TextView tag = new TextView(activity);
                    tag.setText(label.getKey());
                    tag.setTextSize(resources.getInteger(R.integer.product_details_labelTag_textSize));
                    tagLayout.addView(tag);
                }

                if (!DataUtils.isBlank(label.getValue())) {
                    TextView value = new TextView(activity);
                    value.setText(label.getValue());
                    value.setTextColor(Color.BLACK);
                    tagLayout.addView(value);
                }

                // Separators go only between labels: with 3 tags, positions 0 and 1 are below 3 -
                // 1 = 2 and get one, position 2 does not.
                if (position < product.getTags().size() - 1) {
                    View separator = new View(activity);
                    separator.setPadding(resources.getInteger(R.integer.product_details_separator_leftRightPadding),
                            resources.getInteger(R.integer.product_details_separator_topBottomPadding),
                            resources.getInteger(R.integer.product_details_separator_leftRightPadding),
                            resources.getInteger(R.integer.product_details_separator_topBottomPadding)
                    );
                    // Full width, one pixel high; the padding set above does not change that fixed
                    // height.
                    tagLayout.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }

                position++;
            }

            // The manufacturer header appears if at least one of the three texts is non-blank,
            // even when the other two stay hidden.
            if (!DataUtils.isBlank(product.getPromoText()) || !DataUtils.isBlank(product.getValidityText()) ||
                    !DataUtils.isBlank(product.getDisclaimer())) {
                rootView.findViewById(R.id.product_details_manufacturer_info_tag).setVisibility(View.VISIBLE);
            }

            if (!DataUtils.isBlank(product.getPromoText())) {
                TextView name = (TextView) rootView.findViewById(R.id.product_details_manufacturer_name);
                name.setVisibility(View.VISIBLE);
                name.setText(product.getPromoText());
            }

            if (!DataUtils.isBlank(product.getValidityText())) {
                TextView address = (TextView) rootView.findViewById(R.id.product_details_manufacturer_address);
                address.setVisibility(View.VISIBLE);
                address.setText(product.getValidityText());
            }

            if (!DataUtils.isBlank(product.getDisclaimer())) {
                TextView phone = (TextView) rootView.findViewById(R.id.product_details_manufacturer_phone);
                phone.setVisibility(View.VISIBLE);

                phone.setText(product.getDisclaimer());
            }
        }
    }

    /**
     * Passes the nutrition key and the product to ProductManager.fetchNutrition as an Object
     * array; the answer comes back as a broadcast handled by onNutritionLoaded.
     */
    private void loadNutrition() {

        Object[] args;

        // containsKey picks "nutrition" whenever the key exists, even if its value is blank; only
        // when it is absent is "product.nutrition.id" used.
        if (product.getExtras().containsKey("nutrition")) {
            args = new Object[]{product.getExtras().get("nutrition"), product};
        } else {
            args = new Object[]{product.getExtras().get("product.nutrition.id"), product};
        }

        ProductManager.getInstance().fetchNutrition(args);
    }

    /**
     * Handles ADD_LIST_ITEM_FAILED_INTENT. Only cart slides react, and only for the matching
     * product: the spinner is hidden and the line total is shown again with its package size text.
     */
    private void onAddFailed(Intent intent) {
        activity.removeStickyBroadcast(intent);

        // Confirm we should be handling product data, as the broadcast is listened to by all ProductDetailsFragmentActivity
        // slides in ViewPager.
        Product temp = (Product) intent.getSerializableExtra("ExtraProduct");
        // The short-circuit means the extra is not read at all on non-cart slides.
        if (!fromCart || !temp.getStartDate().equalsIgnoreCase(product.getStartDate())) {
            return;
        }

        spinner.setVisibility(View.GONE);
        lineTotal.setVisibility(View.VISIBLE);
        lineTotal.setText(product.getPackageSize());
    }

    /**
     * Loads the nutrition HTML held in the end date value into the web view and reveals its frame,
     * once per fragment; later calls are ignored.
     */
    private void showNutritionWebView(Product product) {

        if (!nutritionLoaded) {
            nutritionLoaded = true;

            RelativeLayout webSpace = (RelativeLayout) rootView.findViewById(R.id.product_details_nutritional_web_view_frame);
            webSpace.setVisibility(View.VISIBLE);

            WebView webView = (WebView) rootView.findViewById(R.id.product_details_nutritional_web_view);
            // Empty base and history URLs; the value is treated as UTF-8 HTML.
            webView.loadDataWithBaseURL("", product.getEndDate(), "text/html", "UTF-8", "");
        }
    }

    /**
     * Handles CART_ADD_ERROR for the matching product: cart slides swap the spinner back to the
     * line total, any dialog is dismissed and an alert shows the "Error Message" extra, or the
     * generic cart update error string when that extra is absent.
     */
    private void handleAddError(Intent intent) {
        activity.removeStickyBroadcast(intent);

        // Confirm we should be handling product data, as the broadcast is listened to by all ProductDetailsFragmentActivity
        // slides in ViewPager.
        Product temp = (Product) intent.getSerializableExtra("ExtraProduct");
        if (!temp.getStartDate().equalsIgnoreCase(product.getStartDate())) {
            return;
        }

        if (fromCart) {
            spinner.setVisibility(View.GONE);
            lineTotal.setVisibility(View.VISIBLE);
        }

        ActivityUtil.dismissDialog(activity);

        ErrorMessage message = (ErrorMessage) intent.getSerializableExtra("Error Message");
        // Falls back to a new ErrorMessage with the generic message so showAlert always gets text.
        if (message == null) {
            message = new ErrorMessage();
            message.setMessage(activity.getString(R.string.message_cartUpdateError));
        }
        activity.showAlert(message.getMessage());
    }

    /**
     * Handles ADD_ITEM_FAILED_INTENT. It does not check which product the broadcast is for, so
     * every resumed slide removes the sticky broadcast and asks the pager adapter to rebuild its
     * slides.
     */
    private void onCartRefresh(Intent intent) {

        activity.removeStickyBroadcast(intent);
        activity.unregisterSlideReceivers().notifyDataSetChanged();
    }

    /**
     * Handles CART_QUANTITY_CHANGED. With no selected product in ProductManager, this slide just
     * hides its add progress and, on the cart screen, shows the line total again. Otherwise it
     * compares the broadcast's product with ProductManager's selected product rather than this
     * slide's, and on a match hides progress, dismisses any dialog and shows the error alert,
     * first calling onOrdersComplete on the cart screen.
     */
    private void handleRemoveError(Intent intent) {
        activity.removeStickyBroadcast(intent);

        // Confirm we should be handling product data, as the broadcast is listened to by all ProductDetailsFragmentActivity
        // slides in ViewPager.
        Product temp = (Product) intent.getSerializableExtra("ExtraProduct");

        // In this branch the "ExtraProduct" value read above is never used, so it may be absent.
        if (ProductManager.getInstance().getSelectedProduct() == null) {
            addUpdateProgress.setVisibility(View.GONE);
            if (fromCart) {
                lineTotal.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
            }
        } else if (temp.getStartDate().equalsIgnoreCase(ProductManager.getInstance().getSelectedProduct().getStartDate())) {
            // Only the cart screen's content type triggers onOrdersComplete before the alert.
            if (activity.getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart")) {
                activity.onOrdersComplete();
            }
            addUpdateProgress.setVisibility(View.GONE);

            ActivityUtil.dismissDialog(activity);

            ErrorMessage message = (ErrorMessage) intent.getSerializableExtra("Error Message");
            if (message == null) {
                message = new ErrorMessage();
                message.setMessage(activity.getString(R.string.message_cartUpdateError));
            }

            activity.showAlert(message.getMessage());
        }
    }

    /**
     * Handles PRODUCT_NUTRITION_LOADED_INTENT, whose product arrives under
     * "ExtraProductNutritional". The matching slide copies the end date value into its own product
     * and shows it in the web view if it is non-blank.
     */
    private void onNutritionLoaded(Intent intent) {

        // Confirm we should be handling product data, as the broadcast is listened to by all ProductDetailsFragmentActivity
        // slides in ViewPager.
        Product temp = (Product) intent.getSerializableExtra("ExtraProductNutritional");
        if (!product.getStartDate().equalsIgnoreCase(temp.getStartDate())) {
            return;
        }

        // The fetched product carries the nutrition HTML in its end date value, the field
        // showNutritionWebView reads.
        String encoded = temp.getEndDate();
        product.setEndDate(encoded);

        if (!DataUtils.isBlank(product.getEndDate())) {
            showNutritionWebView(product);
        }
    }

    /**
     * Inflates the slide, looks up its views, fills them from the product if one was set, then
     * wires the button and notes listeners. Each optional text hides its view, and often its tag
     * and divider, when blank; the product's position value drives the quantity controls, and its
     * checked-off flag turns the prices red and shows the sale badge.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize class-wide variables for reference.
        rootView = (ViewGroup) inflater.inflate(R.layout.s2g_view_pager_product_slide, container, false);
        resources = getResources();

        // The code below sets the views with the appropriate product values.
        TextView name = (TextView) rootView.findViewById(R.id.product_details_name);
        TextView currentPrice = (TextView) rootView.findViewById(R.id.product_details_current_price);
        TextView lineTotalTag = (TextView) rootView.findViewById(R.id.product_details_line_total_tag);
        TextView regularPrice = (TextView) rootView.findViewById(R.id.product_details_regular_price);
        TextView sizeAndUnitPrice = (TextView) rootView.findViewById(R.id.product_details_size_and_unit_price);
        TextView descriptionTxt = (TextView) rootView.findViewById(R.id.product_details_description);
        TextView descriptionTag = (TextView) rootView.findViewById(R.id.product_details_description_tag);
        TextView skuLabel = (TextView) rootView.findViewById(R.id.product_details_sku);
        TextView skuTag = (TextView) rootView.findViewById(R.id.product_details_sku_tag);
        TextView tagLabel = (TextView) rootView.findViewById(R.id.product_details_sale_tag);
        TextView saleName = (TextView) rootView.findViewById(R.id.product_details_sale_description_1);
        TextView salePrice = (TextView) rootView.findViewById(R.id.product_details_sale_description_2);
        TextView saleLimit = (TextView) rootView.findViewById(R.id.product_details_sale_limit_text);
        TextView saleDate = (TextView) rootView.findViewById(R.id.product_details_sale_date_text);
        ImageView saleTip = (ImageView) rootView.findViewById(R.id.product_details_sale_image);
        ImageView mainImage = (ImageView) rootView.findViewById(R.id.product_details_image);
        BackAwareEditText addNotes = (BackAwareEditText) rootView.findViewById(R.id.product_details_add_notes);
        LinearLayout lineTotalLayout = (LinearLayout) rootView.findViewById(R.id.product_line_total_layout);
        RelativeLayout regularPriceLayout = (RelativeLayout) rootView.findViewById(R.id.product_details_regular_price_layout);
        ImageView divider1 = (ImageView) rootView.findViewById(R.id.product_details_divider_1);
        ImageView divider2 = (ImageView) rootView.findViewById(R.id.product_details_divider_2);
        ImageView divider3 = (ImageView) rootView.findViewById(R.id.product_details_divider_3);

        lineTotal = (TextView) rootView.findViewById(R.id.product_details_line_total);
        sizeButton = (Button) rootView.findViewById(R.id.product_details_size_button);
        plusButton = (ImageButton) rootView.findViewById(R.id.product_details_plus_button);
        minusButton = (ImageButton) rootView.findViewById(R.id.product_details_minus_button);
        qtyButton = (Button) rootView.findViewById(R.id.product_details_qty_button);
        addToCartButton = (Button) rootView.findViewById(R.id.product_details_add_to_cart_button);
        addUpdateProgress = (LinearLayout) rootView.findViewById(R.id.product_details_add_update_button_progress);
        addNotesLayout = (LinearLayout) rootView.findViewById(R.id.product_details_add_notes_layout);

        spinner = (ProgressBar) rootView.findViewById(R.id.product_details_spinner);

        // Without a product every view keeps its layout defaults, but the listeners below are
        // still attached.
        if (product != null) {

            // Joins name and size with a space: "Milk" and "1 gal" give "Milk 1 gal", only "1 gal"
            // gives "1 gal", and with neither the name view is hidden.
            StringBuilder nameBuilder = new StringBuilder();

            if (!DataUtils.isBlank(product.getName())) {
                nameBuilder.append(product.getName()).append(" ");
            }

            if (!DataUtils.isBlank(product.getSize())) {
                nameBuilder.append(product.getSize());
            }

            if (!DataUtils.isBlank(nameBuilder.toString())) {
                name.setText(nameBuilder.toString());
            } else {
                name.setVisibility(View.GONE);
            }

            // Picasso fetches the "large" attribute URL, showing the coming-soon drawable while
            // loading and on failure; a blank URL leaves the layout's image.
            if (!DataUtils.isBlank((String) product.getAttributes().get("large"))) {
                Picasso.with(getActivity()).load((String) product.getAttributes().get("large")).placeholder(R.drawable.branded_image_coming_soon).error(R.drawable.branded_image_coming_soon).into(mainImage);
            }

            // The brand value is the text of the current price view, red when the product is
            // checked off.
            if (!DataUtils.isBlank(product.getBrand())) {
                currentPrice.setText(product.getBrand());

                if (product.isCheckedOff()) {
                    currentPrice.setTextColor(Color.RED);
                }
            } else {
                currentPrice.setVisibility(View.GONE);
            }

            // The line total row shows only on cart slides with a package size value; other slides
            // hide the whole row.
            if (fromCart && !DataUtils.isBlank(product.getPackageSize())) {
                lineTotal.setText(product.getPackageSize());

                if (product.isCheckedOff()) {
                    lineTotalTag.setTextColor(Color.RED);
                    lineTotal.setTextColor(Color.RED);
                }
            } else {
                lineTotalLayout.setVisibility(View.GONE);
            }

            // Pre-fills the notes field with the unit value when present.
            if (!DataUtils.isBlank(product.getUnit())) {
                addNotes.setText(product.getUnit());
            }

            // Shown struck through only when non-blank and different from the current price text:
            // "$3.49" next to "$2.99" is shown, "$2.99" next to "$2.99" hides the row.
            if (!DataUtils.isBlank(product.getImageName()) && !product.getImageName().equals(product.getBrand())) {
                regularPrice.setText(product.getImageName());
                // OR keeps the view's existing paint flags while adding strike-through.
                regularPrice.setPaintFlags(regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                regularPriceLayout.setVisibility(View.GONE);
            }

            if (!DataUtils.isBlank(product.getImageUrl())) {
                descriptionTxt.setText(product.getImageUrl());
            } else {
                descriptionTag.setVisibility(View.GONE);
                descriptionTxt.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
            }

            // The start date value fills the SKU field; when blank the field, its tag and the
            // third divider are hidden.
            if (!DataUtils.isBlank(product.getStartDate())) {
                skuLabel.setText(product.getStartDate());
            } else {
                skuLabel.setVisibility(View.GONE);
                skuTag.setVisibility(View.GONE);
                divider3.setVisibility(View.GONE);
            }

            if (!DataUtils.isBlank(product.getRegularPrice())) {
                saleName.setText(product.getRegularPrice());
            } else {
                saleName.setVisibility(View.GONE);
            }

            if (!DataUtils.isBlank(product.getSalePriceText())) {
                salePrice.setText(product.getSalePriceText());
            } else {
                salePrice.setVisibility(View.GONE);
            }

            if (!DataUtils.isBlank(product.getPriceLabel())) {
                saleLimit.setText(product.getPriceLabel());
            } else {
                saleLimit.setVisibility(View.GONE);
            }

            if (!DataUtils.isBlank(product.getThumbnailUrl())) {
                saleDate.setText(product.getThumbnailUrl());
            } else {
                saleDate.setVisibility(View.GONE);
            }

            // The sale badge, its tag, the first divider and the label shadow show only for
            // checked-off products.
            if (!product.isCheckedOff()) {
                saleTip.setVisibility(View.GONE);
                tagLabel.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
                rootView.findViewById(R.id.productDetails_label_shadow).setVisibility(View.GONE);
            }

            // Show the line total spinner while an update is pending.
            if (product.isTaxable()) {
                spinner.setVisibility(View.VISIBLE);
                lineTotal.setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.GONE);
                lineTotal.setVisibility(View.VISIBLE);
            }

            // The add path sets limited and the size dialog sets featured, so a view rebuilt while
            // such a request is outstanding shows the progress again.
            if (product.isLimited() || product.isFeatured()) {
                addUpdateProgress.setVisibility(View.VISIBLE);
            } else {
                addUpdateProgress.setVisibility(View.GONE);
            }

            // No labels means no size choice; with labels, the button shows the current display
            // name only for selected products.
            if ((product.getLabels() == null) || product.getLabels().isEmpty()) {
                sizeButton.setEnabled(false);
                sizeButton.setVisibility(View.GONE);
            } else {
                if (product.isSelected()) {
                    sizeButton.setText(product.getDisplayName());
                } else {
                    sizeButton.setVisibility(View.GONE);
                }
            }

            // Two spaces before the bracket: "12 oz" and "$0.25/oz" give "12 oz  ($0.25/oz)";
            // either alone is shown bare, and with neither the layout text stays.
            if (!DataUtils.isBlank(product.getDisplayName()) && !DataUtils.isBlank(product.getPrice())) {
                sizeAndUnitPrice.setText(product.getDisplayName() + "  (" + product.getPrice() + ")");
            } else if (!DataUtils.isBlank(product.getDisplayName())) {
                sizeAndUnitPrice.setText(product.getDisplayName());
            } else if (!DataUtils.isBlank(product.getPrice())) {
                sizeAndUnitPrice.setText(product.getPrice());
            }

            if (product.isCheckedOff()) {
                sizeAndUnitPrice.setTextColor(Color.RED);
            }

            // Selected products not awaiting an add get live quantity controls; unselected ones
            // get a washed-out disabled button with the out-of-stock text. Selected products with
            // the limited flag keep the layout's default control state.
            if (product.isSelected()) {
                if (!product.isLimited()) {
                    plusButton.setVisibility(View.VISIBLE);
                    minusButton.setVisibility(View.VISIBLE);
                    qtyButton.setVisibility(View.VISIBLE);
                    addToCartButton.setEnabled(true);
                    addToCartButton.getBackground().setAlpha(getResources().getInteger(R.integer.max_alpha));

                    addToCartButton.setText(getString(R.string.mcProductCell_quantityButton_default_text));

                    // Quantity 0 means a full-width add button and no notes; any other quantity
                    // collapses the button to width 0 so plus, minus and quantity show.
                    if (product.getPosition() == 0) {
                        // This product is not in the cart.
                        addToCartButton.getLayoutParams().width = resources.getDimensionPixelSize(R.dimen.product_details_add_to_list_width);
                        addNotesLayout.setVisibility(View.GONE);
                    } else {
                        addToCartButton.getLayoutParams().width = 0;
                        // At exactly max_quantity further increases are blocked; below it plus is
                        // active at full alpha.
                        if (product.getPosition() == getResources().getInteger(R.integer.max_quantity)) {
                            plusButton.setEnabled(false);
                            plusButton.getBackground().setAlpha(getResources().getInteger(R.integer.wash_alpha));
                        } else {
                            plusButton.setEnabled(true);
                            plusButton.getBackground().setAlpha(getResources().getInteger(R.integer.max_alpha));
                        }
                    }
                }
            } else {
                plusButton.setVisibility(View.GONE);
                minusButton.setVisibility(View.GONE);
                qtyButton.setVisibility(View.GONE);
                addNotesLayout.setVisibility(View.GONE);
                addToCartButton.setEnabled(false);
                addToCartButton.getBackground().setAlpha(getResources().getInteger(R.integer.wash_alpha));
                addToCartButton.getLayoutParams().width = resources.getDimensionPixelSize(R.dimen.product_details_add_to_list_width);

                addToCartButton.setText(getString(R.string.mcProductCell_quantityButton_outOfStock_text));
            }

            // Always set, so an unselected or not-yet-added product shows 0.
            qtyButton.setText(Integer.toString(product.getPosition()));

        }

        // Set the on-click listener for the buttons.
        addToCartButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        sizeButton.setOnClickListener(this);
        // Opening the editor on focus covers keyboard navigation, and the click listener covers
        // taps on a field that already has focus and so gets no focus change.
        addNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    activity.openNotesEditor((BackAwareEditText) view);
                }
            }
        });
        addNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openNotesEditor((BackAwareEditText) view);
            }
        });

        return rootView;
    }

    /**
     * Runs before onCreate and onCreateView; the cast throws for any other host activity.
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = (ProductDetailsFragmentActivity) act;
    }

    /**
     * Must run before onCreateView for the views to be filled; since the product is kept only in
     * this field, a fragment recreated by the framework has none until it is set again.
     */
    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Swaps a product already in the cart to another size. The old display name and code are saved
     * in CartManager and the restoring flag is set, the product takes the new size and code, the
     * button text changes at once, and the server cart entry is deleted. The restoring flag makes
     * the add path skip the local cart map and is cleared by resetCartProgress on the next
     * add-success broadcast.
     */
    public void addProductWithSize(Product product, String sizeTmp, String itemCodeTmp) {

        // Prepare for restore.
        CartManager.getInstance().setSavedValue(product.getDisplayName());
        CartManager.getInstance().setSavedTarget(product.getCode());
        CartManager.getInstance().setRestoring(true);

        // Apply the new size details to the product.
        product.setDisplayName(sizeTmp);
        product.setCode(itemCodeTmp);

        // Update the ui before the call completes so users know
        // something happened.
        sizeButton.setText(product.getDisplayName());

        // Delete the product's current cart entry.
        CartManager.getInstance().deleteItem(new Object[]{product.getExtras().get("self"), product});
    }

    /**
     * Without arguments the position stays 0 and the fragment behaves as a non-cart slide.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            positionInFragment = getArguments().getInt("positionKey");
            fromCart = getArguments().getBoolean("fromCartKey");
        }

    }

    /**
     * Dispatches on which of the four buttons was tapped. Add sends one item at once; plus and
     * minus change the quantity locally and send the update later or at once depending on the new
     * value; quantity 1 minus removes the item; size opens a chooser whose behaviour depends on
     * whether this is a cart slide.
     */
    @Override
    public void onClick(View v) {
        if ((v == addToCartButton)) {

            // Logging happens before any state change, so it reads the product as it was before
            // the add.
            logAddToCart();

            // Show the cart header's progress.
            activity.navBarCartBtnProgress.setVisibility(View.VISIBLE);

            // Marks the add as in flight so a rebuilt view shows the progress too; the quantity
            // starts at 1.
            product.setLimited(true);
            addUpdateProgress.setVisibility(View.VISIBLE);
            product.setPosition(1);
            qtyButton.setText(Integer.toString(1));

            CartManager.getInstance().setSummaryPending(true);

            // addProductWithSize deletes only the server entry, so while restoring the product is
            // still in the local line items and is not put there a second time.
            if (!CartManager.getInstance().isRestoring()) {
                // Update local cart object
                if (!CartManager.getInstance().getCart().getLineItems().containsKey(product.getCategory())) {
                    List<Product> newList = new ArrayList<Product>();
                    newList.add(product);
                    CartManager.getInstance().getCart().getLineItems().put(product.getCategory(), newList);
                } else {
                    CartManager.getInstance().getCart().getLineItems().get(product.getCategory()).add(product);
                }
            }

            // Each server request taken here adds one to the pending count.
            CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);

            // Sends the cart service URL, the product and a quantity of 1.
            CartManager.getInstance().addItem(new Object[]{DataUtils.getServiceUrl("cart"), product, 1});
        } else if (v == minusButton) {

            // Show the cart header's progress.
            activity.navBarCartBtnProgress.setVisibility(View.VISIBLE);

            CartManager.getInstance().setSummaryPending(true);

            // Above 2 the decrease is sent after a 500 ms delay. The available flag being false
            // marks a delayed update already counted, so only the first tap of a burst raises the
            // pending count. Quantity 6 tapped three times quickly becomes 5, 4, 3, counts one
            // pending request and sends one updateItem with 3.
            if (product.getPosition() > 2) {

                final String productId = product.getStartDate();

                Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                    put("KeyEventCategory", "Shopping Cart");
                    put("KeyEventAction", "Decrease Quantity");
                    put("KeyEventLabel", productId);
                    put("KeyEventValue", -1);
                }});

                product.setPosition(product.getPosition() - 1);
                qtyButton.setText(Integer.toString(product.getPosition()));

                // Leaving the maximum re-enables plus at full alpha.
                if (product.getPosition() < getResources().getInteger(R.integer.max_quantity)) {
                    plusButton.setEnabled(true);
                    plusButton.getBackground().setAlpha(getResources().getInteger(R.integer.max_alpha));
                }

                // Cart slides replace the line total with the spinner while the new total is
                // pending.
                if (fromCart) {

                    product.setTaxable(true);
                    lineTotal.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                }

                if (product.isAvailable()) {
                    product.setAvailable(false);
                    CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                }

                // Delay the update so quick repeated taps send a single update.
                timer.cancel();
                // A cancelled Timer cannot schedule again, so a new one is created for each burst.
                timer.purge();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer's own thread, not the UI thread; it reads the quantity
                        // as it is when the delay ends.
                        product.setAvailable(true);
                        CartManager.getInstance().updateItem(new Object[]{product.getExtras().get("self"), product, product.getPosition()});
                    }
                }, 500);
            } else if (product.getPosition() == 2) {

                // Going from 2 to 1 is sent at once. Any delayed update is cancelled first; if one
                // was pending its count is reused and the flag reset, otherwise a new pending
                // count is taken.
                final String productId = product.getStartDate();

                Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                    put("KeyEventCategory", "Shopping Cart");
                    put("KeyEventAction", "Decrease Quantity");
                    put("KeyEventLabel", productId);
                    put("KeyEventValue", -1);
                }});

                product.setPosition(product.getPosition() - 1);
                qtyButton.setText(Integer.toString(product.getPosition()));

                if (fromCart) {
                    product.setTaxable(true);
                    lineTotal.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                }

                // Cancel any delayed update; this update is sent right away.
                timer.cancel();
                timer.purge();

                // available true means no delayed update was counted, so this request needs its
                // own count.
                if (product.isAvailable()) {
                    CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                } else {
                    product.setAvailable(true);
                }

                CartManager.getInstance().updateItem(new Object[]{product.getExtras().get("self"), product, product.getPosition()});
            } else if (product.getPosition() == 1) {

                // Quantity 1 minus removes the item. Cart slides remove it right away; other
                // slides first animate the add button back to its list width and remove it when
                // the animation ends.
                final String productId = product.getStartDate();

                Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                    put("KeyEventCategory", "Shopping Cart");
                    put("KeyEventAction", "Remove Item");
                    put("KeyEventLabel", productId);
                    put("KeyEventValue", -1);
                }});

                if (fromCart) {

                    // Quantity 0 marks the product as no longer in the cart before the delete
                    // request goes out.
                    product.setPosition(0);

                    CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                    CartManager.getInstance().deleteItem(new Object[]{product.getExtras().get("self"), product});

                    // The category's list must exist here; a list with other products loses just
                    // this object, a list holding only it takes the whole category out of the map.
                    if (CartManager.getInstance().getCart().getLineItems().get(product.getCategory()).size() > 1) {
                        CartManager.getInstance().getCart().getLineItems().get(product.getCategory()).remove(product);
                    } else {
                        CartManager.getInstance().getCart().getLineItems().remove(product.getCategory());
                    }

                    // Clears the nutrition, label, promo, validity and disclaimer details that
                    // refreshProduct and onNutritionLoaded filled in.
                    product.setEndDate(null);
                    product.setTags(null);
                    product.setValidityText(null);
                    product.setPromoText(null);
                    product.setDisclaimer(null);
                    product.setOnSale(false);

                    // Remove the product from the activity when it shows the cart.
                    if (activity.getIntent().getExtras().get("ActivityContent").equals("ProductDetailsFromCart")) {
                        activity.removeProduct(product);
                    }

                    // Check whether any product in the cart is selected.
                    boolean selectionFound = false;
                    for (String category : CartManager.getInstance().getCart().getLineItems().keySet()) {
                        for (Product aProduct : CartManager.getInstance().getCart().getLineItems().get(category)) {

                            if (aProduct.isSelected()) {
                                selectionFound = true;
                            }
                        }
                    }
                    if (selectionFound) {
                        CartManager.getInstance().getCart().setCheckedOut(false);
                    } else {
                        CartManager.getInstance().getCart().setCheckedOut(true);
                    }
                } else {
                    // All three buttons stay disabled for the 500 ms animation so taps cannot
                    // start another request mid-removal.
                    addToCartButton.setEnabled(false);
                    minusButton.setEnabled(false);
                    plusButton.setEnabled(false);

                    // Widens the add button back to the product row's list width.
                    ResizeButtonAnimation a = new ResizeButtonAnimation(addToCartButton, resources.getDimensionPixelSize(R.dimen.productRow_add_to_list_btn_width));
                    a.setDuration(500);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            product.setPosition(0);

                            // Remove item from cart.
                            for (int i = 0; i < CartManager.getInstance().getCart().getLineItems().get(product.getCategory()).size(); i++) {
                                if (CartManager.getInstance().getCart().getLineItems().get(product.getCategory()).get(i).getCode().equals(product.getCode())) {
                                    CartManager.getInstance().getCart().getLineItems().get(product.getCategory()).remove(i);
                                }
                            }

                            // Counted and sent only after the animation ends, unlike the cart path
                            // which sends at once.
                            CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                            CartManager.getInstance().deleteItem(new Object[]{product.getExtras().get("self"), product});

                            product.setEndDate(null);
                            product.setTags(null);
                            product.setValidityText(null);
                            product.setPromoText(null);
                            product.setDisclaimer(null);
                            product.setOnSale(false);
                            // When ProductManager caches extras for this code and the primary list
                            // is non-empty, the cached extras are put back on this product's
                            // entry; the product must be in that list, since indexOf returns -1
                            // otherwise and get then throws.
                            if (ProductManager.getInstance().getProductCache().containsKey(product.getCode()) &&
                                    (ProductManager.getInstance().getPrimaryProducts() != null)
                                    && !ProductManager.getInstance().getPrimaryProducts().isEmpty()) {
                                ProductManager.getInstance().getPrimaryProducts().get(ProductManager.getInstance().getPrimaryProducts()
                                        .indexOf(product)).setExtras(ProductManager.getInstance().getProductCache().get(product.getCode()));
                            }

                            // Controls come back only after the removal finishes; the notes field
                            // hides since the quantity is 0.
                            addToCartButton.setEnabled(true);
                            minusButton.setEnabled(true);
                            plusButton.setEnabled(true);
                            addNotesLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    addToCartButton.startAnimation(a);
                }
            }
        } else if (v == plusButton) {
            // Plus always uses the delayed path. Quantity 1 tapped twice quickly becomes 2 then 3,
            // raises the pending count once and sends one updateItem with 3 after 500 ms.
            final String productId = product.getStartDate();

            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Shopping Cart");
                put("KeyEventAction", "Increase Quantity");
                put("KeyEventLabel", productId);
                put("KeyEventValue", -1);
            }});

            // Show the cart header's progress.
            activity.navBarCartBtnProgress.setVisibility(View.VISIBLE);

            CartManager.getInstance().setSummaryPending(true);

            product.setPosition(product.getPosition() + 1);
            qtyButton.setText(Integer.toString(product.getPosition()));

            // Plus is disabled exactly at the maximum, so taps cannot push the quantity past it.
            if (product.getPosition() == getResources().getInteger(R.integer.max_quantity)) {
                plusButton.setEnabled(false);
                plusButton.getBackground().setAlpha(getResources().getInteger(R.integer.wash_alpha));
            }

            if (fromCart) {
                product.setTaxable(true);
                lineTotal.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
            }

            // Same bookkeeping as minus: the count is taken only when no delayed update is already
            // pending.
            if (product.isAvailable()) {
                product.setAvailable(false);
                CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
            }

            // Delay the update so quick repeated taps send a single update.
            timer.cancel();
            timer.purge();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    product.setAvailable(true);
                    CartManager.getInstance().updateItem(new Object[]{product.getExtras().get("self"), product, product.getPosition()});
                }
            }, 500);
        } else if (v == sizeButton) {
            // Size names are the keys of the labels map, in that map's iteration order; each maps
            // to the code for that size.
            final ArrayList<String> subProdName = new ArrayList<String>(product.getLabels().keySet());
            // Cart slides get a single-choice list preselected at the current display name. With a
            // quantity above zero the swap goes through the cart via addProductWithSize, with
            // spinner and progress shown; otherwise only the product's name, code and button text
            // change.
            if (fromCart) {
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, subProdName);
                arrayAdapter.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);
                new AlertDialog.Builder(activity).setSingleChoiceItems(arrayAdapter, arrayAdapter.getPosition(product.getDisplayName()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selected) {
                        if (product.getPosition() > 0) {
                            // Show the cart header's progress.
                            activity.navBarCartBtnProgress.setVisibility(View.VISIBLE);

                            CartManager.getInstance().setSummaryPending(true);

                            spinner.setVisibility(View.VISIBLE);
                            product.setTaxable(true);
                            lineTotal.setVisibility(View.GONE);

                            addUpdateProgress.setVisibility(View.VISIBLE);
                            product.setFeatured(true);

                            CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                            // The chosen name is read back from the dialog's checked position, and
                            // its label value becomes the new code.
                            addProductWithSize(product, arrayAdapter.getItem(((AlertDialog) dialog).getListView().getCheckedItemPosition()), product.getLabels().get(arrayAdapter.getItem(((AlertDialog) dialog).getListView().getCheckedItemPosition())));
                        } else {
                            product.setDisplayName(arrayAdapter.getItem(((AlertDialog) dialog).getListView().getCheckedItemPosition()));
                            product.setCode(product.getLabels().get(arrayAdapter.getItem(((AlertDialog) dialog).getListView().getCheckedItemPosition())));

                            sizeButton.setText(product.getDisplayName());
                        }
                        // Dismiss Dialog
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                // Other slides show a SizesArrayAdapter list. Picking a size looks for a cart
                // product whose code equals that size's code and puts it into the primary products
                // at this slide's position; if none is found, a copy of this product with the new
                // size, code and quantity 0 goes there instead. The pager is then rebuilt so the
                // slide shows the new product.
                final SizesArrayAdapter arrayAdapter = new SizesArrayAdapter(activity, R.layout.s2g_size_row, subProdName, product.getLabels(), product.getDisplayName());
                new AlertDialog.Builder(activity).setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        arrayAdapter.setSelectedSize((String) arrayAdapter.getSizes().get(which));

                        boolean found = false;
                        for (String category : CartManager.getInstance().getCart().getLineItems().keySet()) {

                            // The loop variable hides the product field, which is why the
                            // comparison below reaches the field through
                            // ProductDetailsFragment.this.
                            for (Product product : CartManager.getInstance().getCart().getLineItems().get(category)) {

                                if (product.getCode().equals(ProductDetailsFragment.this.product.getLabels().get(arrayAdapter.getSelectedSize()))) {

                                    // Store the product memory in the correct order.
                                    ProductManager.getInstance().getPrimaryProducts().set(positionInFragment, product);

                                    found = true;
                                    // Leaves only the inner loop; the outer loop keeps going, but
                                    // found stays true so no replacement is made.
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            // Prepare the size details for the product that isn't in the cart yet.
                            Product replacement = new Product(product);
                            replacement.setDisplayName(arrayAdapter.getSelectedSize());
                            replacement.setCode((String) product.getLabels().get(arrayAdapter.getSelectedSize()));
                            replacement.setPosition(0);

                            ProductManager.getInstance().getPrimaryProducts().set(positionInFragment, replacement);
                        }

                        // Rebuilding the slides is what makes the new product appear; this
                        // fragment's own views are not updated directly.
                        activity.unregisterSlideReceivers().notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }
    }

    /**
     * Registers the receivers, then, when the intent carries "GAEventPath" and a product is set,
     * logs a page view and a data event named by that path plus the start date value: path
     * "Specials/Dairy" and value "123" give "Specials/Dairy/123". The data event also carries the
     * retailer's "ChainID" setting.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerReceivers();

        if (activity.getIntent().hasExtra("GAEventPath") && product != null) {

            final StringBuilder builder = new StringBuilder((String) getActivity().getIntent().getExtras()
                    .get("GAEventPath"))
                    .append("/")
                    .append(product.getStartDate());
            // Analytics
            Logger.getInstance().logPageView(builder.toString());

            // Lotame
            Logger.getInstance().logData(new HashMap<String, Object>() {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", builder.toString());
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});

        }
    }

    /**
     * Once paused the slide stops receiving; a sticky broadcast sent meanwhile is delivered on the
     * next registration in onResume unless another slide's handler has already removed it.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

}
