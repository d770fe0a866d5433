package com.altario.s2g.gui.adapters;

import android.widget.TextView;

/**
 * Holds the row's views, kept as the row's tag.
 */
class OrdersListArrayAdapter$ViewHolder {
	TextView orderIdText, totalText;
	final OrdersListArrayAdapter adapter;
	OrdersListArrayAdapter$ViewHolder(final OrdersListArrayAdapter adapter) {
		this.adapter = adapter;
	}
}
