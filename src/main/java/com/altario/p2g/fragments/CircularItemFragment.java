/*
 * Product detail screen for a circular item, built on BaseProductFragment, whose fields (product,
 * the price and label views, the stock and quantity views) it reads and adjusts. onCreateView
 * chooses what the price area shows from the product's source string. Recipe ingredients get a
 * generic image and no price. ShoppingApp and CustomerDefined items hide pricing. All other
 * sources show the note, a not-in-store message or an expired-offer message, then a prices-valid
 * line. refreshViews re-runs on updates and switches between shopping-list mode and normal mode.
 * addToList also records the item as the manager's selected product.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.squareup.picasso.Picasso;

import java.util.Timer;

public class CircularItemFragment extends BaseProductFragment {

    /**
     * Cancelled in onDestroy before the base teardown, so no timer thread outlives the fragment.
     */
    public Timer timer = new Timer();

    /**
     * For sources other than exactly "Recipe" (case-sensitive here) with a non-blank URL, Picasso
     * loads the image. The coming-soon drawable is shown while it loads and stays if the load
     * fails.
     */
    private void readArguments() {
        String source = product.getSource();
        if (!source.equals("Recipe")) {
            if (!DataUtils.isBlank(product.getImageUrl())) {
                productImage.setImageResource(R.drawable.branded_image_coming_soon);
                Picasso.with(getActivity())
                        .load(product.getImageUrl())
                        .error(R.drawable.branded_image_coming_soon)
                        .into(productImage);
            }
        }
    }

    /**
     * True only when both description2 and shortDate are blank; formatValidityLabel then falls
     * back to formatted start and end dates.
     */
    private boolean bindDescription() {
        return DataUtils.isBlank(((CircularItem) product).getDescription2()) && DataUtils.isBlank(((CircularItem) product).getShortDate());
    }

    private String formatValidityLabel(CircularItem item, int resourceId) {
        String shortDate;
        String description2;
        if (bindDescription()) {
            // Start and end dates become MM/dd/yy, such as 03/07/24, and fill the two format
            // arguments of the string resource.
            shortDate = DateFormatUtils.formatDateWithPattern(item.getStartDate(), "MM/dd/yy", null);
            description2 = DateFormatUtils.formatDateWithPattern(item.getEndDate(), "MM/dd/yy", null);
        } else {
            shortDate = item.getShortDate();
            description2 = item.getDescription2();
        }
        // The resource string must accept two format arguments: the start text first, then the end
        // text.
        return getString(resourceId, shortDate, description2);
    }

    private void applyContentMargin(View view) {
        LinearLayout content = (LinearLayout) view.findViewById(R.id.product_main_content);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
        contentParams.topMargin = getResources().getDimensionPixelSize(R.dimen.product_details_content_margin_top);
        content.setLayoutParams(contentParams);
    }

    /**
     * Active items get the preview label, its shadow and the extra top margin on the main content;
     * inactive items have the label and shadow hidden.
     */
    private void updatePriceVisibility(View view, TextView previewLabel, ImageView labelShadow) {
        if (SpecialsListManager.getInstance().isItemActive((CircularItem) product)) {
            showPriceAndValidation(view, previewLabel, labelShadow);
        } else {
            hideViews(previewLabel, labelShadow);
        }
    }

    private void setValidityText(TextView priceValidation) {
        String labelText = formatValidityLabel((CircularItem) product, R.string.itemListScreen_pricesValidLabel_text);
        priceValidation.setText(labelText);
    }

    /**
     * True when the item has neither a note nor a code; onCreateView uses it to show the
     * not-in-store message.
     */
    private boolean setClickListeners() {
        return DataUtils.isBlank(((CircularItem) product).getNote()) && DataUtils.isBlank(product.getCode());
    }

    private void hideUnavailableViews() {
        // Quantity values 3 and 4 hide the stock, price, not-in-store and quantity controls;
        // onCreateView also relabels the price for these same values.
        if (product.getQuantity() == 3 || product.getQuantity() == 4) {
            hideViews(stockLabel, priceValue, notInStoreLabel, quantityButton, quantityHandlerView);
        }
    }

    private void showPriceAndValidation(View view, TextView previewLabel, ImageView labelShadow) {
        previewLabel.setVisibility(View.VISIBLE);
        labelShadow.setVisibility(View.VISIBLE);
        applyContentMargin(view);
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
        hideUnavailableViews();

        // Shopping-list mode collapses the add button and loads the image through readArguments.
        // Otherwise the quantity handler is updated and the base loadImage is used.
        if (isShoppingListMode()) {

            collapseAddButton();
            readArguments();

        } else {
            updateQuantityHandler();
            loadImage();
        }
    }


    @Override
    protected void addToList() {
        super.addToList();
        // Runs after the base add, so the manager's selected product refers to this item.
        SpecialsListManager.getInstance().setSelectedProduct((CircularItem) product);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView priceView = (TextView) view.findViewById(R.id.productDetails_price);
        TextView priceValidation = (TextView) view.findViewById(R.id.productDetails_price_validation);
        TextView notInStoreView = (TextView) view.findViewById(R.id.productDetails_product_is_not_in_store);
        ImageView productImageView = (ImageView) view.findViewById(R.id.productDetails_productImage);

        if (product.getQuantity() == 3 || product.getQuantity() == 4) {
            priceLabel.setText(getString(R.string.productDetail_validLabel));
        }

        String source = product.getSource();

        // Source matching here ignores case, unlike readArguments.
        if (source.equalsIgnoreCase("Recipe")) {
            hideViews(priceView, priceLabel, labelShadow, previewLabel);
            productImageView.setImageResource(R.drawable.generic_image_recipe_ingredient);
        } else if (source.equalsIgnoreCase("ShoppingApp") || source.equalsIgnoreCase("CustomerDefined")) {
            // INVISIBLE rather than hidden keeps the price's space in the layout, so the
            // surrounding views do not shift.
            priceView.setVisibility(View.INVISIBLE);
            hideViews(priceLabel, labelShadow, previewLabel, priceValidation);
        } else {
            // Three outcomes: the note in red while isCurrentlyValid holds; a not-in-store notice
            // when there is no note or code; otherwise an expired-offer message in light gray with
            // the label and validity line hidden.
            if (isCurrentlyValid((CircularItem) product)) {
                priceView.setText((((CircularItem) product).getNote()));
                priceView.setTextColor(getActivity().getResources().getColor(R.color.red));
            } else if (setClickListeners()) {
                priceView.setVisibility(View.INVISIBLE);
                hideViews(priceLabel, priceValidation);
                notInStoreView.setVisibility(View.VISIBLE);
            } else {
                priceView.setText(R.string.retailerConfig_expiredOfferMessage);
                priceView.setTextColor(getActivity().getResources().getColor(R.color.light_gray));
                hideViews(priceLabel, priceValidation);
            }

            // The preview label and the validity text are set for every source except the three
            // handled above, whichever price branch ran.
            updatePriceVisibility(view, previewLabel, labelShadow);
            setValidityText(priceValidation);

        }
        return view;
    }
}
