/*
 * Binds each size string to a checkable row in a size picker, adding an in-cart marker and
 * checking the row that matches the selected size. The adapter keeps the same sizes list it hands
 * to ArrayAdapter, so getSizes returns that list. For each row it looks up the size's product code
 * in sizeIds and scans every product in every cart line-item list for that code. setSelectedSize
 * only changes the stored value, so rows show the new choice once they are bound again.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Product;
import com.altario.s2g.business.CartManager;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Can be used for the Size popup to show which item is already in the cart
 */
public class SizesArrayAdapter extends ArrayAdapter {

    private String selectedSize;
    private int layoutId;
    /**
     * Maps a size label to the product code compared with cart products; a size with no entry
     * gives null, and String.equals(null) is always false, so such a size is never marked.
     */
    private Map sizeIds;
    private ArrayList sizes;

    public SizesArrayAdapter(Context context, int layoutId, ArrayList sizes, Map sizeIds,
            String selectedSize) {
        super(context, layoutId, sizes);
        this.sizeIds = sizeIds;
        this.selectedSize = selectedSize;
        this.layoutId = layoutId;
        this.sizes = sizes;
    }

    public String getSelectedSize() {
        return selectedSize;
    }

    public void setSelectedSize(String selectedSize) {
        this.selectedSize = selectedSize;
    }

    public ArrayList getSizes() {
        return sizes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {

            // Inflate a new View for the row
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutId, parent, false);
        }
        String size = (String)sizes.get(position);

        if (!DataUtils.isBlank(size)) {
            CheckedTextView sizeName = (CheckedTextView)row.findViewById(R.id.size_text);
            boolean isInCart = false;
            // Line items are lists keyed by name; the break leaves only the inner list, so the
            // remaining lists are still scanned, but once isInCart is true it stays true.
            for (Object arrayName : CartManager.getInstance().getCart().getLineItems().keySet()) {
                List cartList = (List)CartManager.getInstance().getCart().getLineItems().get(arrayName);
                for (Product product : (List<Product>)cartList) {
                    if (product.getCode().equals(sizeIds.get(size))) {
                        isInCart = true;
                        break;
                    }
                }
            }
            // If this size is already in the cart, mark it as such
            if (isInCart) {
                sizeName.setText(size + " (In Cart)");
            } else {
                sizeName.setText(size);
            }

            // Check the row only if it is the selected size
            if (size.equals(selectedSize)) {
                // Both branches set the checked state because a reused row may still be checked
                // from the size it showed before.
                sizeName.setChecked(true);
            } else {
                sizeName.setChecked(false);
            }
        }

        return row;
    }

}
