/*
 * Caches a coupon row's views; checkToggle comes from ShoppingListViewHolder, and owner stays the
 * view that first inflated the row.
 */
package com.altario.p2g.gui.misc;

import android.widget.ImageView;
import android.widget.TextView;

class ShoppingListCouponView$ViewHolder extends ShoppingListViewHolder
{

	ImageView image;
	TextView amount;
	TextView description;
	TextView expiration;
	final ShoppingListCouponView owner;

	ShoppingListCouponView$ViewHolder(ShoppingListCouponView owner)
	{
		super();
		this.owner = owner;
	}
}
