/*
 * Shows the stores from StoreManager as markers on a Google map hosted in a nested
 * SupportMapFragment, and reports a store to the host activity when its marker's info window is
 * tapped. onAttach requires the activity to implement OnStoreSelectedListener, onCreateView
 * obtains the map, and onResume registers the click listener and builds the markers. The markers
 * and stores lists are filled in the same order, which is how a tapped marker is matched back to
 * its store; refresh rebuilds both.
 */
package com.altario.s2g.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.p2g.business.StoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A map fragment containing a google maps view.
 */
public class MapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener
{

    private GoogleMap map;
    /**
     * Parallel to stores: the marker at index i belongs to the store at index i.
     */
    private List markers;
    private List stores;

    private StoreLocatorListingFragment.OnStoreSelectedListener listener;

    public MapFragment()
    {
        // Empty constructor required for fragment subclasses
    }

    public static MapFragment newInstance()
    {
        return new MapFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!(activity instanceof StoreLocatorListingFragment.OnStoreSelectedListener))
        {
            throw new IllegalStateException(
                    "Must be attached to an Activity that implements OnStoreSelectedListener");
        }
        listener = (StoreLocatorListingFragment.OnStoreSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.common_store_locator_map_fragment_layout,
                viewGroup, false);
        // The later steps check map for null before they use it.
        map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.store_locator_mapView)).getMap();

        return view;
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Finds the tapped marker's position in markers and hands the store at the same position
        // to the activity.
        listener.onStoreSelected((Store) stores.get(markers.indexOf(marker)));
    }

    private void updateMarkers()
    {
        stores = StoreManager.getInstance().getStoreResults();
        // Uses the stored stores when the latest search results are empty.
        if(stores.isEmpty())
        {
            stores = StoreManager.getInstance().getStoredStores();
        }

        // Make sure the currently selected store is on the map
        Store currentStore = StoreManager.getInstance().getCurrentStore();
        if (currentStore != null)
        {
            boolean containsCurrentStore = false;
            for (Store store : (List<Store>) stores)
            {
                // Only the city is compared, so a current store in the same city as any listed
                // store counts as present and is not added.
                containsCurrentStore = containsCurrentStore | currentStore.getCity().equals(store.getCity());
            }

            // The current store is added only to a non-empty list, and before the markers are
            // built, so it gets a marker at the matching index.
            if (!stores.isEmpty() && !containsCurrentStore)
            {
                stores.add(currentStore);
            }

        }

        if(map != null)
        {
            // Removes the old markers from the map; the markers list is emptied below so both stay
            // in step.
            map.clear();
        }
        if(markers == null)
        {
            markers = new ArrayList();
        }
        else
        {
            markers.clear();
        }

        if (!stores.isEmpty() && map!= null)
        {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Object object : stores)
            {
                Store store = (Store) object;
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(store.getLatitude(), store.getLongitude()));
                options.title(store.getName());
                options.snippet(store.getPhone());

                Marker marker = map.addMarker(options);
                markers.add(marker);
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            CameraUpdate cameraUpdate;

            // A single store gives bounds of one point, so the camera centres on that store at
            // zoom 15; two or more stores use the bounds, fitted to the display size with 100
            // pixels of padding.
            if(stores.size() == 1)
            {
                LatLng latLng = new LatLng(((Store) stores.get(0)).getLatitude(), ((Store) stores.get(0)).getLongitude());
                float zoom = 15;
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            }
            else
            {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                        getActivity().getWindowManager().getDefaultDisplay().getHeight(), 100);
            }

            // Animates the camera over 5000 ms with no completion callback.
            map.animateCamera(cameraUpdate, 5000, null);
        }
    }

    public void refresh()
    {
        updateMarkers();
    }

    @Override
    public void onDestroyView() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.store_locator_mapView);
        // Removes the nested map fragment as the view is torn down; commitAllowingStateLoss lets
        // this commit run even after state has been saved.
        getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Without a map, neither the click listener nor the markers are set up.
        if (map != null)
        {
            map.setOnInfoWindowClickListener(this);
            updateMarkers();
        }
    }
}
