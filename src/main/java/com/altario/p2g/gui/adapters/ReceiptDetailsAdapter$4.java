package com.altario.p2g.gui.adapters;

import android.view.View;

import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.QuantityHandlerView;

/**
 * Plus click of a receipt row; the receipt category is the event source.
 */
class ReceiptDetailsAdapter$4 implements View.OnClickListener {
    final ReceiptDetailsAdapter adapter;
    final QuantityHandlerView quantityHandlerView;
    final ReceiptItem item;
    final ProductListViewHolder holder;
    final String category;

    ReceiptDetailsAdapter$4(ReceiptDetailsAdapter adapter, QuantityHandlerView quantityHandlerView, ReceiptItem item,
            ProductListViewHolder holder, String category) {
        this.adapter = adapter;
        this.quantityHandlerView = quantityHandlerView;
        this.item = item;
        this.holder = holder;
        this.category = category;
    }

    @Override
    public void onClick(View v) {
        quantityHandlerView.getQuantityHandler().increaseQuantity(item, holder, false, category);
    }
}
