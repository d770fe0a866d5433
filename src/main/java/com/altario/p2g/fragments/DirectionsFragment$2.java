package com.altario.p2g.fragments;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.altario.AlbertsonsMarketCircular.R;

/**
 * A one-shot listener that, on the first camera change, animates the camera to fit both the
 * current-location and store markers.
 */
class DirectionsFragment$2 implements GoogleMap.OnCameraChangeListener {
    final DirectionsFragment fragment;
    final MarkerOptions startOptions;
    final MarkerOptions endOptions;

    DirectionsFragment$2(DirectionsFragment directionsfragment, MarkerOptions markeroptions, MarkerOptions markeroptions1) {
        fragment = directionsfragment;
        startOptions = markeroptions;
        endOptions = markeroptions1;
    }

    @Override
    public void onCameraChange(CameraPosition cameraposition) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(startOptions.getPosition());
        builder.include(endOptions.getPosition());
        // The usable height is the view height minus the google_ads_height integer, and the
        // padding is map_zoom_padding. The view must already be laid out for these sizes to be
        // meaningful.
        CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngBounds(builder.build(), fragment.mMapView.getWidth(), fragment.mMapView.getHeight() - fragment.getResources().getInteger(R.integer.google_ads_height), fragment.getResources().getInteger(R.integer.map_zoom_padding));
        fragment.map.animateCamera(cameraupdate, 3000, null);
        // Removing the listener keeps the 3-second animation's own camera changes from triggering
        // this again.
        fragment.map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
    }
}
