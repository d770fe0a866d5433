/*
 * Binds the store locator fragment's views to its fields and wires its two handlers through Butter
 * Knife's Finder. inject looks up each view by id in the source, casts it into the matching target
 * field, and attaches listeners that forward the zip field's editor action and the location
 * button's click back to the target. reset nulls the four view fields so the fragment stops
 * holding views once they are released.
 */
package com.altario.s2g.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.altario.AlbertsonsMarketCircular.R;

public class StoreLocatorFragment$$ViewInjector implements Injector<com.altario.s2g.fragments.StoreLocatorFragment> {
  @Override public void inject(Finder finder, final com.altario.s2g.fragments.StoreLocatorFragment target, Object source) {
    View view;
    // findRequiredView fails with the given description if the id is absent; the same view object
    // serves both the field and the editor listener below.
    view = finder.findRequiredView(source, R.id.storeLocator_enterZip_editText, "field 'searchEditText' and method 'onSearchFieldEditorAction'");
    target.searchEditText = finder.castView(view, R.id.storeLocator_enterZip_editText, "field 'searchEditText'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(
          TextView textView,
          int actionId,
          KeyEvent event) {
          // The target's return value decides whether the editor action counts as handled.
          return target.onSearchFieldEditorAction(actionId, event);
        }
      });
    view = finder.findRequiredView(source, R.id.storeLocator_dragRadiusLayout_linearLayout, "field 'storeLocatorBar'");
    target.storeLocatorBar = finder.castView(view, R.id.storeLocator_dragRadiusLayout_linearLayout, "field 'storeLocatorBar'");
    // Looked up as optional with no description, so rangeSeekBar may end up null when the layout
    // lacks the seek bar; the fragment checks for that before each use.
    view = finder.findOptionalView(source, R.id.storeLocator_changeRadius_seekBar, null);
    target.rangeSeekBar = finder.castView(view, R.id.storeLocator_changeRadius_seekBar, "field 'rangeSeekBar'");
    view = finder.findRequiredView(source, R.id.store_locator_view_pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.store_locator_view_pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.storeLocator_locationButton_imageView, "method 'onClickSearchStoresByCurrentLocation'");
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick, so one tap
    // starts one location search.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView) {
          target.onClickSearchStoresByCurrentLocation();
        }
      });
  }

  /**
   * Only the view fields are cleared; the listeners stay on the views themselves.
   */
  @Override public void reset(com.altario.s2g.fragments.StoreLocatorFragment target) {
    target.searchEditText = null;
    target.storeLocatorBar = null;
    target.rangeSeekBar = null;
    target.viewPager = null;
  }
}
