/*
 * Binds the fragment's storeListingListView field to the view with id store_locator_list, which
 * the finder looks up in the given source and requires to exist, and sets that field back to null
 * on reset.
 */
package com.altario.s2g.fragments;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.altario.AlbertsonsMarketCircular.R;

public class StoreLocatorListingFragment$$ViewInjector implements Injector<StoreLocatorListingFragment> {
  @Override public void inject(Finder finder, final StoreLocatorListingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.store_locator_list, "field 'storeListingListView'");
    target.storeListingListView = finder.castView(view, R.id.store_locator_list, "field 'storeListingListView'");
  }

  @Override public void reset(StoreLocatorListingFragment target) {
    target.storeListingListView = null;
  }
}
