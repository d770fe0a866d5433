/*
 * Holds one product row's views as public fields that screens and QuantityHandler read and set.
 * Any view a layout lacks stays null, so both helpers here skip nulls.
 */
package com.altario.p2g.gui.misc;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one product row (listing, details, scan and receipt rows); each screen fills the views
 * its layout has.
 */
public class ProductListViewHolder {
    public int position;
    public ImageView productImage;
    public TextView productName;
    public TextView productPrice;
    public TextView description;
    public TextView brandName;
    public TextView priceValidity;
    public TextView previewLabel;
    public View labelShadow;
    public Button addButton;
    public Button addToListButton;
    public Button qtyButton;
    public Button quantityButton;
    public ImageButton plusButton;
    public ImageButton minusButton;
    public ImageButton increaseButton;
    public ImageButton decreaseButton;
    public QuantityHandlerView quantityHandlerView;

    /**
     * Enables or disables the five amount and add-to-list buttons together; qtyButton,
     * quantityButton and addButton are left unchanged.
     */
    public void setButtonsEnabled(boolean enabled) {
        setEnabled(plusButton, enabled);
        setEnabled(minusButton, enabled);
        setEnabled(increaseButton, enabled);
        setEnabled(decreaseButton, enabled);
        setEnabled(addToListButton, enabled);
    }

    private static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * width is a layout-params value, either pixels or a constant such as MATCH_PARENT;
     * requestLayout is needed because changing the params alone does not re-measure the button.
     */
    public void setAddToListWidth(int width) {
        if (addToListButton != null) {
            addToListButton.getLayoutParams().width = width;
            addToListButton.requestLayout();
        }
    }
}
