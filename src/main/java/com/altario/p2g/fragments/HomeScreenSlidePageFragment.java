/*
 * Shows one ad view, supplied from outside, inside an inflated linear layout and destroys that ad
 * when the fragment is destroyed.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altario.AlbertsonsMarketCircular.R;

public class HomeScreenSlidePageFragment extends Fragment 
{
	public PublisherAdView adView;
	
	@Override
	public void onDestroy()
	{
		if ( this.adView != null )
		{
			adView.destroy();
		}
		
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p2g_home_screen_ad_fragment, container, false);
		
		// A view can have only one parent, so an ad reused across recreated views is first
		// detached from its old container; with no ad set, the layout is returned as inflated.
		if ( this.adView != null )
		{
			if ( this.adView.getParent() != null )
			{
				((ViewGroup) this.adView.getParent()).removeView(this.adView);
			}
			layout.addView(this.adView);
		}
		
		return layout;
	}

	/**
	 * Must be called before onCreateView for the ad to appear in the layout.
	 */
	public void setAdView(PublisherAdView adView)
	{
		this.adView = adView;
	}
}
