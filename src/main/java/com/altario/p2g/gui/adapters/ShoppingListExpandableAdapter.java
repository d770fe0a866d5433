/*
 * Shows shopping list sections as the groups of an expandable list and each section's items as the
 * children. Each child row is built by a view helper class, chosen by the item's source index.
 * Group headers are title rows that are reused through a tag holder. The sections list comes from
 * the caller and is changed in place by the remove, add and move methods. moveItem also re-sorts
 * the sections through ShoppingListManager and then refreshes the list.
 */
package com.altario.p2g.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.p2g.gui.misc.ShoppingListCircularItemView;
import com.altario.p2g.gui.misc.ShoppingListCouponView;
import com.altario.p2g.gui.misc.ShoppingListIngredientView;
import com.altario.p2g.gui.misc.ShoppingListPointsView;
import com.altario.p2g.gui.misc.ShoppingListProductView;
import com.altario.p2g.gui.misc.ShoppingListRewardsView;
import com.altario.p2g.gui.misc.ShoppingListViewHolder;
import com.altario.util.DataUtils;

import java.util.List;

public class ShoppingListExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Attached as the tag of a header row, so a recycled header can reuse its title view without
     * looking it up again.
     */
    private class ViewHolder {
        int position;
        TextView title;
    }

    /**
     * Untyped list of ShoppingListSection objects, cast on every access; group positions index
     * straight into it.
     */
    private List sections;
    private LayoutInflater inflater;
    private Context context;
    private ShoppingListItemDelegate delegate;

    public ShoppingListExpandableAdapter(Context context, ShoppingListItemDelegate delegate, List sections) {
        this.context = context;
        this.delegate = delegate;
        this.sections = sections;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupTypeCount() {
        return super.getGroupTypeCount();
    }

    public void removeSection(ShoppingListSection section) {
        sections.remove(section);
        notifyDataSetChanged();
    }

    /**
     * If the section is left empty, the whole section is dropped so no empty header remains. The
     * list is refreshed here only through removeSection; otherwise the caller must notify.
     */
    public void removeItem(ShoppingListSection section, ShoppingListItem item) {
        section.getItems().remove(item);

        if (section.getItems().isEmpty()) {
            removeSection(section);
        }
    }

    /**
     * A null holder is ignored, because the row may not be on screen.
     */
    public void disableHolder(ShoppingListViewHolder holder) {
        if (holder != null) {
            holder.rowView.setEnabled(false);
        }
    }

    /**
     * Steps in order: remove the item from the old section (this may drop that section), insert it
     * sorted into the new one, re-enable its row, re-sort the sections, then refresh once.
     */
    public void moveItem(ShoppingListViewHolder holder, ShoppingListItem item, ShoppingListSection sectionFrom, ShoppingListSection sectionTo) {
        removeItem(sectionFrom, item);
        addItem(sectionTo, item);
        enableHolder(holder);
        ShoppingListManager.getInstance().sortSections(context, sections);
        notifyDataSetChanged();
    }

    /**
     * The item is appended and the list re-sorted, so the insert position comes from the sort and
     * not from the call; the sorted list is then written back to the section.
     */
    public void addItem(ShoppingListSection section, ShoppingListItem item) {
        List items = section.getItems();
        items.add(item);
        ShoppingListManager.getInstance().sortItems(items);
        section.setItems(items);
    }

    public void enableHolder(ShoppingListViewHolder holder) {
        if (holder != null) {
            holder.rowView.setEnabled(true);
        }
    }

    @Override
    public int getGroupType(int groupPosition) {
        return super.getGroupType(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * The id is only the child's index in its group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }



    /**
     * The item's source index becomes its view type. The list recycles rows per type, so the value
     * must stay within 0 to 6 to match getChildTypeCount.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        ShoppingListSection section = (ShoppingListSection) sections.get(groupPosition);
        ShoppingListItem item = (ShoppingListItem) section.getItems().get(childPosition);
        return item.getSourceIndex();
    }

    @Override
    public int getChildTypeCount() {
        // Seven types, for source indexes 0 through 6 as handled in getChildView.
        return 7;
    }

    /**
     * Picks a view helper by source index. For example, an item with index 3 is cast to
     * ProductItem and drawn by ShoppingListProductView, while indexes 1 and 2 share the circular
     * item view. Any other value inflates a bare product row with no data bound. A new helper is
     * made for each call, and convertView is passed on for reuse.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View result;
        int sourceId = getChildType(groupPosition, childPosition);
        ShoppingListSection section = (ShoppingListSection) sections.get(groupPosition);
        ShoppingListItem item = (ShoppingListItem) section.getItems().get(childPosition);
        ShoppingListSection listSection = (ShoppingListSection) sections.get(groupPosition);
        switch (sourceId) {
            case 1:
            case 2:
                CircularItem circularItem = (CircularItem) item;
                // The circular and product views take an Activity, so the context given to the
                // constructor must be an Activity for these types.
                result = new ShoppingListCircularItemView((Activity) context, delegate, circularItem).
                        getView(inflater, childPosition, convertView, parent, listSection);
                break;
            case 4:
                CircularItem ingredientItem = (CircularItem) item;
                result = new ShoppingListIngredientView(context, delegate, ingredientItem).
                        getView(inflater, childPosition, convertView, parent, listSection);
                break;
            case 3:
                ProductItem productItem = (ProductItem) item;
                result = new ShoppingListProductView((Activity) context, delegate, productItem).
                        getView(inflater, childPosition, convertView, parent, listSection);
                break;
            case 0:
                Coupon coupon = (Coupon) item;
                result = new ShoppingListCouponView(context, delegate, coupon).
                        getView(inflater, childPosition, convertView, parent, listSection);
                break;
            case 6:
                Reward reward = (Reward) item;
                result = new ShoppingListPointsView(context, delegate, reward).
                        getView(inflater, childPosition, convertView, parent, listSection);
                break;
            case 5:
                Reward rewardItem = (Reward) item;
                result = new ShoppingListRewardsView(delegate, rewardItem).
                        getView(inflater, childPosition, convertView, parent, listSection);
                break;
            default:
                result = inflater.inflate(R.layout.p2g_shopping_list_product_row, parent, false);
        }

        return result;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reports 0 children when DataUtils says the sections list is empty; otherwise it uses the
        // item count of that section.
        return DataUtils.isNotEmpty(sections) ? ((ShoppingListSection) sections.get(groupPosition)).getItems().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return DataUtils.isNotEmpty(sections) ? sections.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * On first use, inflates the header and stores a new holder as its tag. On reuse, the tagged
     * holder replaces the one just created. The title is set on every call either way.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View result;
        ViewHolder holder = new ViewHolder();
        holder.position = groupPosition;
        if (convertView == null) {
            result = inflater.inflate(R.layout.common_list_section_header, parent, false);
            holder.title = (TextView) result.findViewById(R.id.list_header_title);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (ViewHolder) result.getTag();
        }

        holder.title.setText(((ShoppingListSection) (sections.get(groupPosition))).getTitle());
        return result;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
