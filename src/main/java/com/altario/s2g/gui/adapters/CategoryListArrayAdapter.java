/*
 * Renders category rows from the given list into the layout passed to the constructor, reusing
 * recycled row views. Each row shows the category's name and, optionally, its product count.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Category;
import com.altario.util.DataUtils;

import java.util.ArrayList;

public class CategoryListArrayAdapter extends ArrayAdapter {

    private ArrayList categories;

    private int layoutResId;

    /**
     * When false, no count is shown, whatever the product count.
     */
    private boolean showCount;

    public CategoryListArrayAdapter(final Context context, final int resource, final ArrayList categories,boolean showProductCount) {

        super(context, resource, categories);
        this.categories = categories;
        this.layoutResId = resource;
        this.showCount = showProductCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflates a row only when no recycled view is supplied; a recycled row is rewritten in
        // full below.
        if (convertView == null) {

            final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutResId, parent, false);
        }

        Category category = (Category)categories.get(position);

        // Name and count are written only when present. Otherwise the view is cleared so a
        // recycled row does not keep an earlier category's text.
        if (!DataUtils.isBlank(category.getName())) {
            TextView name = (TextView) convertView.findViewById(R.id.category_row_category_name);
            name.setText(category.getName());
        } else {
            ((TextView) convertView.findViewById(R.id.category_row_category_name)).setText("");
        }

        // The count appears only when it is positive and showCount is set, as a suffix: a count of
        // 12 gives " (12)", while a count of 0 leaves the count view empty.
        if (category.getProductCount()>0 && showCount) {
            TextView name = (TextView) convertView.findViewById(R.id.category_row_category_count);
            name.setText(" ("+Integer.toString(category.getProductCount())+")");
        } else {
            ((TextView) convertView.findViewById(R.id.category_row_category_count)).setText("");
        }

        return convertView;
    }
}
