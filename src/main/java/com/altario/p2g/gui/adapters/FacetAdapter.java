/*
 * Binds a list of Facet objects to checkbox rows and keeps each Facet's selected flag in step with
 * its checkbox. getView puts the Facet in the checkbox tag and sets the box from isSelected() with
 * the listener detached. onCheckedChanged writes the new state back, may uncheck the box held in
 * selectedCheckBox, and redraws the list. selectedCheckBox is shared by both paths, and binding
 * points it at a box showing a selected Facet.
 */
package com.altario.p2g.gui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.util.TintUtils;

import java.util.List;

public class FacetAdapter extends ArrayAdapter implements CompoundButton.OnCheckedChangeListener {

    private LayoutInflater inflater;
    private List facets;
    private boolean multiSelect;
    /**
     * The checkbox last known to show a selected Facet, or null; clearSelection and the selection
     * rules in onCheckedChanged depend on it.
     */
    private CheckBox selectedCheckBox;


    public FacetAdapter(Context context, int resourceId, List facets, boolean multiSelect) {
        super(context, resourceId, facets);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.facets = facets;
        this.multiSelect = multiSelect;
    }


    /**
     * Callers check selectedCheckBox for null first. That box still has this adapter as its
     * listener, so unchecking it calls onCheckedChanged for it and clears its Facet's selected
     * flag too.
     */
    private void clearSelection() {
        selectedCheckBox.setChecked(false);
        selectedCheckBox = null;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FacetAdapter$ViewHolder holder = null;
        if (convertView == null) {
            holder = new FacetAdapter$ViewHolder();
            convertView = inflater.inflate(R.layout.common_generic_refine_row, parent, false);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            Drawable checkBoxDrawable = TintUtils.tintWithStateList(holder.checkBox.getCompoundDrawables()[0],
                    getContext().getResources().getColorStateList(R.color.checkmark_statelist),
                    PorterDuff.Mode.SRC_IN);

            holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(checkBoxDrawable, null, null, null);

            // The holder goes in a keyed tag on the row, while the checkbox's plain tag carries
            // the bound Facet that onCheckedChanged reads.
            convertView.setTag(R.id.checkBox, holder);
        } else {
            holder = (FacetAdapter$ViewHolder) convertView.getTag(R.id.checkBox);
        }

        Facet facet = (Facet) facets.get(position);
        holder.checkBox.setText(facet.getKey());
        holder.checkBox.setTag(facet);
        // The listener is detached while setChecked applies this row's Facet state, so binding a
        // recycled row fires no selection change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(facet.isSelected());
        holder.checkBox.setOnCheckedChangeListener(this);
        if (facet.isSelected()) {
            selectedCheckBox = holder.checkBox;
        } else if (selectedCheckBox == holder.checkBox) {
            selectedCheckBox = null;
        }


        return convertView;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Facet facet = (Facet) buttonView.getTag();
        facet.setSelected(isChecked);

        // A facet with count 0 clears the previous selection only in single-select mode; any other
        // count clears it in both modes, so checking a facet with count 5 unchecks the one checked
        // before it even when multiSelect is true.
        if (facet.getCount() == 0) {
            if (!multiSelect && selectedCheckBox != null) {
                clearSelection();
            }
        } else {
            if (selectedCheckBox != null) {
                clearSelection();
            }
        }

        if (isChecked) {
            selectedCheckBox = (CheckBox) buttonView;
        }

        // Rebinding the rows lets every checkbox show its Facet's current flag after the changes
        // above.
        notifyDataSetChanged();
    }
}
