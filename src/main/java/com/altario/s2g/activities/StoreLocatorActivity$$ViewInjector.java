/*
 * Binds StoreLocatorActivity's four navigation bar fields to their views and wires clicks on three
 * of those views to the activity's handler methods. inject looks each id up through the Finder,
 * casts the view to the field's type and stores it; the untyped overload reaches the typed one
 * through a cast. reset clears the same four fields. Each quoted string names the field and method
 * for the Finder's error message when a required view is missing or has the wrong type.
 */
package com.altario.s2g.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.altario.AlbertsonsMarketCircular.R;

public class StoreLocatorActivity$$ViewInjector implements Injector {
  public void inject(Finder finder, final StoreLocatorActivity target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.storeLocator_list_button, "field 'navBarStoreLocatorListButton' and method 'onClickStoreLocatorListButton'");
    // The same view object receives both the field and the click listener, so each handler runs
    // for taps on exactly the button it is bound to.
    target.navBarStoreLocatorListButton = (Button) finder.castView(view, R.id.storeLocator_list_button, "field 'navBarStoreLocatorListButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View v
        ) {
          target.onClickStoreLocatorListButton();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.storeLocator_map_button, "field 'navBarStoreLocatorMapButton' and method 'onClickStoreLocatorMapButton'");
    target.navBarStoreLocatorMapButton = (Button) finder.castView(view, R.id.storeLocator_map_button, "field 'navBarStoreLocatorMapButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View v
        ) {
          target.onClickStoreLocatorMapButton();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.store_locator_gas_station_button, "field 'navBarStoreLocatorGasButton' and method 'onClickStoreLocatorGasButton'");
    target.navBarStoreLocatorGasButton = (ImageButton) finder.castView(view, R.id.store_locator_gas_station_button, "field 'navBarStoreLocatorGasButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View v
        ) {
          target.onClickStoreLocatorGasButton();
        }
      });
    // The layout is bound as a field only and gets no click handler.
    view = (View) finder.findRequiredView(source, R.id.nav_bar_store_locator_btn_layout, "field 'navBarStoreLocatorButtonsLayout'");
    target.navBarStoreLocatorButtonsLayout = (LinearLayout) finder.castView(view, R.id.nav_bar_store_locator_btn_layout, "field 'navBarStoreLocatorButtonsLayout'");
  }

  @Override
  public void inject(Finder finder, Object target, Object source) {
    inject(finder, (StoreLocatorActivity) target, source);
  }

  public void reset(StoreLocatorActivity target) {
    // Only the fields are nulled; the click listeners set in inject stay on the views.
    target.navBarStoreLocatorListButton = null;
    target.navBarStoreLocatorMapButton = null;
    target.navBarStoreLocatorGasButton = null;
    target.navBarStoreLocatorButtonsLayout = null;
  }

  @Override
  public void reset(Object target) {
    reset((StoreLocatorActivity) target);
  }
}
