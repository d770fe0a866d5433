package com.altario.p2g.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Basic pager adapter built for the details view.
 * <p/>
 * Instead of creating all of the fragments at once, it will create and keep fragments as needed around the
 * currently selected position.
 */
class CouponDetailsBaseFragment$CouponPagerAdapter extends FragmentStatePagerAdapter
{
    final CouponDetailsBaseFragment detailsFragment;

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // pages always show the current coupons.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position)
    {
        // A new CouponFragment is created for each position the pager requests. Pages far from the
        // current one are removed and keep only their saved state.
        return CouponFragment.newInstance(detailsFragment.getCoupon(position));
    }

    @Override
    public int getCount()
    {
        // Includes any extra page the subclass adds.
        return detailsFragment.getCouponCount();
    }

    public CouponDetailsBaseFragment$CouponPagerAdapter(CouponDetailsBaseFragment couponDetailsBaseFragment, FragmentManager fm)
    {
        super(fm);
        this.detailsFragment = couponDetailsBaseFragment;
    }
}
