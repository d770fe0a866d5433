package com.altario.s2g.gui.adapters;

import android.view.View;

import com.altario.s2g.gui.misc.ProductListViewHolder;

/**
 * Passes a tap on one of a row's buttons to the adapter's delegate with the row's holder and position.
 */
class ProductListArrayAdapter$OnProductClickListener implements View.OnClickListener {
	private final ProductListArrayAdapter adapter;
	private final int position;
	private final ProductListViewHolder holder;

	ProductListArrayAdapter$OnProductClickListener(ProductListArrayAdapter adapter, int position, ProductListViewHolder holder) {
		this.adapter = adapter;
		this.position = position;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		adapter.delegate.onRowAction(v, holder, adapter.sourceName, position);
	}
}
