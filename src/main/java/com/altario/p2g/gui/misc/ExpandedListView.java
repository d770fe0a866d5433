/*
 * Keeps every group of an expandable list open: all groups are expanded when an adapter is set and
 * again on each data change, and group clicks are consumed so they cannot collapse a group.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list whose groups are always open: every group is expanded whenever the data changes.
 */
public class ExpandedListView extends ExpandableListView {

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, android.view.View v, int groupPosition, long id) {
                // Returning true marks the click as handled, so the default collapse never runs.
                return true;
            }
        });
    }

    @Override
    public void setAdapter(final ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Groups added later start collapsed, so every data change expands all groups again.
        adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                expandAll(adapter);
            }
        });
        // Expands the groups already present, since no change event fires for them.
        expandAll(adapter);
    }

    private void expandAll(ExpandableListAdapter adapter) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }
}
