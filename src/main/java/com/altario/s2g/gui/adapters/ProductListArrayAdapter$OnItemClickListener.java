package com.altario.s2g.gui.adapters;

import android.view.View;

/**
 * Passes a tap on a row to the adapter's delegate, which opens the product details.
 */
class ProductListArrayAdapter$OnItemClickListener implements View.OnClickListener {
	private final ProductListArrayAdapter adapter;
	private final int position;

	ProductListArrayAdapter$OnItemClickListener(ProductListArrayAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		adapter.delegate.openProductDetails(position, adapter.sourceName);
	}
}
