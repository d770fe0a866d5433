/*
 * Feeds a pager with one CircularPageFragment per circular page, and every fragment gets the same
 * view type. The state pager adapter saves and destroys fragments that go off screen, so getItem
 * builds a new fragment whenever the pager asks for a position.
 */
package com.altario.p2g.gui.misc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.altario.CircularData.p2g.data.CircularPage;
import com.altario.CircularData.p2g.data.enums.ViewTypeEnum;
import com.altario.p2g.fragments.CircularPageFragment;

import java.util.List;

public class CacheFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private List pages;
    private ViewTypeEnum viewType;

    public CacheFragmentStatePagerAdapter(FragmentManager fragmentManager, ViewTypeEnum viewType, List pages) {
        super(fragmentManager);
        this.viewType = viewType;
        this.pages = pages;
    }


    /**
     * Position i indexes the pages list directly and is also passed to the fragment as its
     * position.
     */
    @Override
    public Fragment getItem(int i) {
        CircularPageFragment circularPageFragment = new CircularPageFragment();
        circularPageFragment.setCircularPage((CircularPage) pages.get(i));
        circularPageFragment.setViewType(viewType);
        circularPageFragment.setPosition(i);

        return circularPageFragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

}
