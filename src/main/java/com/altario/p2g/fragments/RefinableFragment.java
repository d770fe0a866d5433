/*
 * Abstract base for list screens that can be filtered and sorted. onCreateView inflates the
 * refinable layout, binds views, wires the activity's title-bar refine button to a FilterFragment
 * panel, and calls resetData when there is no saved state. Subclasses call showFacets; it and
 * setFacets both rebuild the refine bar. The bar holds one chip per selected facet, each tagged
 * with its Facet. After a rebuild, the selections go to the subclass through applyFilters and
 * applySort, any open filter panel is closed, and fetchData reloads. Removing a chip or resetting
 * facets also ends in fetchData.
 */
package com.altario.p2g.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class RefinableFragment extends AdvertisedFragment implements View.OnClickListener {

    @InjectView(R.id.selected_filter_layout_view)
    protected LinearLayout mRefineHorizontalScrollView;
    private boolean filterDisabled;
    @InjectView(R.id.refinable_fragment_content)
    @Optional
    protected ViewStub mContentStub;
    private FilterFragment filterFragment;
    private LinearLayout titleBarRefineLayout;
    private boolean multipleFilterDisabled;
    private boolean sortDisabled;


    private LayoutInflater inflater;


    protected abstract void fetchData();

    /**
     * The refine button looks active exactly when at least one chip is on the bar.
     */
    private void updateRefineState() {
        if (mRefineHorizontalScrollView.getChildCount() != 0) {
            setRefineActive(true);

        } else {
            setRefineActive(false);
        }
    }

    private void removeFacetView(View view) {

        // The clicked view's tag must be the Facet that createFacetView attached. Deselecting it
        // changes the shared Facet object, so the next fetch no longer sees it selected.
        Facet facet = (Facet) view.getTag();

        facet.setSelected(false);

        mRefineHorizontalScrollView.removeView(view);

        updateRefineState();

        fetchData();
    }

    /**
     * Tapping while the panel is showing pops it off the back stack. If the panel is not showing
     * but is still in the stack, nothing happens, so a second copy is never added.
     */
    private void showFilterFragment(FilterFragment filterFragment, int container) {

        // Tapping the refine bar again closes the open filter panel
        if (filterFragment.isShowing()) {
            getFragmentManager().popBackStack();
        } else {
            if (!filterFragment.isInStack()) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The argument order is enter, exit, pop-enter, pop-exit, so the panel slides in
                // from the top and slides back out when popped.
                transaction.setCustomAnimations(R.anim.slide_in_top_for_refine_cloud, R.anim.no_slide, R.anim.no_slide, R.anim.slide_out_top_for_refine_cloud);
                transaction.add(container, filterFragment, FilterFragment.class.getSimpleName());
                transaction.addToBackStack(FilterFragment.class.getSimpleName());
                transaction.commit();
            }
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.title_bar_refine_layout) {
            showFilterFragment(filterFragment, R.id.refinable_fragment_drawer_content);
        } else if (v.getId() == R.id.refine_item_remove_button) {
            removeFacetView(v);
        }
    }

    /**
     * With singleSelect, the loop stops after the first selected facet. For example, filters [A
     * selected, B unselected, C selected] give one chip, A, when single and two chips, A and C,
     * otherwise. Null or empty lists add nothing.
     */
    private void addSelectedFacets(ArrayList<Facet> facets, boolean singleSelect) {

        if (DataUtils.isNotEmpty(facets)) {

            for (Facet facet : facets) {
                if (facet.isSelected()) {
                    final View view = createFacetView(facet);
                    mRefineHorizontalScrollView.addView(view);

                    if (singleSelect) {
                        break;
                    }

                }
            }


        }
    }

    /**
     * With singleSelect, only the first selected facet is cleared. resetFacets uses that for
     * sorts, which have a single choice, and clears every filter.
     */
    private void clearFacetSelection(List<Facet> facets, boolean singleSelect) {

        if (DataUtils.isNotEmpty(facets)) {

            for (Facet facet : facets) {
                if (facet.isSelected()) {
                    facet.setSelected(false);
                    if (singleSelect) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Chips are rebuilt from scratch, then the selections are applied and the refine state is
     * updated before fetching. Sort facets always count as single-choice.
     */
    private void refreshFacets(ArrayList<Facet> filterFacets, ArrayList<Facet> sortFacets) {

        mRefineHorizontalScrollView.removeAllViews();

        addSelectedFacets(filterFacets, multipleFilterDisabled);
        addSelectedFacets(sortFacets, true);

        applyFilters(filterFacets);
        applySort(sortFacets);

        updateRefineState();

        // The panel is popped only if it is in the manager, so an empty back stack is not popped.
        if (getFragmentManager().findFragmentByTag(FilterFragment.class.getSimpleName()) != null) {
            getFragmentManager().popBackStack();
        }

        fetchData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);

        mainContainerStub.setLayoutResource(R.layout.p2g_refinable_fragment);

        mainContainerStub.inflate();

        ButterKnife.inject(this, root);

        // The refine button belongs to the activity's title bar, not to this fragment's layout, so
        // it is found through the activity.
        titleBarRefineLayout = (LinearLayout) getActivity().findViewById(R.id.title_bar_refine_layout);
        titleBarRefineLayout.setOnClickListener(this);

        // It stays hidden until a subclass calls showFacets.
        titleBarRefineLayout.setVisibility(View.GONE);

        filterFragment = FilterFragment.newInstance();
        filterFragment.setTargetFragment(this, 0);

        // Kept for createFacetView, which therefore works only after onCreateView has run.
        this.inflater = inflater;

        // With no saved state, the subclass resets its data. After a restore, the previous facets
        // are kept.
        if (savedInstanceState == null) {
            resetData();
        }

        return root;
    }

    public View createFacetView(Facet facet) {

        View facetView = inflater.inflate(R.layout.p2g_refine_scroll_item_layout, null);

        TextView facetName = (TextView) facetView.findViewById(R.id.refine_item_name);
        facetName.setText(facet.getKey());

        facetView.setOnClickListener(this);
        facetView.setTag(facet);

        return facetView;
    }

    protected abstract void applyFilters(ArrayList<Facet> facets);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls every bound view, so callbacks arriving later must check for null, as
        // ReceiptsListFragment does.
        ButterKnife.reset(this);
    }

    protected abstract void resetData();

    /**
     * Clears the selections, empties the bar and pops the back stack unconditionally before
     * reloading, without calling applyFilters or applySort.
     */
    public void resetFacets(ArrayList<Facet> filterFacets, ArrayList<Facet> sortFacets) {

        clearFacetSelection(sortFacets, true);
        clearFacetSelection(filterFacets, false);

        setRefineActive(false);

        mRefineHorizontalScrollView.removeAllViews();

        getFragmentManager().popBackStack();

        fetchData();
    }

    public void setRefineActive(boolean activeState) {
        TextView refineTextView = (TextView) titleBarRefineLayout.findViewById(R.id.title_bar_refine_text);
        ImageView disclosureArrow = (ImageView) titleBarRefineLayout.findViewById(R.id.title_bar_refine_disclosure);

        if (activeState) {
            titleBarRefineLayout.setBackgroundResource(R.drawable.generic_refine_on_selector);
            refineTextView.setTextColor(Color.WHITE);
            disclosureArrow.setColorFilter(Color.WHITE);
        } else {
            titleBarRefineLayout.setBackgroundResource(R.drawable.generic_selector);
            refineTextView.setTextColor(getResources().getColor(R.color.branded_title_bar_subtitle));
            disclosureArrow.setColorFilter(getResources().getColor(R.color.branded_title_bar_subtitle));
        }

    }

    protected abstract void applySort(ArrayList<Facet> facets);

    public void setFacets(ArrayList<Facet> filterFacets, ArrayList<Facet> sortFacets) {

        refreshFacets(filterFacets, sortFacets);
    }

    public void setFilterDisabled(boolean filterDisabled) {
        this.filterDisabled = filterDisabled;
    }

    protected void showFacets(ArrayList<Facet> filterFacets, ArrayList<Facet> sortFacets) {

        titleBarRefineLayout.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        // Flags and facet lists are bundled for the filter panel. The lists are the same objects
        // whose Facet selection state this class changes.
        args.putBoolean("multipleFilterDisabled", multipleFilterDisabled);
        args.putBoolean("sortDisabled", sortDisabled);
        args.putBoolean("filterDisabled", filterDisabled);
        args.putParcelableArrayList("filterFacets", filterFacets);
        args.putParcelableArrayList("sortFacets", sortFacets);

        refreshFacets(filterFacets, sortFacets);

        // Arguments are replaced only while the panel is not showing, so an open panel keeps the
        // arguments it already has.
        if (!filterFragment.isShowing()) {
            filterFragment.setArguments(args);
        }
    }

    public void setMultipleFilterDisabled(boolean multipleFilterDisabled) {
        this.multipleFilterDisabled = multipleFilterDisabled;
    }

}
