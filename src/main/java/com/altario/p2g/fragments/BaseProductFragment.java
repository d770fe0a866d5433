/*
 * Base screen for one product's details. onCreateView reads the product, origin screen and
 * category from the arguments and inflates the shared layout, collecting the buttons into a view
 * holder that the quantity handler updates. onResume refreshes the description, quantity views and
 * plus-button state. After a sign-in it also clicks the add button itself. Clicks on add, plus and
 * minus log analytics that differ by origin screen, then go to the quantity handler. onPause runs
 * any queued quantity update.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.QuantityHandlerView;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class BaseProductFragment extends Fragment implements View.OnClickListener
{

    /**
     * Product Up quantity button
     */
    protected ImageButton  plusButton;

    /**
     * Product Down quantity button
     */
    protected ImageButton  minusButton;
    protected Button       quantityButton;
    protected Button       addToListButton;

    /**
     * Textviews displaying product info
     */
    protected TextView     priceLabel;
    protected TextView     priceValue;
    protected TextView     nameView;
    protected TextView     brandNameView;
    protected TextView     descriptionView;
    protected TextView     saleInfoView;
    protected TextView     notInStoreLabel;
    protected TextView     previewLabel;
    protected ImageView    productImage;

    protected ImageView    labelShadow;
    protected TextView     stockLabel;

    /**
     * Holds a reference to the current product
     */
    protected ProductItem  product;
    /**
     * Category passed to the quantity handler when adding. It is 0 when the argument is absent,
     * since Bundle.getLong defaults to 0.
     */
    protected long         categoryId;

    /**
     * Groups the add, quantity, plus and minus buttons with the quantity view, so the quantity
     * handler can update them together.
     */
    protected ProductListViewHolder viewHolder;

    protected QuantityHandlerView quantityHandlerView;

    /**
     * Screen the details were opened from. It must be non-null, because addToList, onClick and
     * isShoppingListMode call equals on it.
     */
    protected ProductDetailsEnum fromScreen;

    /**
     * Read needed data from the Fragment's arguments
     */
    private void readArguments()
    {
        // Arguments must be set before onCreateView. product and fromScreen are read back from
        // their serialized forms.
        product = (ProductItem) getArguments().getSerializable("product");
        fromScreen = (ProductDetailsEnum) getArguments().getSerializable("fromScreen");
        categoryId = getArguments().getLong("categoryId");
    }

    /**
     * Shows the description, or hides the sale information view if the description is empty or blank
     */
    private void bindDescription()
    {
        // A blank description hides the sale information view and leaves the description view
        // untouched.
        if (DataUtils.isBlank(product.getDescription()))
        {
            saleInfoView.setVisibility(View.GONE);
        }
        else
        {
            descriptionView.setText(product.getDescription());
        }
    }

    private void updatePlusButtonState(int disableAlpha, int enableAlpha, int maxItem)
    {
        // Enables plus while the unit count is below maxItem. With refreshViews' values (128, 255,
        // 999), 998 units gives an opaque, enabled button, and 999 gives alpha 128 and a disabled
        // button.
        if (product.getUnitCount() < maxItem)
        {
            plusButton.getDrawable().setAlpha(enableAlpha);
            plusButton.setEnabled(true);
        }
        else
        {
            plusButton.getDrawable().setAlpha(disableAlpha);
            plusButton.setEnabled(false);
        }
    }

    private void handleAddProduct(ProductItem product)
    {
        quantityHandlerView.getQuantityHandler().increaseQuantity(product, viewHolder, isShoppingListMode(), "");
    }

    private void setClickListeners()
    {

        // All three buttons share this fragment as their listener; onClick tells them apart.
        addToListButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);


    }

    private void handleRemoveProduct(ProductItem product)
    {
        // The fragment tagged parent must be a ProductDetailsBaseFragment or the cast throws; a
        // missing tag passes null. The section name is looked up from the product's section id.
        quantityHandlerView.getQuantityHandler()
                .decreaseQuantity(product, ShoppingListManager.getInstance().getSectionName(product.getSectionId()), isShoppingListMode(),
                        (ProductDetailsBaseFragment)getActivity().getSupportFragmentManager().findFragmentByTag("parent"), viewHolder, "");
    }

    /**
     * Populates Top view with Product Name data
     */
    protected void bindProductName()
    {
        nameView.setText(product.getName());
    }

    /**
     * Refreshes views with data form the product instance
     */
    protected void refreshViews()
    {
        // Runs on every resume that has a product, so the listeners are registered again each
        // time.
        bindDescription();
        updateQuantityHandler();
        updatePlusButtonState(128, 255, 999);
        setClickListeners();
    }

    /**
     * Hide the add button if it was previously expanded
     */
    protected void collapseAddButton()
    {
        // Only the width in the layout params is set to zero; nothing here requests a new layout.
        addToListButton.getLayoutParams().width = 0;
    }

    /**
     * Adds the current product to the list
     */
    protected void addToList()
    {
        Logger.getInstance().logAnalytics(new HashMap<String, Object>()
        {
            {
                put("KeyEventCategory", "Product Detail");
                put("KeyEventAction", "Add to List");
                put("KeyEventLabel", "");
                put("KeyEventValue", -1);
            }
        });

        // Uses the current store's pseudo id, or the retailer's default pseudo store setting when
        // no store is set.
        String storeId = StoreManager.getInstance().getCurrentStore() != null ?
                StoreManager.getInstance().getCurrentStore().getPseudoStoreId() : ConfigurationManager.getInstance()
                .getRetailerSetting("DefaultPseudoStoreID");

        // Ad landing pages log a PLP_ADD event and use the ad-specific add. The message wraps the
        // store id, campaign, origin and product id, each in its own element and in that order.
        // Both intent extras are read through getExtras, so the launching intent must carry
        // extras.
        if (fromScreen.equals(ProductDetailsEnum.AD_LANDING_PAGE))
        {
            StringBuilder msg = new StringBuilder();

            msg.append("<PseudoStoreId>").append(storeId).append("</PseudoStoreId>");
            msg.append("<AdCampaignID>")
                    .append(getActivity().getIntent().getExtras().get("acid_key"))
                    .append("</AdCampaignID>");
            msg.append("<AdOrigin>")
                    .append(getActivity().getIntent().getExtras().get("ad_origin_key"))
                    .append("</AdOrigin>");
            msg.append("<ProductId>").append(product.getProductId()).append("</ProductId>");

            Logger.getInstance().logEvent(LoggerEventId.PLP_ADD, msg.toString());

            quantityHandlerView.getQuantityHandler().addAdProduct(product, categoryId, viewHolder);
        }
        else
        {
            quantityHandlerView.getQuantityHandler().addProduct(product, categoryId, viewHolder);
        }
    }

    // ==========================================================
    // OVERRIDES
    // ==========================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Arguments are read before inflating, so an overriding inflateViews can already use
        // product.
        readArguments();
        return inflateViews(inflater, container);
    }

    protected ViewGroup inflateViews(LayoutInflater inflater, ViewGroup container)
    {
        // Subclasses may override this, but must still set the fields that refreshViews and
        // onClick use.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.p2g_product_fragment_layout, container, false);

        //Initialize fields
        brandNameView = (TextView) rootView.findViewById(R.id.productDetails_brand_name);
        nameView = (TextView) rootView.findViewById(R.id.productDetails_name);

        descriptionView = (TextView) rootView.findViewById(R.id.productDetails_Description);

        saleInfoView = (TextView) rootView.findViewById(R.id.productDetails_saleInformation);

        priceLabel = (TextView) rootView.findViewById(R.id.productDetails_price_label);
        notInStoreLabel = (TextView) rootView.findViewById(R.id.productDetails_product_is_not_in_store);

        minusButton = (ImageButton)rootView.findViewById(R.id.product_details_minus_button);
        plusButton = (ImageButton)rootView.findViewById(R.id.product_details_plus_button);
        quantityHandlerView = (QuantityHandlerView)rootView.findViewById(R.id.productRow_buttons);
        labelShadow = (ImageView) rootView.findViewById(R.id.productDetails_label_shadow);
        previewLabel = (TextView) rootView.findViewById(R.id.productDetails_preview_label);

        productImage = (ImageView) rootView.findViewById(R.id.productDetails_productImage);

        addToListButton = (Button) rootView.findViewById(R.id.productDetails_addToListButton);

        quantityButton = (Button) rootView.findViewById(R.id.product_details_qty_button);

        // The holder shares these same button instances, so the handler's updates show directly on
        // this screen.
        viewHolder = new ProductListViewHolder();
        viewHolder.addButton = addToListButton;
        viewHolder.quantityButton = quantityButton;
        viewHolder.minusButton = minusButton;
        viewHolder.plusButton = plusButton;
        viewHolder.quantityHandlerView = quantityHandlerView;

        return rootView;
    }

    protected void loadImage()
    {
        // With a blank URL nothing is requested and the image view keeps its current content.
        // Otherwise the branded placeholder shows while loading and on failure.
        if (!DataUtils.isBlank(product.getImageUrl()))
        {
            Picasso.with(getActivity()).load(product.getImageUrl())
                    .placeholder(R.drawable.branded_image_coming_soon)
                    .error(R.drawable.branded_image_coming_soon).into(productImage);
        }
    }

    protected void hideViews(View... views)
    {
        // Null entries are skipped, so callers can pass views that a layout may lack.
        for(View view : views){
            if(view != null){
                view.setVisibility(View.GONE);
            }
        }
    }

    protected boolean isCurrentlyValid(CircularItem item)
    {
        // When the second image URL field is filled, it is parsed as a date with this pattern, and
        // the item is valid while now is before that date. Otherwise the end date is used. A parse
        // that returns null, or a missing end date, makes the item invalid.
        if (!DataUtils.isBlank(item.getImageUrl2()))
        {
            Date stringToDate = DateFormatUtils.parseDateToLocal(item.getImageUrl2(), "yyyy-MM-dd HH:mm:ss Z");

            return stringToDate != null && Calendar.getInstance().getTime() != null &&
                    Calendar.getInstance().getTime().before(DateFormatUtils.parseDateToLocal(item.getImageUrl2(), "yyyy-MM-dd HH:mm:ss Z"));
        }
        else
        {
            return item.getEndDate() != null && Calendar.getInstance().getTime() != null &&
                    Calendar.getInstance().getTime().before(item.getEndDate());
        }
    }

    protected void updateQuantityHandler()
    {
        // Uses the holder's quantity view, which is the same instance stored in
        // quantityHandlerView.
        viewHolder.quantityHandlerView.getQuantityHandler().updateViews(product, viewHolder);
    }

    protected boolean isShoppingListMode(){
        return fromScreen.equals(ProductDetailsEnum.SHOPPING_LIST);
    }

    @Override
    public void onClick(View view)
    {
        // Add is matched by reference; plus and minus are matched by view id.
        if (view == addToListButton)
        {
            addToList();
        }
        else if (view.getId() == R.id.product_details_plus_button)
        {
            if(fromScreen.equals(ProductDetailsEnum.SHOPPING_LIST)){
                Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                    put("KeyEventCategory", "Shopping List Details");
                    put("KeyEventAction", "Quantity");
                    put("KeyEventValue", -1);
                }});
            }else{
                Logger.getInstance().logAnalytics(new HashMap<String, Object>()
                {
                    {
                        put("KeyEventCategory", "Product Detail");
                        put("KeyEventAction", "Quantity");
                        put("KeyEventLabel", "");
                        put("KeyEventValue", -1);
                    }
                });
            }
            handleAddProduct(product);
        }
        else if (view.getId() == R.id.product_details_minus_button)
        {
            // At one unit or fewer, shopping-list analytics log the minus press as a delete.
            // Product-detail analytics log a quantity change in both branches, and the removal is
            // handed off the same way.
            if (product.getUnitCount() <= 1)
            {
                if(fromScreen.equals(ProductDetailsEnum.SHOPPING_LIST)){
                    Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                        put("KeyEventCategory", "Shopping List Details");
                        put("KeyEventAction", "Delete");
                        put("KeyEventValue", -1);
                    }});
                }else{
                    Logger.getInstance().logAnalytics(new HashMap<String, Object>()
                    {
                        {
                            put("KeyEventCategory", "Product Detail");
                            put("KeyEventAction", "Quantity");
                            put("KeyEventLabel", "");
                            put("KeyEventValue", -1);
                        }
                    });
                }
            }
            else
            {
                if(fromScreen.equals(ProductDetailsEnum.SHOPPING_LIST)){
                    Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                        put("KeyEventCategory", "Shopping List Details");
                        put("KeyEventAction", "Quantity");
                        put("KeyEventValue", -1);
                    }});
                }else{
                    Logger.getInstance().logAnalytics(new HashMap<String, Object>()
                    {
                        {
                            put("KeyEventCategory", "Product Detail");
                            put("KeyEventAction", "Quantity");
                            put("KeyEventLabel", "");
                            put("KeyEventValue", -1);
                        }
                    });
                }
            }
            handleRemoveProduct(product);
        }
    }

    @Override
    public void onResume()
    {

        super.onResume();

        // The page-load event is skipped while the activity is finishing. The logged name is
        // CircularItemFragment's simple name.
        if (!getActivity().isFinishing())
        {

            Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD,
                    "<Name>" + CircularItemFragment.class.getSimpleName() + "</Name>");

        }

        // A logged-in flag is consumed once. The flag is cleared, the selected special is dropped
        // if it is this product, and then the add button is clicked programmatically, which runs
        // addToList.
        if (SignInManager.getInstance().isLoggedIn())
        {
            SignInManager.getInstance().setLoggedIn(false);

            if (SpecialsListManager.getInstance().getSelectedProduct() != null)
            {
                if (product.getProductId() == SpecialsListManager.getInstance().getSelectedProduct().getProductId())
                {
                    SpecialsListManager.getInstance().setSelectedProduct((CircularItem) null);
                }
            }

            addToListButton.performClick();
        }

        if (product != null)
        {
            refreshViews();
            bindProductName();
        }
    }

    @Override
    public void onPause()
    {
        // A quantity change waiting on the handler's timer is run at once, then the timer is
        // cancelled, so the change is applied before the fragment pauses.
        if (quantityHandlerView.getQuantityHandler().getPendingUpdate() != null)
        {
            quantityHandlerView.getQuantityHandler().getPendingUpdate().run();
            DataUtils.cancelTimer(quantityHandlerView.getQuantityHandler().getTimer());
        }

        super.onPause();
    }

}
