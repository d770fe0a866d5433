/*
 * Binds ReceiptsListFragment's list view and empty-state text. It first binds everything its
 * parent class expects, then fills the two fields, and clears them again on reset.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife.Finder;

import com.altario.AlbertsonsMarketCircular.R;

public class ReceiptsListFragment$$ViewInjector<T extends ReceiptsListFragment> extends RefinableFragment$$ViewInjector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    // The parent binding runs first, so the refine bar and content stub are set before the receipt
    // views are looked up.
    super.inject(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.receipts_list_view, null);
    target.receiptsListView = finder.castView(view, R.id.receipts_list_view, "field 'receiptsListView'");
    view = finder.findOptionalView(source, R.id.emptyElement, null);
    target.receiptsEmptyTextView = finder.castView(view, R.id.emptyElement, "field 'receiptsEmptyTextView'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.receiptsListView = null;
    target.receiptsEmptyTextView = null;
  }
}
