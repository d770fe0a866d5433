/*
 * Holds the looked-up views of one MyMixxGridAdapter grid cell, kept as the cell's tag so a
 * recycled cell skips findViewById.
 */
package com.altario.p2g.gui.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * View holder for a grid cell.
 */
class MyMixxGridAdapter$ViewHolder {

    protected ImageView image;
    protected TextView label;
    protected TextView value;
    protected ProgressBar progressBar;
    protected LinearLayout container;
}
