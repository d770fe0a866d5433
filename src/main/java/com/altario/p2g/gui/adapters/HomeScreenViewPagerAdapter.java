/*
 * Pages through a list of PublisherAdView objects, one HomeScreenSlidePageFragment per ad view.
 */
package com.altario.p2g.gui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altario.p2g.fragments.HomeScreenSlidePageFragment;

import java.util.List;

public class HomeScreenViewPagerAdapter extends FragmentStatePagerAdapter {

    private List pages;
    /**
     * Taken from the list size at construction, so items added to or removed from the list later
     * don't change the page count.
     */
    private int pageCount;


    public HomeScreenViewPagerAdapter(FragmentManager fragmentManager, List ads) {
        super(fragmentManager);
        pageCount = ads.size();
        pages = ads;
    }


    @Override
    public Fragment getItem(int position) {
        // A new fragment is made each time the pager asks for a page.
        HomeScreenSlidePageFragment fragment = new HomeScreenSlidePageFragment();
        fragment.setAdView((PublisherAdView) pages.get(position));
        return fragment;
    }


    @Override
    public int getCount() {
        return pageCount;
    }
}
