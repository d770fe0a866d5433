package com.altario.p2g.gui.misc;

import android.app.Activity;
import android.view.View;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;

/**
 * Circular or own item row in the shopping list: the deal text as placeholder, a circular item's
 * validity, and the preview label while the circular has not started yet.
 */
public class ShoppingListCircularItemView extends ShoppingListBaseProductItemView {

    public ShoppingListCircularItemView(Activity activity, ShoppingListItemDelegate delegate, CircularItem item) {
        super(activity, delegate, item);
    }

    @Override
    protected void bindDetails(ViewHolder holder, ProductItem item) {
        CircularItem circularItem = (CircularItem) item;
        setPlaceholderTexts(circularItem.getNote(), activity.getString(R.string.circular_pageView_raw_price_validation,
                circularItem.getShortDate(), circularItem.getDescription2()), holder);
        setPlaceholderVisibility(holder, circularItem.getNote() != null ? View.VISIBLE : View.GONE);
        boolean preview = SpecialsListManager.getInstance().isItemActive(circularItem);
        // Own (free-text) items, source index 2, have no dates, so no validity line.
        setPriceAndPreviewVisibility(item.getSourceIndex() == 1 ? View.VISIBLE : View.GONE, preview ? View.VISIBLE : View.GONE, holder);
        setSizeVisibility(holder, View.GONE);
        loadProductImage(item, holder);
    }
}
