/*
 * Shows each facet as an expandable group whose children are checkbox rows, one per facet option,
 * and keeps the chosen option per facet in the map from
 * ProductManager.getInstance().getProductsByKey(), keyed by facet name. Each child bind first may
 * preselect an option from the launching intent, then reads the map to set the checkbox. Then it
 * installs a click listener that stores, replaces or removes that facet's entry. Facet names the
 * user has tapped go into a set, which stops the intent-based preselection for them. Each tap
 * calls notifyDataSetChanged so all rows redraw from the map.
 */
package com.altario.s2g.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Facet;
import com.altario.CircularData.s2g.data.FacetOption;
import com.altario.s2g.business.ProductManager;
import com.altario.util.TintUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterExpandableListAdapter extends BaseExpandableListAdapter {

    List facets;
    private Context context;
    private Activity activity;
    /**
     * Names of facets the user has tapped while this adapter lives. The set only grows, so once a
     * facet is in it, later binds never preselect for it again.
     */
    private Set<String> changedFacets = new HashSet<String>();

    public FilterExpandableListAdapter(Context context, List facets, Activity activity) {
        super();
        this.activity = activity;
        this.context = context;
        this.facets = facets;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        FilterExpandableListAdapter$ViewHolder holder;
        // A new row is inflated and its checkbox tinted only when there is no recycled view.
        // Otherwise the holder stored in the view's tag is reused.
        if (convertView == null) {
            holder = new FilterExpandableListAdapter$ViewHolder(this);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.s2g_refine_child_row, parent, false);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The checkbox's left compound drawable is tinted through the checkmark color state
            // list with SRC_IN. It is then set back, so the mark's color follows the checked
            // state. This runs once per inflated row, not on each bind.
            Drawable states = TintUtils.tintWithStateList(holder.checkBox.getCompoundDrawables()[0], activity.getResources().getColorStateList(R.color.checkmark_statelist), PorterDuff.Mode.SRC_IN);
            holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(states, null, null, null);
            convertView.setTag(holder);
        } else {
            holder = (FilterExpandableListAdapter$ViewHolder) convertView.getTag();
        }
        // The label is the option's name. The checked test below compares against this text, so
        // two options sharing a name show the same state.
        holder.checkBox.setText(((FacetOption) ((Facet) facets.get(groupPosition)).getValues().get(childPosition)).getName());
        // When opened for category specials, the option whose value matches the text after the
        // last "=" of the Url extra is preselected, ignoring case. A url ending "id=42" selects
        // value "42". With no "=", lastIndexOf gives -1 and the whole url is compared. This runs
        // on every bind of the row until the user changes that facet's selection.
        if (!changedFacets.contains(((Facet) facets.get(groupPosition)).getName()) && activity.getIntent().getExtras().get("ActivityContent").equals("ProductsFromCategorySpecials")) {
            String url = (String) activity.getIntent().getExtras().get("Url");
            if (((FacetOption) ((Facet) facets.get(groupPosition)).getValues().get(childPosition)).getValue().equalsIgnoreCase(url.substring(url.lastIndexOf("=") + 1))) {
                ProductManager.getInstance().getProductsByKey().put(((Facet) facets.get(groupPosition)).getName(), ((Facet) facets.get(groupPosition)).getValues().get(childPosition));
            }
        }
        // A row is checked only when its facet has a stored option whose name equals this row's
        // label. The explicit else matters because a recycled row may still carry a check from
        // another option.
        if (ProductManager.getInstance().getProductsByKey().get(((Facet) facets.get(groupPosition)).getName()) != null && ((FacetOption) ProductManager.getInstance().getProductsByKey().get(((Facet) facets.get(groupPosition)).getName())).getName().equals(holder.checkBox.getText())) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // A new listener is set on each bind so that it captures this bind's group and child
        // positions rather than those of the row's earlier use.
        convertView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With nothing selected in any facet, the tapped option is simply stored for its
                // facet.
                if (ProductManager.getInstance().getProductsByKey().isEmpty()) {
                    ProductManager.getInstance().getProductsByKey().put(((Facet) facets.get(groupPosition)).getName(), ((Facet) facets.get(groupPosition)).getValues().get(childPosition));
                } else {
                    // Tapping the option already stored for its facet clears that facet. Tapping
                    // any other option replaces it. Example: facet "Brand" holds "A"; tapping "B"
                    // stores "B", then tapping "B" again removes "Brand".
                    boolean isAlreadySelected = false;
                    if (ProductManager.getInstance().getProductsByKey().get(((Facet) facets.get(groupPosition)).getName()) != null) {
                        if (((FacetOption) ProductManager.getInstance().getProductsByKey().get(((Facet) facets.get(groupPosition)).getName())).getName().equals(((FacetOption) ((Facet) facets.get(groupPosition)).getValues().get(childPosition)).getName())) {
                            isAlreadySelected = true;
                        }
                    }
                    if (!isAlreadySelected) {
                        ProductManager.getInstance().getProductsByKey().put(((Facet) facets.get(groupPosition)).getName(), ((Facet) facets.get(groupPosition)).getValues().get(childPosition));
                    } else {
                        ProductManager.getInstance().getProductsByKey().remove(((Facet) facets.get(groupPosition)).getName());
                    }
                }
                // Recording the facet keeps the next bind from putting the intent's option back
                // after the user deselected or replaced it.
                changedFacets.add(((Facet) facets.get(groupPosition)).getName());
                // Full refresh, so sibling rows in the same group drop their check when the
                // selection moves.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        // One child per option of the facet at this group position.
        return ((Facet) facets.get(groupPosition)).getValues().size();
    }

    public Object getGroup(int groupPosition) {
        return null;
    }

    public int getGroupCount() {
        return facets.size();
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Group header showing the facet name, with a minus icon when expanded and a plus icon when
     * collapsed. Background and icon are set on every bind because the view may be recycled from
     * another group.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.s2g_refine_group_row, parent, false);
        }
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.refine_view_filter_group);
        layout.setBackgroundColor(context.getResources().getColor(R.color.refine_view_filter_group_row_bg));
        TextView filterName = (TextView) convertView.findViewById(R.id.refine_view_filter_group_name);
        filterName.setText(((Facet) facets.get(groupPosition)).getName());
        ImageView imageView = (ImageView) convertView.findViewById(R.id.refine_view_filter_group_image);
        if (isExpanded) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.generic_generic_filter_minus));
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.generic_generic_filter_plus));
        }
        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Children must be selectable for the row click listeners to fire.
     */
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

}
