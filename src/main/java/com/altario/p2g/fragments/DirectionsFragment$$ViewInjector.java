/*
 * Binds DirectionsFragment's map view and its call and directions buttons from a view hierarchy
 * through ButterKnife's Finder, and routes each button's clicks to the matching fragment method.
 * inject fills the fields and sets the listeners. reset nulls the fields again but leaves the
 * listeners on the views.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.altario.AlbertsonsMarketCircular.R;

public class DirectionsFragment$$ViewInjector implements Injector<DirectionsFragment> {
  @Override public void inject(final Finder finder, final DirectionsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mapview, "field 'mMapView'");
    target.mMapView = view;
    // findRequiredView fails with the quoted description when the id is absent, so the inflated
    // layout must contain all three ids.
    view = finder.findRequiredView(source, R.id.map_screen_store_phone, "field 'mCallStoreButton' and method 'onCallStoreButtonClicked'");
    target.mCallStoreButton = finder.castView(view, R.id.map_screen_store_phone, "field 'mCallStoreButton'");
    view.setOnClickListener(new DirectionsFragment$$ViewInjector.Finder0(target));
    view = finder.findRequiredView(source, R.id.storeLocator_direction_button, "field 'mDirectionsButton' and method 'onDirectionsButtonClicked'");
    target.mDirectionsButton = finder.castView(view, R.id.storeLocator_direction_button, "field 'mDirectionsButton'");
    view.setOnClickListener(new DirectionsFragment$$ViewInjector.Finder1(target));
  }

  /**
   * Forwards clicks on the call button to onCallStoreButtonClicked. DebouncingOnClickListener
   * drops repeat clicks that arrive in quick succession.
   */
  static public class Finder0 extends DebouncingOnClickListener {
    private DirectionsFragment target;
    public Finder0(DirectionsFragment target) {
      this.target = target;
    }
    @Override public void doClick(View view) {
      target.onCallStoreButtonClicked();
    }
  }

  /**
   * Same as Finder0, but for the directions button and onDirectionsButtonClicked.
   */
  static public class Finder1 extends DebouncingOnClickListener {
    private DirectionsFragment target;
    public Finder1(DirectionsFragment target) {
      this.target = target;
    }
    @Override public void doClick(View view) {
      target.onDirectionsButtonClicked();
    }
  }

  /**
   * Only the fields are cleared; the click listeners set in inject still reference the target.
   */
  @Override public void reset(DirectionsFragment target) {
    target.mMapView = null;
    target.mCallStoreButton = null;
    target.mDirectionsButton = null;
  }
}
