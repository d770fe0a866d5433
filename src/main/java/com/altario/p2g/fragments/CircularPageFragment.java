package com.altario.p2g.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularPage;
import com.altario.CircularData.p2g.data.enums.ViewTypeEnum;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.gui.delegates.CoordinateProductDelegate;

/**
 * The fragment that is displayed for a circular page.
 */
public class CircularPageFragment extends CircularPageViewBaseFragment {
    private CircularPage circularPage;
    private ViewTypeEnum viewType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view type, page and position are read back after recreation, because the setters
        // are not called again then. On first creation setViewType must already have run, since
        // the switch below cannot take null.
        if (savedInstanceState != null) {
            viewType = (ViewTypeEnum) savedInstanceState.getSerializable("viewType");
            circularPage = (CircularPage) savedInstanceState.getSerializable("circularPage");
            position = savedInstanceState.getInt("position");
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);

        switch (viewType) {
            case NORMAL:
                circularPageImageView.setScalable(true);
                break;
            case MINIMIZED: {
                if (view != null) {
                    View minimizedPageLayout = view.findViewById(R.id.circular_minimized_image_layout);
                    // The page position is stored in the tag of the minimized layout.
                    minimizedPageLayout.setTag(position); //Set the position to tag allowing to get on touch event
                }
            }
            break;
            default: // do nothing
        }

        circularPageImageView.setDelegate((CoordinateProductDelegate) getParentFragment());

        return view;
    }

    @Override
    protected String getImageUrl() {
        // The page name is used as the image URL. With no page set it is null and no load starts.
        return (circularPage != null ? circularPage.getName() : null);
    }

    public void setCircularPage(CircularPage circularPage) {
        this.circularPage = circularPage;
    }

    public void setViewType(ViewTypeEnum viewType) {
        this.viewType = viewType;
    }

    @Override
    protected int getLayoutResource() {
        // Stays 0 for any view type other than NORMAL and MINIMIZED.
        int layout = 0;

        switch (viewType) {
            case NORMAL:
                layout = R.layout.p2g_circular_full_page_view_fragment;
                break;
            case MINIMIZED:
                layout = R.layout.p2g_circular_full_page_view_fragment_minimized;
                break;
            default: // do nothing
        }

        return layout;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("viewType", viewType);
        outState.putSerializable("circularPage", circularPage);
        outState.putInt("position", position);
    }

    @Override
    public void onCircularImageViewClicked(View view) {
        ((CircularPagesBrowseFragment) getParentFragment()).onMinimizedPageClicked(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        // when this page is minimized, let the activity dim the non-current pages
        if (viewType != null) {
            if (viewType == ViewTypeEnum.MINIMIZED) {
                ((CircularPageViewActivity) getActivity()).dimNonCurrentPages(((CircularPagesBrowseFragment) getParentFragment()).getMinimizedPagePager());
            }
        }
    }
}
