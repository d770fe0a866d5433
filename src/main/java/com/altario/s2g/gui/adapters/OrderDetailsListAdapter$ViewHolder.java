package com.altario.s2g.gui.adapters;

import android.widget.TextView;

/**
 * Serves to reduce the number of findViewById
 * calls made when each View is recreated.  Allows
 * the cell to display/hide fields depending on
 * the data available
 */
class OrderDetailsListAdapter$ViewHolder {
		/**
		 * Views are looked up once at inflation, and the holder is kept as the row's tag.
		 */
		TextView productName, price, quantity, lineTotal;
		final OrderDetailsListAdapter adapter;
		OrderDetailsListAdapter$ViewHolder(final OrderDetailsListAdapter adapter) {
			this.adapter = adapter;
		}
}
