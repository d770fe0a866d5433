/*
 * Shows each MyList in a one-text row with its title, reusing recycled rows through a holder kept
 * in the view tag.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.MyList;

import java.util.ArrayList;

public class MyListsArrayAdapter extends ArrayAdapter {

    private ArrayList lists;

    public MyListsArrayAdapter(Context context, int layoutResourceId, ArrayList lists) {
        super(context, layoutResourceId, lists);
        this.lists = lists;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated and its name view looked up once. Recycled rows reuse the holder
        // from their tag.
        MyListsArrayAdapter$ViewHolder rowHolder = null;

        if (row == null) {
            rowHolder = new MyListsArrayAdapter$ViewHolder(this);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.s2g_my_lists_row, parent, false);

            rowHolder.nameText = (TextView) row.findViewById(R.id.my_list_row_name);
            row.setTag(rowHolder);
        } else {
            rowHolder = (MyListsArrayAdapter$ViewHolder) row.getTag();
        }

        // Only the title is shown. The position indexes the same list the adapter was built with.
        rowHolder.nameText.setText(((MyList) lists.get(position)).getTitle());

        return row;
    }

}
