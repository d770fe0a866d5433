/*
 * Binds ShoppingListManageFragment's button and separator fields to views found by id inside the
 * given source view, and clears them again. ButterKnife.inject calls inject, and reset sets every
 * bound field back to null.
 */
package com.altario.p2g.fragments;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;

public class ShoppingListManageFragment$$ViewInjector implements ButterKnife.Injector<ShoppingListManageFragment> {
  @Override
  public void inject(ButterKnife.Finder finder, final com.altario.p2g.fragments.ShoppingListManageFragment target, Object source) {
    // findRequiredView fails with the quoted field description if the id is absent, and castView
    // checks that the view is a Button before the field is set.
    target.clearAllItemsButton = ((Button) finder.castView((View) finder.findRequiredView(source, R.id.shoppingList_deleteAllItems_button, "field 'clearAllItemsButton'"), R.id.shoppingList_deleteAllItems_button, "field 'clearAllItemsButton'"));
    target.clearAllCheckedOffItemsButton = ((Button) finder.castView((View) finder.findRequiredView(source, R.id.shoppingList_deleteAllCheckedItems_button, "field 'clearAllCheckedOffItemsButton'"), R.id.shoppingList_deleteAllCheckedItems_button, "field 'clearAllCheckedOffItemsButton'"));
    target.uncheckAllItemsButton = ((Button) finder.castView((View) finder.findRequiredView(source, R.id.shoppingList_uncheckAllItems_button, "field 'uncheckAllItemsButton'"), R.id.shoppingList_uncheckAllItems_button, "field 'uncheckAllItemsButton'"));
    target.emailListButton = ((Button) finder.castView((View) finder.findRequiredView(source, R.id.shoppingList_emailList_button, "field 'emailListButton'"), R.id.shoppingList_emailList_button, "field 'emailListButton'"));
    target.cancelButton = ((Button) finder.castView((View) finder.findRequiredView(source, R.id.shoppingList_cancel_button, "field 'cancelButton'"), R.id.shoppingList_cancel_button, "field 'cancelButton'"));
    // The separators stay plain Views, so only findRequiredView is used here and no cast check is
    // made.
    target.manageListEmailShoppingListSeparator = ((View) finder.findRequiredView(source, R.id.separator_1, "field 'manageListEmailShoppingListSeparator'"));
    target.manageListClearItemsSeparator = ((View) finder.findRequiredView(source, R.id.separator_2, "field 'manageListClearItemsSeparator'"));
    target.manageListClearCheckedOffItemsSeparator = ((View) finder.findRequiredView(source, R.id.separator_3, "field 'manageListClearCheckedOffItemsSeparator'"));
  }

  @Override
  public void reset(com.altario.p2g.fragments.ShoppingListManageFragment target) {
    // Each field set by inject is nulled here, in the same order.
    target.clearAllItemsButton = null;
    target.clearAllCheckedOffItemsButton = null;
    target.uncheckAllItemsButton = null;
    target.emailListButton = null;
    target.cancelButton = null;
    target.manageListEmailShoppingListSeparator = null;
    target.manageListClearItemsSeparator = null;
    target.manageListClearCheckedOffItemsSeparator = null;
  }
}
