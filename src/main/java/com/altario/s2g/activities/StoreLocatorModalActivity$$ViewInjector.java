/*
 * Binds StoreLocatorModalActivity's list and map button fields to their views through the Finder
 * and forwards each button's clicks to the matching activity handler. The untyped inject and reset
 * cast the target and delegate to the typed versions. reset nulls both fields but leaves the click
 * listeners on the views.
 */
package com.altario.s2g.activities;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.altario.AlbertsonsMarketCircular.R;

public class StoreLocatorModalActivity$$ViewInjector implements Injector {
  public void inject(Finder finder, final StoreLocatorModalActivity target, Object source) {
    View view;
    // The source is whatever view the activity passes to ButterKnife, here the inflated navigation
    // bar, so the ids are looked up there.
    view = (View) finder.findRequiredView(source, R.id.storeLocator_list_button, "field 'mNavBarStoreLocatorListButton' and method 'onClickStoreLocatorListButton'");
    target.mNavBarStoreLocatorListButton = (Button) finder.castView(view, R.id.storeLocator_list_button, "field 'mNavBarStoreLocatorListButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View v
        ) {
          target.onClickStoreLocatorListButton();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.storeLocator_map_button, "field 'mNavBarStoreLocatorMapButton' and method 'onClickStoreLocatorMapButton'");
    target.mNavBarStoreLocatorMapButton = (Button) finder.castView(view, R.id.storeLocator_map_button, "field 'mNavBarStoreLocatorMapButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View v
        ) {
          target.onClickStoreLocatorMapButton();
        }
      });
  }

  @Override
  public void inject(Finder finder, Object target, Object source) {
    inject(finder, (StoreLocatorModalActivity) target, source);
  }

  public void reset(StoreLocatorModalActivity target) {
    target.mNavBarStoreLocatorListButton = null;
    target.mNavBarStoreLocatorMapButton = null;
  }

  @Override
  public void reset(Object target) {
    reset((StoreLocatorModalActivity) target);
  }
}
