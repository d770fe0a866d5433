/*
 * Shows Receipt objects as list rows with a date, savings, item-count and total line. Each line is
 * built from a string resource with String.format and rendered through Html.fromHtml. Rows are
 * recycled through a ReceiptAdapter$ViewHolder kept in the view tag.
 */
package com.altario.p2g.gui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Receipt;
import com.altario.util.DateFormatUtils;

import java.util.List;

public class ReceiptAdapter extends ArrayAdapter {

    /** An layout inflater. */
    private LayoutInflater inflater;
    private List receipts;


    public ReceiptAdapter(Context context, int resourceId, List receipts) {
        super(context, resourceId, receipts);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.receipts = receipts;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReceiptAdapter$ViewHolder holder = null;

        if (convertView == null) {
            holder = new ReceiptAdapter$ViewHolder();
            convertView = inflater.inflate(R.layout.p2g_receipt_row, parent, false);

            holder.date = (TextView) convertView.findViewById(R.id.receipt_date);
            holder.savings = (TextView) convertView.findViewById(R.id.receipts_savings_textView);
            holder.total = (TextView) convertView.findViewById(R.id.receipts_total_textView);
            holder.itemsPurchased = (TextView) convertView.findViewById(R.id.receipts_totalItemsPurchased_textView);

            convertView.setTag(holder);
        } else {
            holder = (ReceiptAdapter$ViewHolder) convertView.getTag();
        }

        // Records which position this row was last bound to.
        holder.position = position;
        // receipts is the same list handed to ArrayAdapter, read here by position.
        Receipt receipt = (Receipt) receipts.get(position);

        // The space before the day is used to split month and day below
        final String receiptDateDisplayPattern = "MMM" + "\n" + " dd";
        String recieptDate = DateFormatUtils.formatDateWithPattern(receipt.getPurchaseDate(), receiptDateDisplayPattern, null);
        // For a purchase on the 5th of March in an English locale the pattern yields "Mar\n 05",
        // which splits into "Mar\n" and "05"; the two parts fill the month and day slots of the
        // date format string.
        String[] receiptDateArray = recieptDate.split(" ");

        // Each line's format string receives one Receipt value: the barcode for savings, the store
        // name for items purchased and the transaction id for the total.
        holder.savings.setText(Html.fromHtml(String.format(getContext().getString(R.string.receiptScreen_total_savings), receipt.getBarcode())));
        holder.date.setText(Html.fromHtml(String.format(getContext().getString(R.string.receiptScreen_date_format_text), receiptDateArray[0], receiptDateArray[1])));
        holder.itemsPurchased.setText(Html.fromHtml(String.format(getContext().getString(R.string.receiptScreen_items_purchased), receipt.getStoreName())));
        holder.total.setText(Html.fromHtml(String.format(getContext().getString(R.string.receiptScreen_total_value), receipt.getTransactionId())));

        return convertView;
    }

}
