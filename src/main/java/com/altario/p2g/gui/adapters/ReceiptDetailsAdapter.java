/*
 * Drives an expandable list of receipt items grouped by category: the map's keys become the
 * groups, in the order its key set iterates, and each key's list of ReceiptItem objects supplies
 * the children. On construction every item takes the unit count of its matching shopping-list
 * product, if one exists. Each child row shows either an add-to-list button or quantity controls,
 * and its click listeners hand the item to the row's quantity handler. When a quantity animation
 * ends, the new count is copied to the same-named items of that category and the list is redrawn,
 * which rebinds the rows with the updated counts.
 */
package com.altario.p2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.logging.Logger;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.QuantityHandlerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReceiptDetailsAdapter extends BaseExpandableListAdapter {

    // The list of categories
    private ArrayList categories;

    // A map of all items for each category
    private Map itemsByCategory;

    // Containing Context
    private Context context;


    public ReceiptDetailsAdapter(Context context, Map itemsByCategory) {

        this.itemsByCategory = itemsByCategory;
        this.context = context;

        // Group positions index this list, so it holds each map key once in one fixed order; it is
        // filled only here.
        categories = new ArrayList();

        Iterator iter = this.itemsByCategory.keySet().iterator();

        //Set the quantity of each ReceiptItem
        while (iter.hasNext()) {
            String category = (String) iter.next();
            categories.add(category);
            // The map values are cast to lists of ReceiptItem without a check, so each value must
            // be such a list.
            List<ReceiptItem> items = (List<ReceiptItem>) this.itemsByCategory.get(category);
            for (ReceiptItem item : items) {
                /* Get a product item from the shopping list manager. This product item contains the quantity
                * information of that item in a shopping list.
                * Set this quantity information to each items in the receipt*/
                ProductItem productItem = ShoppingListManager.getInstance().findItem(item);
                // Items with no matching product keep whatever unit count they already had.
                if (productItem != null) {
                    item.setUnitCount(productItem.getUnitCount());
                }
            }
        }
    }

    // Copies the unit count of the given item to the items of the category with the same name
    final void updateItem(String category, ReceiptItem item) {
        // Every item in the category whose name equals the given item's name gets its count, so
        // items sharing a name stay in step.
        List<ReceiptItem> items = (List<ReceiptItem>) itemsByCategory.get(category);
        for (ReceiptItem i : items) {
            if (i.getName().equals(item.getName())) {
                i.setUnitCount(item.getUnitCount());
            }
        }
    }


    @Override public Object getChild(int groupPosition, int childPosition) {
        return ((List) itemsByCategory.get(categories.get(groupPosition))).get(childPosition);
    }


    @Override public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions within the group, in line with hasStableIds() returning
        // false.
        return childPosition;
    }


    @Override public View getChildView(int groupPosition, int childPosition,
                    boolean isLastChild, View convertView, ViewGroup parent) {

        final ReceiptItem receiptItem = (ReceiptItem) getChild(groupPosition, childPosition);
        final String category = (String) categories.get(groupPosition);

        View view = convertView;

        // Only the inflated view is reused; the child views are looked up and a fresh
        // ProductListViewHolder is built on every bind.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.p2g_receipt_item, parent, false);
        }

        View row = view.findViewById(R.id.receipt_item_separator);
        TextView text = (TextView) view.findViewById(R.id.receipt_item_name_textView);
        TextView quantity = (TextView) view.findViewById(R.id.receipt_item_quantity_textView);

        TextView price = (TextView) view.findViewById(R.id.receiptsDetails_itemPrice_textView);
        TextView savings = (TextView) view.findViewById(R.id.receiptsDetails_itemSavings_textView);
        TextView total = (TextView) view.findViewById(R.id.receiptsDetails_itemTotal_textView);
        ImageButton decrementQuantity = (ImageButton) view.findViewById(R.id.receiptsDetails_decreaseQuantity_button);
        ImageButton incrementQuantity = (ImageButton) view.findViewById(R.id.receiptsDetails_increaseQuantity_button);
        Button centerQuantity = (Button) view.findViewById(R.id.receipt_details_qty_button);
        Button itemQty = (Button) view.findViewById(R.id.receiptsDetails_addToList_button);
        QuantityHandlerView quantityHandlerView =
                        (QuantityHandlerView) view.findViewById(R.id.receiptRow_buttons);

        // This holder is not stored on the view; it only bundles the four buttons for the quantity
        // handler and the listeners made below.
        ProductListViewHolder holder = new ProductListViewHolder();
        holder.addToListButton = itemQty;
        holder.quantityButton = centerQuantity;
        holder.decreaseButton = decrementQuantity;
        holder.increaseButton = incrementQuantity;

        // Show the quantity handler or the add to list button
        if (receiptItem.getUnitCount() != 0){
            // A zero width hides the add-to-list button while the item has a count; a count of 2,
            // for example, puts "2" on the center button.
            holder.setAddToListWidth(0);
            centerQuantity.setText(Integer.toString(receiptItem.getUnitCount()));
        }else {
            // With count 0 the add-to-list button gets its full width from the dimension resource.
            holder.setAddToListWidth(context.getResources().
                            getDimensionPixelSize(R.dimen.product_details_add_to_list_width));
        }

        // Listeners are replaced on every bind so that, on a recycled view, they act on the
        // current row's item and holder rather than the ones bound before.
        quantityHandlerView.getQuantityHandler().setAnimationListener(
                        new QuantityAnimationListener(this, holder, category, receiptItem));

        itemQty.setOnClickListener(
                        new AddToListClickListener(this, quantityHandlerView, receiptItem, holder));

        decrementQuantity.setOnClickListener(
                        new DecreaseQuantityClickListener(this, quantityHandlerView, receiptItem,
                                        holder));
        incrementQuantity.setOnClickListener(
                        new IncreaseQuantityClickListener(this, quantityHandlerView, receiptItem,
                                        holder, category));


        text.setText(receiptItem.getName());
        // The quantity line is formatted from getSku2() with the receiptDetails_item_quantity
        // string.
        quantity.setText(context.getString(R.string.receiptDetails_item_quantity, receiptItem.getSku2()));

        // Without a total price only the item total is shown
        if(receiptItem.getTotalPrice() == 0){
            price.setVisibility(View.GONE);
            savings.setVisibility(View.GONE);
            row.setVisibility(View.GONE);
        }else{
            // The views must be turned back on here, since a recycled row may have had them hidden
            // for an item with total price 0.
            price.setVisibility(View.VISIBLE);
            savings.setVisibility(View.VISIBLE);
            row.setVisibility(View.VISIBLE);
            price.setText(receiptItem.getName2());
            // The savings value is shown with a leading minus sign.
            savings.setText("-" + receiptItem.getCategory2());
        }

        // The total line is set for every item, whether or not a total price exists.
        total.setText(receiptItem.getBrand2());

        return view;
    }


    @Override public int getChildrenCount(int groupPosition) {
        return ((List) itemsByCategory.get(categories.get(groupPosition))).size();
    }


    @Override public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }


    @Override public int getGroupCount() {
        return this.categories.size();
    }


    @Override public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    @Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                    ViewGroup parent) {
        String category = (String) categories.get(groupPosition);

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.p2g_receipt_details_category_row, parent, false);
        }

        // Group rows show only the category name; isExpanded is not used.
        TextView text = (TextView) view.findViewById(R.id.receipt_details_category_textView);
        text.setText(category);

        return view;
    }


    @Override public boolean hasStableIds() {
        return false;
    }


    @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children can't be selected as list items; taps are handled by the buttons inside them.
        return false;
    }


    /**
     * Ties a quantity animation to one row: its buttons are off while the animation runs, and at
     * the end the item's count is spread to its category and the list is redrawn.
     */
    private static class QuantityAnimationListener implements Animation.AnimationListener {

        final ReceiptDetailsAdapter adapter;
        final ProductListViewHolder holder;
        final String category;
        final ReceiptItem item;


        QuantityAnimationListener(ReceiptDetailsAdapter adapter, ProductListViewHolder holder, String category,
                        ReceiptItem item) {
            this.adapter = adapter;
            this.holder = holder;
            this.category = category;
            this.item = item;
        }


        @Override public void onAnimationStart(Animation animation) {
            // The row's buttons take no taps while the animation runs.
            holder.setButtonsEnabled(false);
        }


        @Override public void onAnimationEnd(Animation animation) {
            holder.setButtonsEnabled(true);
            // updateItem runs before notifyDataSetChanged so the rebind reads the new count.
            adapter.updateItem(category,item);
            adapter.notifyDataSetChanged();
        }


        @Override public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Add-to-list click of a receipt row: logs it, puts the item on the list, sends it and shows its amount.
     */
    private static class AddToListClickListener implements View.OnClickListener {
        final ReceiptDetailsAdapter adapter;
        final QuantityHandlerView quantityHandlerView;
        final ReceiptItem item;
        final ProductListViewHolder holder;

        AddToListClickListener(ReceiptDetailsAdapter adapter, QuantityHandlerView quantityHandlerView, ReceiptItem item,
                ProductListViewHolder holder) {
            this.adapter = adapter;
            this.quantityHandlerView = quantityHandlerView;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The analytics event is logged before the item is added and sent.
            Logger.getInstance().logAnalytics(new AddToListEventAttributes(this));
            ReceiptsManager.getInstance().addReceiptItem(item);
            // sent as "add all" sends its items: the receipt screen hears the sync's outcome
            ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{v.getContext()});
            // updateViews is called last, once the item has been added and the sync requested.
            quantityHandlerView.getQuantityHandler().updateViews(item, holder);
        }

        /**
         * Analytics attributes for the add-to-list event: the instance initializer fills the four
         * KeyEvent entries before the constructor body stores the listener.
         */
        private static class AddToListEventAttributes extends HashMap {

            final AddToListClickListener clickListener;

            {
                put("KeyEventCategory", "Receipt Detail");
                put("KeyEventAction", "Add to List");
                put("KeyEventLabel", "");
                // KeyEventValue is the Integer -1, not a string.
                put("KeyEventValue", -1);
            }


            AddToListEventAttributes(AddToListClickListener clickListener) {
                this.clickListener = clickListener;
            }
        }
    }

    /**
     * Minus click of a receipt row.
     */
    private static class DecreaseQuantityClickListener implements View.OnClickListener {
        final ReceiptDetailsAdapter adapter;
        final QuantityHandlerView quantityHandlerView;
        final ReceiptItem item;
        final ProductListViewHolder holder;

        DecreaseQuantityClickListener(ReceiptDetailsAdapter adapter, QuantityHandlerView quantityHandlerView, ReceiptItem item,
                ProductListViewHolder holder) {
            this.adapter = adapter;
            this.quantityHandlerView = quantityHandlerView;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The item's shopping-list section name comes from ShoppingListManager; the "Receipt
            // Detail" label matches the category of the add-to-list analytics event.
            quantityHandlerView.getQuantityHandler().decreaseQuantity(item,
                    ShoppingListManager.getInstance().getItemSectionName(item), false, null, holder, "Receipt Detail");
        }
    }

    /**
     * Plus click of a receipt row; the receipt category is the event source.
     */
    private static class IncreaseQuantityClickListener implements View.OnClickListener {
        final ReceiptDetailsAdapter adapter;
        final QuantityHandlerView quantityHandlerView;
        final ReceiptItem item;
        final ProductListViewHolder holder;
        final String category;

        IncreaseQuantityClickListener(ReceiptDetailsAdapter adapter, QuantityHandlerView quantityHandlerView, ReceiptItem item,
                ProductListViewHolder holder, String category) {
            this.adapter = adapter;
            this.quantityHandlerView = quantityHandlerView;
            this.item = item;
            this.holder = holder;
            this.category = category;
        }

        @Override
        public void onClick(View v) {
            // Unlike the minus listener, this passes the receipt category rather than a
            // shopping-list section name.
            quantityHandlerView.getQuantityHandler().increaseQuantity(item, holder, false, category);
        }
    }
}
