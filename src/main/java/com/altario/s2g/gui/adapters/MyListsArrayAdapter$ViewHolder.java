package com.altario.s2g.gui.adapters;

import android.widget.TextView;

/**
 * Holds the row's views, kept as the row's tag.
 */
class MyListsArrayAdapter$ViewHolder {
	TextView nameText;
	final MyListsArrayAdapter adapter;
	MyListsArrayAdapter$ViewHolder(final MyListsArrayAdapter adapter) {
		this.adapter = adapter;
	}
}
