/*
 * Pager adapter that gets its page count and its pages from the host fragment.
 * FragmentStatePagerAdapter keeps only saved state for pages that are off screen. Because
 * getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every page through
 * createPageFragment.
 */
package com.altario.p2g.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    final ProductDetailsBaseFragment hostFragment;

    public ScreenSlidePagerAdapter(ProductDetailsBaseFragment hostFragment, FragmentManager fm) {
        super(fm);
        this.hostFragment = hostFragment;
    }

    @Override
    public int getItemPosition(Object object) {
     
    	// always reload the fragments when notifyDataSetChanged is called
    	return POSITION_NONE;
    }
     
    @Override
    public Fragment getItem(int position) {
    	return hostFragment.createPageFragment(position);
    }
    
    @Override
    public int getCount() {
        return hostFragment.getPageCount();
    }

   }
