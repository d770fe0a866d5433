package com.altario.p2g.gui.misc;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Views of a shopping list row that the list itself enables, disables and checks off.
 */
public class ShoppingListViewHolder {
    public View rowView;
    public ToggleButton checkToggle;
}
