/*
 * Shopping-list row for a featured product that fills in the details step of
 * ShoppingListBaseProductItemView. bindDetails puts the brand in the placeholder area and the size
 * text in the description, hides the price and preview, and then loads the product image, in that
 * order.
 */
package com.altario.p2g.gui.misc;

import android.app.Activity;
import android.view.View;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.util.DataUtils;

public class ShoppingListProductView extends ShoppingListBaseProductItemView {



    public ShoppingListProductView(Activity activity, ShoppingListItemDelegate delegate, ProductItem productItem) {
        super(activity, delegate, productItem);
    }

    private void bindDescription(ShoppingListBaseProductItemView.ViewHolder holder, ProductItem item) {
        // The item must be a FeaturedProduct, or this cast fails.
        FeaturedProduct fProduct = (FeaturedProduct)item;
        String sizeText = fProduct.getSizeText();

        // Blank size text leaves the description text as it was and only hides the size views.
        if(!DataUtils.isBlank(sizeText)) {
            holder.description.setText(sizeText);

            setSizeVisibility(holder, View.VISIBLE);
        } else {
            setSizeVisibility(holder, View.GONE);
        }
    }

    private void bindPrice(ShoppingListBaseProductItemView.ViewHolder holder, ProductItem item) {

        // The price colour is set only when a brand exists; otherwise it keeps whatever colour the
        // holder last had.
        if (!DataUtils.isBlank(item.getBrand())) {
            holder.price.setTextColor(activity.getResources().getColor(R.color.black));
            setPlaceholderVisibility(holder, View.VISIBLE);
            setPlaceholderTexts(item.getBrand(), null, holder);
        }
        else
            setPlaceholderVisibility(holder, View.GONE);
    }

    @Override
    protected void bindDetails(ViewHolder holder, ProductItem item) {

        bindPrice(holder, item);

        bindDescription(holder, item);

        setPriceAndPreviewVisibility(View.GONE, View.GONE, holder);

        loadProductImage(item, holder);

    }

}
