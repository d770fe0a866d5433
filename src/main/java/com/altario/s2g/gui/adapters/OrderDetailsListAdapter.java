/*
 * Fills order detail rows for a list of Product objects: a name line, a price line, a quantity
 * line and a line total. Text views are found once per inflated row and cached in a holder kept in
 * the view tag. Each optional field has its visibility set on every bind, because a recycled row
 * may have hidden or shown it for another product.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Product;
import com.altario.util.DataUtils;

import java.util.ArrayList;

public class OrderDetailsListAdapter extends ArrayAdapter {

    private int layoutResource;
    private ArrayList products;

    public OrderDetailsListAdapter(Context context, int layoutResourceId, ArrayList products) {
        super(context, layoutResourceId, products);
        this.layoutResource = layoutResourceId;
        this.products = products;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The layout comes from the constructor argument, but the ids looked up below must exist
        // in it, or the holder's views are null.
        OrderDetailsListAdapter$ViewHolder rowHolder = null;

        if (row == null) {
            rowHolder = new OrderDetailsListAdapter$ViewHolder(this);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, parent, false);

            rowHolder.productName = (TextView) row.findViewById(R.id.order_details_row_product_name);
            rowHolder.price = (TextView) row.findViewById(R.id.order_details_row_product_price);
            rowHolder.quantity = (TextView) row.findViewById(R.id.order_details_row_product_quantity);
            rowHolder.lineTotal = (TextView) row.findViewById(R.id.order_details_row_product_line_total);
            row.setTag(rowHolder);
        } else {
            rowHolder = (OrderDetailsListAdapter$ViewHolder) row.getTag();
        }

        //load cell values
        Product product = (Product) products.get(position);
        // Name and size are joined with a space when both are present, for example "Milk" and "1
        // gal" give "Milk 1 gal". Size alone is shown by itself. A name without a size hides the
        // field.
        if (!DataUtils.isBlank(product.getSize()) && !DataUtils.isBlank(product.getName())) {
            String name = product.getName() + " " + product.getSize();
            rowHolder.productName.setVisibility(View.VISIBLE);
            rowHolder.productName.setText(name);
        } else if (!DataUtils.isBlank(product.getSize())) {
            rowHolder.productName.setVisibility(View.VISIBLE);
            rowHolder.productName.setText(product.getSize());
        } else {
            rowHolder.productName.setVisibility(View.GONE);
        }

        // The price line shows the brand value inserted into the productItemPrice format string.
        // It is hidden when that value is blank.
        if (!DataUtils.isBlank(product.getBrand())) {
            rowHolder.price.setVisibility(View.VISIBLE);
            rowHolder.price.setText(String.format(DataUtils.getContext().getString(R.string.mcOrderDetails_productItemPrice), product.getBrand()));
        } else {
            rowHolder.price.setVisibility(View.GONE);
        }

        // The quantity shown is getPosition() rendered as a decimal string. It is always visible.
        rowHolder.quantity.setText(String.format(DataUtils.getContext().getString(R.string.mcOrderDetails_productQty), Integer.toString(product.getPosition())));

        // The line total shows the package size as is, and is hidden when blank.
        if (!DataUtils.isBlank(product.getPackageSize())) {
            rowHolder.lineTotal.setVisibility(View.VISIBLE);
            rowHolder.lineTotal.setText(product.getPackageSize());
        } else {
            rowHolder.lineTotal.setVisibility(View.GONE);
        }

        return row;
    }

}
