/*
 * Shows the ad carousel in the S2G context. onCreateView inflates the carousel layout into the
 * base class's rootView and layoutInflater fields, and onResume passes the view pager and the S2G
 * welcome image to the base setup.
 */
package com.altario.s2g.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.common.fragments.BaseAdCarouselFragment;

/**
 * The fragment displaying the ad carousel within the S2G context.
 */
public class S2GAdCarouselFragment extends BaseAdCarouselFragment
{

    public static S2GAdCarouselFragment loadAds()
    {
        return new S2GAdCarouselFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.p2g_ad_carousel, container, false);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so setup is repeated each time the fragment comes back to the
        // foreground.
        setup((ViewPager) rootView.findViewById(R.id.ad_view_pager), R.drawable.brandable_s2g_welcome_image);
    }
}
