/*
 * Caches a recipe row's name and image views, its position and the adapter that owns it.
 */
package com.altario.p2g.gui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for a recipe row.
 */
class RecipeAdapter$ViewHolder {
    final RecipeAdapter adapter;
    TextView name;
    ImageView image;
    int position;

    RecipeAdapter$ViewHolder(RecipeAdapter adapter) {
        this.adapter = adapter;
    }
}
