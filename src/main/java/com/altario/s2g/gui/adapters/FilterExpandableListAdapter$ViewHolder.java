package com.altario.s2g.gui.adapters;

import android.widget.CheckBox;

/**
 * Holds the child row's checkbox, kept as the row's tag.
 */
class FilterExpandableListAdapter$ViewHolder {
	CheckBox checkBox;
	final FilterExpandableListAdapter adapter;
	FilterExpandableListAdapter$ViewHolder(final FilterExpandableListAdapter adapter) {
		this.adapter = adapter;
	}
}
