/*
 * Builds or recycles a shopping-list row for one circular item, showing its name, quantity, an
 * optional notes link and a check toggle. getView inflates the row once, caches its widgets in a
 * ShoppingListIngredientView$ViewHolder kept as the view tag, and rebinds every field from this
 * instance's item on each call. Tapping the toggle does not change the row itself; instead it
 * hands the holder, section and item to the delegate through onItemCheckToggled.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.p2g.gui.delegates.ShoppingListItemView;
import com.altario.util.DataUtils;

public class ShoppingListIngredientView implements ShoppingListItemView  {
	CircularItem item;
	
	private Context context;
	
	ShoppingListItemDelegate delegate;
	public ShoppingListIngredientView(Context context, ShoppingListItemDelegate md,
			CircularItem item) {
		this.delegate = md;
		this.item = item;
		this.context = context;
	}
	
	@Override
	public View getView(LayoutInflater inflater, int i, View view,
			ViewGroup viewgroup, ShoppingListSection section) {
		ShoppingListIngredientView$ViewHolder holder;
		
		// A recycled view must come from this class, since its tag is cast to the ingredient
		// holder.
		if(view == null) {
			holder = new ShoppingListIngredientView$ViewHolder(this);

			view = inflater.inflate(R.layout.p2g_shopping_list_ingredient_row, viewgroup, false);
			holder.name = (TextView) view.findViewById(R.id.ingredientRow_name);
			holder.notesLink = (TextView) view.findViewById(R.id.ingredientRow_notesLink);
			holder.checkToggle = (ToggleButton) view.findViewById(R.id.ingredientRow_checkOnOff);
			holder.washOut = view.findViewById(R.id.ingredientRow_washOut);
			holder.quantity = (TextView) view.findViewById(R.id.ingredientRow_ingredient_qty);
			
			view.setTag(holder);
		} else {
			holder = (ShoppingListIngredientView$ViewHolder) view.getTag();
		}
		
		holder.name.setText(item.getName());

        holder.quantity.setText(String.format(context.getResources().getString(R.string.shopping_list_qty_label), item.getQuantity()));
		
		// The toggle is set opposite to the item's checked flag, so an unchecked item shows a
		// checked toggle.
		holder.checkToggle.setChecked(!item.isChecked());

        holder.checkToggle.setBackgroundResource(R.drawable.brandable_checkmark_selector);

        // The wash-out view covers unchecked items and is hidden for checked ones.
        if (item.isChecked()) {
            holder.washOut.setVisibility(View.GONE);
        } else {
            holder.washOut.setVisibility(View.VISIBLE);
        }

		// A new listener is attached on each bind, so a recycled row reports the item it now shows
		// rather than an earlier one.
		holder.checkToggle.setOnClickListener(new android.view.View.OnClickListener()
        {

        	@Override
        	public void onClick(View v)
        	{
        		// A ToggleButton flips itself before the listener runs. This flips it back, so the
        		// row only changes when it is bound again.
        		holder.checkToggle.setChecked(!holder.checkToggle.isChecked());
                delegate.onItemCheckToggled(holder, section, item);
        	}
        });
        view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
			}
        	
        });

        // The label and title pass through Html.fromHtml, so any markup in either is rendered
        // rather than shown as text.
        if(!DataUtils.isBlank(item.getTitle())) {
            holder.notesLink.setVisibility(TextView.VISIBLE);
            holder.notesLink.setText(Html.fromHtml(context.getResources().getString(R.string.shoppingList_viewNoteLink_text) + " " + item.getTitle()));
        } else {
            holder.notesLink.setVisibility(TextView.GONE);
        }

		view.setBackgroundResource(R.drawable.generic_list_selector_background);

		return view;
	}



}
