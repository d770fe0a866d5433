/*
 * Shows the shopping list by hosting a ShoppingListFragment in its main container, under a title
 * and a visible manage-list button whose clicks go to the inherited onClick. onCreate also marks
 * this screen as the shopping-list rating screen.
 */
package com.altario.p2g.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.ShoppingListFragment;
import com.altario.util.AppRatingConstants;
import com.altario.util.FragmentUtil;

public class ShoppingListActivity extends P2GSlideMainActivity {

	private ImageButton manageListButton;

	private void setupViews() {
		((TextView) findViewById(R.id.title_bar_title_text)).setText(getString(R.string.shoppingList_title_text));
		manageListButton = ((ImageButton) findViewById(R.id.sl_manage_list_button));
		manageListButton.setVisibility(View.VISIBLE);
		manageListButton.setOnClickListener(this);
	}

	@Override
	protected int setupAdView() {
		return R.layout.activity_shopping_list_refactor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		this.currentRatingScreen = AppRatingConstants.AppRatingEnumScreens.RATING_ON_SHOPPING_LIST;

		// Commits the fragment only on first creation; after recreation the fragment manager
		// restores it, and committing again would add a second copy.
		if (savedInstanceState == null) {
			FragmentUtil.commitFragment(getSupportFragmentManager(), onSuccess(),
					R.id.shopping_list_main_container, ShoppingListFragment.class.getSimpleName(), false, false);
		}
	}

	/**
	 * Factory for the hosted fragment; a subclass can override it to supply a different instance.
	 */
	protected ShoppingListFragment onSuccess() {
		return ShoppingListFragment.newDefaultInstance();
	}

	/**
	 * Returns the button set up in setupViews, which is null until onCreate has run.
	 */
	public ImageButton getManageListButton() {
		return manageListButton;
	}
}
