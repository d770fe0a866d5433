package com.altario.p2g.gui.adapters;

import android.view.View;

import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.logging.Logger;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.QuantityHandlerView;

/**
 * Add-to-list click of a receipt row: logs it, puts the item on the list, sends it and shows its amount.
 */
class ReceiptDetailsAdapter$2 implements View.OnClickListener {
    final ReceiptDetailsAdapter adapter;
    final QuantityHandlerView quantityHandlerView;
    final ReceiptItem item;
    final ProductListViewHolder holder;

    ReceiptDetailsAdapter$2(ReceiptDetailsAdapter adapter, QuantityHandlerView quantityHandlerView, ReceiptItem item,
            ProductListViewHolder holder) {
        this.adapter = adapter;
        this.quantityHandlerView = quantityHandlerView;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Logger.getInstance().logAnalytics(new ReceiptDetailsAdapter$2$1(this));
        ReceiptsManager.getInstance().addReceiptItem(item);
        // sent as "add all" sends its items: the receipt screen hears the sync's outcome
        ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{v.getContext()});
        quantityHandlerView.getQuantityHandler().updateViews(item, holder);
    }
}
