package com.altario.p2g.gui.adapters;

import android.view.animation.Animation;

import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.p2g.gui.misc.ProductListViewHolder;

/**
 * Quantity animation listener for one receipt row. It disables the buttons while the animation
 * runs and saves the count when it ends.
 */
class ReceiptDetailsAdapter$1 implements Animation.AnimationListener {

    final ReceiptDetailsAdapter adapter;
    final ProductListViewHolder holder;
    final String category;
    final ReceiptItem item;


    ReceiptDetailsAdapter$1(ReceiptDetailsAdapter adapter, ProductListViewHolder holder, String category,
                    ReceiptItem item) {
        this.adapter = adapter;
        this.holder = holder;
        this.category = category;
        this.item = item;
    }


    @Override public void onAnimationStart(Animation animation) {
        // Blocks further taps until the animation ends.
        holder.setButtonsEnabled(false);
    }


    @Override public void onAnimationEnd(Animation animation) {
        holder.setButtonsEnabled(true);
        // The count is copied to same-name items before the refresh, so the rebind shows it.
        adapter.updateItem(category,item);
        adapter.notifyDataSetChanged();
    }


    @Override public void onAnimationRepeat(Animation animation) {

    }
}
