/*
 * Shows a small menu of list actions over the shopping list. Each click forwards to the
 * ShoppingListFragment found by its tag and then pops the back stack, closing this overlay. Fields
 * are bound by ButterKnife, so they exist only after inject runs in onCreateView.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.p2g.business.ShoppingListManager;

public class ShoppingListManageFragment extends Fragment implements View.OnClickListener {
	@InjectView(R.id.shoppingList_deleteAllItems_button)
	Button clearAllItemsButton;
	@InjectView(R.id.shoppingList_deleteAllCheckedItems_button)
	Button clearAllCheckedOffItemsButton;
	@InjectView(R.id.shoppingList_uncheckAllItems_button)
	Button uncheckAllItemsButton;
	@InjectView(R.id.shoppingList_emailList_button)
	Button emailListButton;
	@InjectView(R.id.shoppingList_cancel_button)
	Button cancelButton;
	@InjectView(R.id.separator_1)
	View manageListEmailShoppingListSeparator;
	@InjectView(R.id.separator_2)
	View manageListClearItemsSeparator;
	@InjectView(R.id.separator_3)
	View manageListClearCheckedOffItemsSeparator;

	public static ShoppingListManageFragment newInstance() {
		return new ShoppingListManageFragment();
	}

	/**
	 * Leaves only the email and cancel buttons visible.
	 */
	private void hideOptionButtons(){
		clearAllItemsButton.setVisibility(View.GONE);
		clearAllCheckedOffItemsButton.setVisibility(View.GONE);
		uncheckAllItemsButton.setVisibility(View.GONE);
		manageListEmailShoppingListSeparator.setVisibility(View.GONE);
		manageListClearItemsSeparator.setVisibility(View.GONE);
		manageListClearCheckedOffItemsSeparator.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.p2g_manage_list_screen, container, false);

		// Must run before any field is used; every button reference below depends on it.
		ButterKnife.inject(this, rootView);

        // The facet at index 1 is treated as the checked-off filter, and the list needs at least
        // two entries. When it is selected, the clear and uncheck options are hidden.
        if(ShoppingListManager.getInstance().getFacets()!=null){
            Facet checkedOffFacet = (Facet) ShoppingListManager.getInstance().getFacets().get(1);
            if(checkedOffFacet.isSelected()){
                hideOptionButtons();
            }
        }

		emailListButton.setOnClickListener(this);
		clearAllItemsButton.setOnClickListener(this);
		clearAllCheckedOffItemsButton.setOnClickListener(this);
		uncheckAllItemsButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View view) {
		// Looked up by the simple class name tag; the result is null if the list fragment was
		// added under another tag.
		ShoppingListFragment fragment = (ShoppingListFragment)
				getActivity().getSupportFragmentManager()
				.findFragmentByTag(ShoppingListFragment.class.getSimpleName());

		if (view.getId() == emailListButton.getId()) {
			fragment.emailList();
		} else if (view.getId() == R.id.sl_manage_list_button) {
			fragment.openManageList();
		} else if (view.getId() == clearAllItemsButton.getId()) {
			fragment.deleteAllItems();
		} else if (view.getId() == clearAllCheckedOffItemsButton.getId()) {
			fragment.deleteCheckedOffItems();
		} else if (view.getId() == uncheckAllItemsButton.getId()) {
			fragment.updateRefineState();
		}

		// Runs for every click, cancel included, so the overlay always closes after an action.
		getActivity().getSupportFragmentManager().popBackStack();
	}

}
