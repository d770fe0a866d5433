package com.altario.p2g.gui.adapters;

import android.widget.CheckBox;

/**
 * View holder for a facet row.
 */
class FacetAdapter$ViewHolder {

    /**
     * Its tag carries the Facet bound to the row.
     */
    protected CheckBox checkBox;
}
