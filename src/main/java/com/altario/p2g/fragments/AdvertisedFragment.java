/*
 * Base fragment that places a subclass's content next to a banner ad. onCreateView inflates the
 * shared layout, exposes the content stub for the subclass to fill, adds an ad view built from
 * getAdType, and loads an ad when the type is nonzero. The ad view is resumed, paused and
 * destroyed along with the fragment, and app events from the ad pass their info to the helper's
 * URL handling.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.util.AdParams;
import com.altario.util.AdViewHelper;

public abstract class AdvertisedFragment extends Fragment implements AppEventListener {
    /**
     * Subclasses set its layout and inflate it after calling super.onCreateView; it is assigned
     * only there.
     */
    protected ViewStub mainContainerStub;
    public PublisherAdView adView;
    private AdViewHelper adViewHelper;
    private LinearLayout adContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.advertisable_base_layout, container, false);
        mainContainerStub = (ViewStub) root.findViewById(R.id.main_non_advertisable_container);

        adContainer = (LinearLayout) root.findViewById(R.id.small_ad_banner_layout);
        adViewHelper = new AdViewHelper();
        AdParams adParams = new AdParams.Builder().setAdType(getAdType()).build();

        adView = adViewHelper.createAdView(getActivity(), adParams, this);
        adContainer.addView(adView);

        // A type of 0 still adds the ad view but never loads an ad.
        if (adView != null && getAdType() != 0) {
            AdParams aParams = new AdParams.Builder()
                    .setPosition(1)
                    .setAdType(this.getAdType())
                    .build();

            adViewHelper.loadAd(getActivity(), adView, aParams);
        }
        return root;
    }

    protected abstract int getAdType();

    @Override
    public void onDestroyView() {
        // The container is emptied before destroy, so a destroyed ad is not left in the view
        // hierarchy.
        if (adView != null){
            adContainer.removeAllViews();
            adView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onAppEvent(String name, String info) {
        adViewHelper.handleAdUrl(getActivity(), info);
    }

    @Override
    public void onResume(){
        super.onResume();
        if (adView != null){
            adView.resume();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if (adView != null){
            adView.pause();
        }
    }

}
