/*
 * Binds RefinableFragment's refine bar and content stub, and nulls both on reset. The bar lookup
 * is required and the stub lookup is optional.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.altario.AlbertsonsMarketCircular.R;

public class RefinableFragment$$ViewInjector<T extends RefinableFragment> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception if the layout lacks this id, unlike the optional
    // stub lookup below.
    view = finder.findRequiredView(source, R.id.selected_filter_layout_view, "field 'mRefineHorizontalScrollView'");
    target.mRefineHorizontalScrollView = finder.castView(view, R.id.selected_filter_layout_view, "field 'mRefineHorizontalScrollView'");
    view = finder.findOptionalView(source, R.id.refinable_fragment_content, null);
    target.mContentStub = finder.castView(view, R.id.refinable_fragment_content, "field 'mContentStub'");
  }

  @Override public void reset(T target) {
    target.mRefineHorizontalScrollView = null;
    target.mContentStub = null;
  }
}
