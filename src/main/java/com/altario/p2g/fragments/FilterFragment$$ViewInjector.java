/*
 * Binds FilterFragment's sort and filter tab buttons and its two facet lists from a view
 * hierarchy. It attaches debounced click listeners that forward to the fragment's four handlers.
 * The apply and clear buttons get listeners but no field. reset clears the four fields, which
 * FilterFragment triggers from onDestroyView; the listeners stay on the views.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.altario.AlbertsonsMarketCircular.R;

public class FilterFragment$$ViewInjector implements Injector<FilterFragment> {
  @Override public void inject(final Finder finder, final FilterFragment target, Object source) {
    View view;
    // Each findRequiredView fails with the quoted description if the id is missing, so the
    // inflated layout must contain all six ids.
    view = finder.findRequiredView(source, R.id.refine_view_sort_btn, "field 'sortButton' and method 'handleSortTabClick'");
    // castView checks the found view against the field's declared type, Button here and ListView
    // for the lists.
    target.sortButton = finder.castView(view, R.id.refine_view_sort_btn, "field 'sortButton'");
    view.setOnClickListener(new FilterFragment$$ViewInjector.Finder0(target));
    view = finder.findRequiredView(source, R.id.refine_view_filter_btn, "field 'filterButton' and method 'handleFilterTabClick'");
    target.filterButton = finder.castView(view, R.id.refine_view_filter_btn, "field 'filterButton'");
    view.setOnClickListener(new FilterFragment$$ViewInjector.Finder1(target));
    view = finder.findRequiredView(source, R.id.refine_view_filter_list, "field 'filterListView'");
    target.filterListView = finder.castView(view, R.id.refine_view_filter_list, "field 'filterListView'");
    view = finder.findRequiredView(source, R.id.refine_view_sort_list, "field 'sortListView'");
    target.sortListView = finder.castView(view, R.id.refine_view_sort_list, "field 'sortListView'");
    // Apply is looked up only to hook its click; the fragment keeps no reference to it.
    view = finder.findRequiredView(source, R.id.refine_view_apply_btn, "method 'handleApplyButtonClick'");
    view.setOnClickListener(new FilterFragment$$ViewInjector.Finder2(target));
    view = finder.findRequiredView(source, R.id.refine_view_clear_btn, "method 'handleClearButtonClick'");
    view.setOnClickListener(new FilterFragment$$ViewInjector.Finder3(target));
  }

  /**
   * Each FinderN holds the target and calls one handler from doClick. The debouncing base class
   * drops a second click that arrives in quick succession after the first.
   */
  static public class Finder0 extends DebouncingOnClickListener {
    private FilterFragment target;
    public Finder0(FilterFragment target) {
      this.target = target;
    }
    @Override public void doClick(View view) {
      target.handleSortTabClick();
    }
  }

  /**
   * Filter tab: forwards to handleFilterTabClick, which shows the filter list.
   */
  static public class Finder1 extends DebouncingOnClickListener {
    private FilterFragment target;
    public Finder1(FilterFragment target) {
      this.target = target;
    }
    @Override public void doClick(View view) {
      target.handleFilterTabClick();
    }
  }

  /**
   * Apply button: forwards to handleApplyButtonClick, which pushes the facet lists to the target
   * fragment.
   */
  static public class Finder2 extends DebouncingOnClickListener {
    private FilterFragment target;
    public Finder2(FilterFragment target) {
      this.target = target;
    }
    @Override public void doClick(View view) {
      target.handleApplyButtonClick();
    }
  }

  /**
   * Clear button: forwards to handleClearButtonClick, which asks the target fragment to reset the
   * facets.
   */
  static public class Finder3 extends DebouncingOnClickListener {
    private FilterFragment target;
    public Finder3(FilterFragment target) {
      this.target = target;
    }
    @Override public void doClick(View view) {
      target.handleClearButtonClick();
    }
  }

  /**
   * Only the fields are cleared; the listeners still reference the target until the views are
   * released.
   */
  @Override public void reset(FilterFragment target) {
    target.sortButton = null;
    target.filterButton = null;
    target.filterListView = null;
    target.sortListView = null;
  }
}
