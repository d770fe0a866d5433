/*
 * Callbacks a product row sends to its screen: row taps, list scrolling, and the add-to-list and
 * quantity buttons. Each passes the row position, the item and the search field, and the button
 * callbacks also pass the pressed view and the row's holder.
 */
package com.altario.p2g.gui.delegates;

import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;

import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.p2g.gui.misc.ProductListViewHolder;

/**
 * Row actions of the product lists.
 */
public interface ProductRowDelegate {
    void onProductClicked(int position, String searchField, ProductItem product);

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    void onAddToListClicked(Button addListButton, ProductListViewHolder productHolder, String searchField, int position,
            ProductItem item);

    void onQuantityButtonClicked(ImageButton imageButton, ProductListViewHolder productHolder, String searchField,
            int position, ProductItem item);
}
