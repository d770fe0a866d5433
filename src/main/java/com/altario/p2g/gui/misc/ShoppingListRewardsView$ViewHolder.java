/*
 * Caches a rewards row's image and name views; owner is the view that inflated the row.
 */
package com.altario.p2g.gui.misc;

import android.widget.ImageView;
import android.widget.TextView;

class ShoppingListRewardsView$ViewHolder
{

    ImageView image;
    TextView name;
    final ShoppingListRewardsView owner;

    ShoppingListRewardsView$ViewHolder(ShoppingListRewardsView owner)
    {
        this.owner = owner;
    }
}
