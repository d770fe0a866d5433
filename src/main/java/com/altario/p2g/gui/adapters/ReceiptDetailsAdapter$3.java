package com.altario.p2g.gui.adapters;

import android.view.View;

import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.QuantityHandlerView;

/**
 * Minus click of a receipt row.
 */
class ReceiptDetailsAdapter$3 implements View.OnClickListener {
    final ReceiptDetailsAdapter adapter;
    final QuantityHandlerView quantityHandlerView;
    final ReceiptItem item;
    final ProductListViewHolder holder;

    ReceiptDetailsAdapter$3(ReceiptDetailsAdapter adapter, QuantityHandlerView quantityHandlerView, ReceiptItem item,
            ProductListViewHolder holder) {
        this.adapter = adapter;
        this.quantityHandlerView = quantityHandlerView;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        quantityHandlerView.getQuantityHandler().decreaseQuantity(item,
                ShoppingListManager.getInstance().getItemSectionName(item), false, null, holder, "Receipt Detail");
    }
}
