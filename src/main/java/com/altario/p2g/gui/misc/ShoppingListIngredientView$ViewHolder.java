/*
 * Caches an ingredient row's name, notes link, quantity and wash-out views; the toggle comes from
 * ShoppingListViewHolder, and owner is the view that inflated the row.
 */
package com.altario.p2g.gui.misc;

import android.view.View;
import android.widget.TextView;

class ShoppingListIngredientView$ViewHolder extends ShoppingListViewHolder
{

    public TextView name;
    public TextView notesLink;
    public TextView quantity;
    public View washOut;
    final ShoppingListIngredientView owner;

    ShoppingListIngredientView$ViewHolder(ShoppingListIngredientView owner)
    {
        super();
        this.owner = owner;
    }
}
