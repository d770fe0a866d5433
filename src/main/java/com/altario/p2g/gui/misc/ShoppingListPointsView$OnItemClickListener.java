/*
 * Forwards a row click to the owner's delegate with the owner's reward, both read at the moment
 * the click happens.
 */
package com.altario.p2g.gui.misc;

import android.view.View;

class ShoppingListPointsView$OnItemClickListener
    implements android.view.View.OnClickListener
{

    final ShoppingListPointsView owner;

    ShoppingListPointsView$OnItemClickListener(ShoppingListPointsView owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        owner.delegate.onItemClick(owner.reward);
    }
}
