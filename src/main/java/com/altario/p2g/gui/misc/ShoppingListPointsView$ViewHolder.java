/*
 * Caches a points row's image, amount and expiration views; owner is the view that inflated the
 * row.
 */
package com.altario.p2g.gui.misc;

import android.widget.ImageView;
import android.widget.TextView;

class ShoppingListPointsView$ViewHolder
{

    ImageView image;
    TextView amount;
    TextView expiration;
    final ShoppingListPointsView owner;

    ShoppingListPointsView$ViewHolder(ShoppingListPointsView owner)
    {
        this.owner = owner;
    }
}
