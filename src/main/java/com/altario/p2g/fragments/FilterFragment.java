/*
 * Reads the disable flags and facet lists from its arguments in onCreate. In onCreateView it binds
 * the views, stretches the root to screen height and builds one FacetAdapter per list. The two tab
 * handlers switch which list is visible and which button is disabled. Apply and clear pass on the
 * same list objects the adapters were built from. A target fragment must be set by the caller for
 * either to have any effect.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.gui.adapters.FacetAdapter;
import com.altario.util.DisplayUtils;

import java.util.ArrayList;

/*
 * This is a filter for any screen that is refine-able. It gets the filter and sort facets from its
 * arguments and shows them in two lists for the user to refine by.
 *
 * Applying or clearing passes the facet lists to the target fragment when it is a RefinableFragment.
 */
public class FilterFragment extends Fragment {

    @InjectView(R.id.refine_view_sort_btn)
    Button sortButton;
    @InjectView(R.id.refine_view_filter_btn)
    Button filterButton;
    @InjectView(R.id.refine_view_filter_list)
    ListView filterListView;
    @InjectView(R.id.refine_view_sort_list)
    ListView sortListView;
    /**
     * Raw ArrayLists read from the "filterFacets" and "sortFacets" parcelable arguments. They are
     * null when the arguments lack them.
     */
    private ArrayList filterFacets;
    private ArrayList sortFacets;
    private boolean filterDisabled;
    private boolean sortDisabled;
    /**
     * When false, both adapters are built with multiple selection on. The sort adapter follows
     * this flag too.
     */
    private boolean multipleFilterDisabled;

    public FilterFragment() {

    }

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    public boolean isShowing() {
        return isVisible();
    }

    public boolean isInStack() {
        return isAdded();
    }

    /**
     * Sets the root's height to the full screen height. When the inflated view has no layout
     * params, the height is left as is.
     */
    private void fitHeight(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = DisplayUtils.getScreenHeight(getActivity());
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Missing arguments leave all three flags false and both lists null. getBoolean also returns
     * false for any absent key.
     */
    private void readArguments() {
        if (getArguments() != null) {
            filterDisabled = getArguments().getBoolean("filterDisabled");
            sortDisabled = getArguments().getBoolean("sortDisabled");
            multipleFilterDisabled = getArguments().getBoolean("multipleFilterDisabled");
            filterFacets = getArguments().getParcelableArrayList("filterFacets");
            sortFacets = getArguments().getParcelableArrayList("sortFacets");
        }
    }

    private void setupAdapters() {
        FacetAdapter filterAdapter = new FacetAdapter(getActivity(), R.layout.common_generic_refine_row, filterFacets, !multipleFilterDisabled);
        FacetAdapter sortAdapter = new FacetAdapter(getActivity(), R.layout.common_generic_refine_row, sortFacets, !multipleFilterDisabled);

        // When only filterDisabled is set, the first branch runs: the filter list gets its adapter
        // and the sort button is hidden. When only sortDisabled is set, the sort list gets its
        // adapter and the filter button is hidden. With both set, neither branch runs and no
        // adapter is attached.
        if (filterDisabled || sortDisabled) {
            //Hide the sort tab and show the filters by default
            if (!sortDisabled) {
                filterListView.setAdapter(filterAdapter);
                filterButton.setBackgroundResource(R.drawable.brandable_filter_apply_button);
                sortButton.setVisibility(View.GONE);
            } else if (!filterDisabled) {
                //Hide the filter tab and show the sorts by default
                sortListView.setAdapter(sortAdapter);
                sortButton.setBackgroundResource(R.drawable.brandable_filter_apply_button);
                filterButton.setVisibility(View.GONE);
            }
        } else {
            // Neither flag is set, so both lists get adapters and the tab handlers choose which
            // one is visible.
            filterListView.setAdapter(filterAdapter);
            sortListView.setAdapter(sortAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.p2g_refine_filter_sort, container, false);
        // Must run before the setTextColor call and setupAdapters, which use the bound buttons and
        // lists.
        ButterKnife.inject(this, fragmentView);
        fitHeight(fragmentView);

        sortButton.setTextColor(getResources().getColor(R.color.branded_refine_buttons_color));
        setupAdapters();

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once here, before onCreateView builds the adapters from them.
        readArguments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound fields through FilterFragment$$ViewInjector.reset, so the destroyed
        // views are not kept.
        ButterKnife.reset(this);
    }

    @OnClick(R.id.refine_view_filter_btn)
    public void handleFilterTabClick() {
        // Disabling the pressed tab marks it as the selected one and ignores repeat presses. The
        // other tab is re-enabled and recoloured.
        filterButton.setEnabled(false);
        filterButton.setTextColor(getResources().getColor(R.color.stateful_white));
        sortButton.setEnabled(true);
        sortButton.setTextColor(getResources().getColor(R.color.branded_refine_buttons_color));
        filterListView.setVisibility(View.VISIBLE);
        sortListView.setVisibility(View.GONE);
    }

    @OnClick(R.id.refine_view_sort_btn)
    public void handleSortTabClick() {
        sortButton.setEnabled(false);
        sortButton.setTextColor(getResources().getColor(R.color.stateful_white));
        filterButton.setEnabled(true);
        filterButton.setTextColor(getResources().getColor(R.color.branded_refine_buttons_color));
        filterListView.setVisibility(View.GONE);
        sortListView.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.refine_view_apply_btn)
    public void handleApplyButtonClick() {
        // pass the changed facets to the target fragment
        Fragment refinableFragment = getTargetFragment();
        // Nothing happens when no target fragment was set or when it does not implement
        // RefinableFragment.
        if (refinableFragment instanceof RefinableFragment) {
            ((RefinableFragment) refinableFragment).setFacets(filterFacets, sortFacets);
        }
    }

    @OnClick(R.id.refine_view_clear_btn)
    public void handleClearButtonClick() {
        Fragment refinableFragment = getTargetFragment();
        // Same check as apply, but calls resetFacets with the same two lists.
        if (refinableFragment instanceof RefinableFragment) {
            ((RefinableFragment) refinableFragment).resetFacets(filterFacets, sortFacets);
        }
    }
}
