/*
 * Lets shopping list rows pass taps and check toggles to their screen; a toggle also passes the
 * row's holder and its section.
 */
package com.altario.p2g.gui.delegates;

import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.p2g.gui.misc.ShoppingListViewHolder;

/**
 * Row actions of the shopping list.
 */
public interface ShoppingListItemDelegate {
    void onRefresh();

    void onItemClick(ShoppingListItem item);

    void onItemCheckToggled(ShoppingListViewHolder holder, ShoppingListSection section, ShoppingListItem item);
}
