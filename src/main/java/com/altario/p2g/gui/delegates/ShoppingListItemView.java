package com.altario.p2g.gui.delegates;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.CircularData.p2g.data.ShoppingListSection;

/**
 * Builds the row of one shopping list item.
 */
public interface ShoppingListItemView {
    View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent, ShoppingListSection section);
}
