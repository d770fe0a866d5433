package com.altario.p2g.gui.adapters;

import android.widget.TextView;

/**
 * An view holder for the Receipt Row .
 */
class ReceiptAdapter$ViewHolder {

    /**
     * Set to the row's list position on each bind.
     */
    protected int position;

    protected TextView savings;
    protected TextView itemsPurchased;
    protected TextView total;
    protected TextView date;
}
