/*
 * Flattens an ordered set of titled sections into one list. Each section contributes a header row
 * followed by its own adapter's rows. Headers are rendered by an internal ArrayAdapter of section
 * titles, and the sections map is a LinkedHashMap, so both stay in the order sections were added.
 * Every position method walks the sections in order, subtracting each section's size (items plus
 * its header) until the position falls inside one. View type 0 is reserved for headers, and each
 * section's types are offset after those of earlier sections.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.altario.AlbertsonsMarketCircular.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Section title mapped to its adapter. Insertion order defines display order and must match
     * the order of titles in the headers adapter.
     */
    private final Map sections = new LinkedHashMap();
    private final ArrayAdapter headers;
    /**
     * Static, so the value is shared by all instances and holds the last state reported by any of
     * them.
     */
    public static int scrollState;

    public SectionedListAdapter(Context context) {
        headers = new ArrayAdapter(context, R.layout.common_list_section_header);
    }

    public void clearSections() {
        sections.clear();
        headers.clear();
    }

    public void removeSection(String section) {
        sections.remove(section);
        headers.remove(section);
    }

    /**
     * Adding a title already present appends a second header but replaces the map entry in place,
     * so the two orders can diverge.
     */
    public void addSection(String section, ArrayAdapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * Each section counts its items plus one header. Example: sections of 2 and 3 items give 3 + 4
     * = 7.
     */
    public int getCount() {
        int total = 0;
        for (Object object : sections.values()) {
            total += ((Adapter) object).getCount() + 1;
        }

        return total;
    }

    public Object getItem(int position) {
        Iterator iterator = sections.keySet().iterator();

        do {
            if (!iterator.hasNext())
                return null;

            Object o = iterator.next();
            Adapter adapter = (Adapter) sections.get(o);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return o;
            if (position < size)
                return adapter.getItem(position - 1);
            // Example with sections A (2 items) and B (3): position 4 skips A's 3 rows, becomes 1
            // in B, and returns B's item 0. Positions past the end return null.
            position -= size;
        } while (true);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Headers are type 0. Section items start at 1 plus the type counts of earlier sections. For
     * example, if A has 1 type, B's first type is 2. Out-of-range positions give -1.
     */
    public int getItemViewType(int position) {
        int type = 1;
        for (Object o : sections.keySet()) {
            Adapter adapter = (Adapter) sections.get(o);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return 0;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }

        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int type = 0;
        for (Object o : sections.keySet()) {
            Adapter adapter = (Adapter) sections.get(o);
            int size = adapter.getCount() + 1;

            if (position == 0) {

                // The header index is the count of sections already passed, which matches the
                // title's index in the headers adapter while both stay in the same order.
                return headers.getView(type, convertView, parent);
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }

            position -= size;
            type++;
        }

        return null;
    }

    /**
     * One header type plus every section's type count, keeping the offsets from getItemViewType in
     * range.
     */
    public int getViewTypeCount() {
        int total = 1;
        for (Object object : sections.values()) {
            total += ((Adapter) object).getViewTypeCount();
        }

        return total;
    }

    public boolean isEmpty() {
        return sections.isEmpty();
    }

    /**
     * Header rows cannot be tapped or selected.
     */
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 0;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, every visible row is redrawn.
        this.scrollState = scrollState;
        if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            view.invalidateViews();

    }


}
