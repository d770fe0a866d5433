/*
 * Shows one store on a map with its name, address and phone, and lets the user call it or open
 * directions from the current position. The Store arrives through newInstance's arguments and is
 * read in onCreate, where LocationModule is injected and attached with this fragment as listener.
 * onViewCreated fills the labels and takes the GoogleMap. onResume starts a location request only
 * if the map exists. The answer comes back in onLocationReceived, which marks both points and fits
 * the camera once, or in onLocationFailed, which shows the store alone at street zoom.
 */
package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.common.MWGApp;
import com.altario.common.fragments.BaseFragment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.misc.LocationModule;
import com.altario.p2g.misc.LocationModule$GetLocationListener;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import javax.inject.Inject;

/**
 * Direction screen
 */
public class DirectionsFragment extends BaseFragment implements LocationModule$GetLocationListener {
    /**
     * Set in onViewCreated and null before then; FitMarkersCameraListener also reads and changes
     * it.
     */
    GoogleMap map;
    @InjectView(R.id.mapview) View mMapView;
    @InjectView(R.id.map_screen_store_phone) Button mCallStoreButton;
    @InjectView(R.id.storeLocator_direction_button) Button mDirectionsButton;
    Store store;
    /**
     * Injected in onCreate. Its getLocation() can be null, and onDirectionsButtonClicked checks
     * for that case.
     */
    @Inject LocationModule locationModule;
    /**
     * Platform line separator, used to split the address and the call confirmation text across
     * lines.
     */
    private String lineSeparator = System.getProperty("line.separator");


    public DirectionsFragment() {
    }

    public static DirectionsFragment newInstance(Store store) {

        Bundle bundle = new Bundle();
        // The Store is stored as a Serializable under its class's canonical name, the same key
        // onCreate reads it back with.
        bundle.putSerializable(Store.class.getCanonicalName(), store);
        DirectionsFragment fragment = new DirectionsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void confirmCall() {
        String phoneNumber;
        // A 9-digit number starting with '0' is split 2-3-4, e.g. "021234567" becomes "(02) 123
        // 4567". Any other number is shown unchanged. charAt(0) needs a non-empty phone, which
        // onCallStoreButtonClicked checks before calling here.
        if ((store.getPhone().charAt(0) == '0') && (store.getPhone().length() == 9)) {
            phoneNumber = "(" + store.getPhone().substring(0, 2) + ") " + store.getPhone().substring(2, 5) + " " + store.getPhone().substring(5);
        } else {
            phoneNumber = store.getPhone();
        }


        // Cancel just closes the dialog. OK hands the unformatted store phone to the dialer
        // through CallConfirmationListener.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.message_callConfirmation) + lineSeparator + phoneNumber + "?")
                .setCancelable(false)
                .setPositiveButton(R.string.alert_ok, new CallConfirmationListener(this))
                .setNegativeButton(R.string.alert_cancel, null)
                .create()
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_map_screen, container, false);
    }

    /**
     * Called by LocationModule when a fix arrives. Both dialogs are dismissed first. Then an
     * azure-hued (210) marker is placed at the user and a default marker at the store, with name
     * and address as title and snippet.
     */
    @Override
    public void onLocationReceived(Location location) {
        ActivityUtil.dismissProgressDialog(getActivity());
        ActivityUtil.dismissDialog(getActivity());
        MarkerOptions currentLocationMarker = new MarkerOptions();
        currentLocationMarker.position(new LatLng(location.getLatitude(), location.getLongitude()));
        currentLocationMarker.icon(BitmapDescriptorFactory.defaultMarker(210.0F));
        currentLocationMarker.title(getString(R.string.map_screen_current_location_overlay_title));
        map.addMarker(currentLocationMarker);

        MarkerOptions storeLocationMarker = new MarkerOptions();
        storeLocationMarker.position(new LatLng(store.getLatitude(), store.getLongitude()));
        storeLocationMarker.title(store.getName());
        storeLocationMarker.snippet(store.getAddress());

        map.addMarker(storeLocationMarker);

        // The camera is not moved here. The listener fits both markers on the next camera change
        // and then unregisters itself.
        map.setOnCameraChangeListener(new FitMarkersCameraListener(this, currentLocationMarker, storeLocationMarker));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before mCallStoreButton is used below, since ButterKnife fills that field.
        ButterKnife.inject(this, view);
        ((TextView) view.findViewById(R.id.map_screen_store_name)).setText(store.getName());
        ((TextView) view.findViewById(R.id.map_screen_store_address)).setText(store.getAddress() + lineSeparator + store.getCity() + ", " + store.getState() + " " + store.getZip());

        // Same 2-3-4 formatting as confirmCall. A blank phone leaves the button with its layout
        // text.
        if (!DataUtils.isBlank(store.getPhone())) {

            if ((store.getPhone().charAt(0) == '0') && (store.getPhone().length() == 9)) {
                String formattedPhone = "(" + store.getPhone().substring(0, 2) + ") " + store.getPhone().substring(2, 5) + " " + store.getPhone().substring(5);
                mCallStoreButton.setText(formattedPhone);
            } else {
                mCallStoreButton.setText(store.getPhone());
            }


        }
        // onResume starts location updates only when this map is non-null.
        map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview)).getMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before attach, because locationModule is null until the component
        // injects it.
        MWGApp.getComponent().inject(this);
        // Registers this fragment to receive onLocationReceived or onLocationFailed.
        locationModule.attach(this);
        if (getArguments() != null) {
            store = (Store) getArguments().getSerializable(Store.class.getCanonicalName());
        }
        setTitle2(getString(R.string.mapScreen_title_text));
    }

    /**
     * Without a user position, only the store is marked, and the camera jumps to it at zoom 15
     * rather than fitting two points.
     */
    @Override
    public void onLocationFailed() {
        ActivityUtil.dismissProgressDialog(getActivity());
        ActivityUtil.dismissDialog(getActivity());
        MarkerOptions storeLocationMarker = new MarkerOptions();
        storeLocationMarker.position(new LatLng(store.getLatitude(), store.getLongitude()));
        storeLocationMarker.title(store.getName());
        storeLocationMarker.snippet(store.getAddress());

        map.addMarker(storeLocationMarker);

        CameraUpdate updater = CameraUpdateFactory.newLatLngZoom(new LatLng(storeLocationMarker.getPosition().latitude, storeLocationMarker.getPosition().longitude), 15.0F);
        map.moveCamera(updater);
    }

    @OnClick(R.id.storeLocator_direction_button)
    void onDirectionsButtonClicked() {
        // With a known position, the Google Maps URL gets saddr as the user's lat,lng and daddr as
        // the store's, e.g. saddr=34.1,-118.2&daddr=34.0,-118.3. It is opened by whatever app
        // handles ACTION_VIEW. Otherwise an alert with no action is shown.
        if (locationModule.getLocation() != null) {
            Uri mapUri = Uri.parse("http://maps.google.com/maps?saddr="
                    + locationModule.getLocation().getLatitude() + ","
                    + locationModule.getLocation().getLongitude()
                    + "&daddr=" + store.getLatitude() + ","
                    + store.getLongitude());
            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
            getActivity().startActivity(intent);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.message_28)
                    .setPositiveButton(R.string.alert_ok, null)
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @OnClick(R.id.map_screen_store_phone)
    void onCallStoreButtonClicked() {
        // A blank phone makes the button do nothing.
        if (!DataUtils.isBlank(store.getPhone())) {
            confirmCall();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Cancelling the progress dialog stops the location request and finishes the whole
        // activity, not just this fragment.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationModule.stop();
                getActivity().finish();
            }
        };

        if (map != null) {
            // The cancelable progress dialog is shown only when start() returns true. The location
            // result arrives later through the listener callbacks, which dismiss it.
            if (locationModule.start()) {
                ActivityUtil.showCancelableProgressDialog(getActivity(), getString(R.string.message_30), cancelListener);
            }
        }
        // Logs a page-load event with the class's simple name wrapped in <Name> tags.
        Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>" + this.getClass().getSimpleName() + "</Name>");
    }

    /**
     * One-shot camera listener. On the first camera change it animates, over 3000 ms, to bounds
     * holding both markers. It then removes itself so that later pans and zooms by the user are
     * not overridden.
     */
    private static class FitMarkersCameraListener implements GoogleMap.OnCameraChangeListener {
        final DirectionsFragment fragment;
        final MarkerOptions startOptions;
        final MarkerOptions endOptions;

        FitMarkersCameraListener(DirectionsFragment directionsfragment, MarkerOptions markeroptions, MarkerOptions markeroptions1) {
            fragment = directionsfragment;
            startOptions = markeroptions;
            endOptions = markeroptions1;
        }

        @Override
        public void onCameraChange(CameraPosition cameraposition) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(startOptions.getPosition());
            builder.include(endOptions.getPosition());
            // The fitted area is the map view's width by its height minus google_ads_height, with
            // map_zoom_padding kept clear at the edges. For example, a height of 800 and an ad
            // height of 100 fit the bounds into 700.
            CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngBounds(builder.build(), fragment.mMapView.getWidth(), fragment.mMapView.getHeight() - fragment.getResources().getInteger(R.integer.google_ads_height), fragment.getResources().getInteger(R.integer.map_zoom_padding));
            fragment.map.animateCamera(cameraupdate, 3000, null);
            fragment.map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
        }
    }

    /**
     * Positive-button handler for confirmCall. It dials the raw store phone, not the formatted
     * text shown in the dialog.
     */
    private static class CallConfirmationListener implements DialogInterface.OnClickListener {
        final DirectionsFragment fragment;

        CallConfirmationListener(DirectionsFragment directionsfragment) {
            fragment = directionsfragment;
        }

        @Override
        public void onClick(DialogInterface dialoginterface, int i) {
            ActivityUtil.dialPhoneNumber(fragment.getActivity(), fragment.store.getPhone());
        }
    }
}
