/*
 * Shows one row per Order, with a summary line and a total. The summary comes from a localized
 * format string filled with the order id, shipping fee and a date-time string. Text views are
 * cached in a holder kept in the view tag.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Order;
import com.altario.util.DateFormatUtils;

import java.util.List;

public class OrdersListArrayAdapter extends ArrayAdapter {

    private List orders;
    private int layoutResource;
    private Context context;

    public OrdersListArrayAdapter(Context context, int layoutResourceId, List orders) {
        super(context, layoutResourceId, orders);
        this.orders = orders;
        this.layoutResource = layoutResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        OrdersListArrayAdapter$ViewHolder rowHolder = null;

        if (row == null) {
            rowHolder = new OrdersListArrayAdapter$ViewHolder(this);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, parent, false);

            rowHolder.orderIdText = (TextView) row.findViewById(R.id.order_row_id);
            rowHolder.totalText = (TextView) row.findViewById(R.id.order_row_total);
            row.setTag(rowHolder);
        } else {
            rowHolder = (OrdersListArrayAdapter$ViewHolder) row.getTag();
        }

        //load cell values
        Order order = (Order) orders.get(position);
        // Arguments are passed in the order the format string expects: order id, shipping fee,
        // then the localized date and time of the order date joined by a space, both formatted
        // with style 3.
        rowHolder.orderIdText.setText(String.format(context.getString(R.string.ordersListScreen_orderCell_text),
                order.getOrderId(), order.getShippingFee(), DateFormatUtils.formatDateLocalized(order.getOrderDate(), 3)
                        + " " + DateFormatUtils.formatTime(order.getOrderDate(), 3)));
        // The total field shows the order's getTax() value directly.
        rowHolder.totalText.setText(order.getTax());

        return row;
    }

}
