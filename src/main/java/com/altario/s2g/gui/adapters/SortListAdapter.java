/*
 * Shows sort options as checkbox rows and makes the clicked option the current sort in the
 * ProductManager singleton. A row is checked when its SortLink name equals the name of
 * ProductManager's current sort link, so no row is checked while none is set. Clicking a row
 * stores that link, marks a reset as pending and calls notifyDataSetChanged so every visible row
 * checks its state again.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.SortLink;
import com.altario.s2g.business.ProductManager;
import com.altario.util.TintUtils;

import java.util.List;

public class SortListAdapter extends ArrayAdapter {

    private int layoutId;
    /**
     * Same list passed to the ArrayAdapter constructor; getView reads SortLink entries from it by
     * position.
     */
    List items;

    public SortListAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SortListAdapter.ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new SortListAdapter.ViewHolder();

            // Inflate a new View for the row
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, parent,
                    false);
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
            // The checkbox's left compound drawable is tinted only when a row is inflated; reused
            // rows keep the tinted drawable and reach the checkbox through the ViewHolder tag.
            Drawable wrappedDrawable =
                    TintUtils.tintWithStateList(viewHolder.checkBox.getCompoundDrawables()[0],
                            getContext().getResources().getColorStateList(R.color.checkmark_statelist),
                            PorterDuff.Mode.SRC_IN);

            viewHolder.checkBox.setCompoundDrawablesWithIntrinsicBounds(
                    wrappedDrawable, null, null, null);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (SortListAdapter.ViewHolder)convertView.getTag();
        }

        // Assign the data from items to the views in the layout.
        viewHolder.checkBox.setText(((SortLink)items.get(position)).getName());
        if (ProductManager.getInstance().getSortLink() != null &&
                ProductManager.getInstance().getSortLink().getName().equals(((SortLink)items.get(position)).getName())) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        // A new listener is attached on each bind, so a reused row acts on the position it shows
        // now, not the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductManager.getInstance().setSortLink((SortLink)items.get(position));
                ProductManager.getInstance().setResetPending(true);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public CheckBox checkBox;
    }
}
