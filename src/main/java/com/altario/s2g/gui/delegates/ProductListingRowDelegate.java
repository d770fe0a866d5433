package com.altario.s2g.gui.delegates;

import android.view.View;
import android.widget.AbsListView;

import com.altario.s2g.gui.misc.ProductListViewHolder;

/**
 * Receives the taps and scrolls of a product list row.
 */
public interface ProductListingRowDelegate {

    public void openProductDetails(int position, String sectionName);

    public void onRowAction(View v, ProductListViewHolder holder, String sectionName, int position);

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
