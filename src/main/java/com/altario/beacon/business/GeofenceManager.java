package com.altario.beacon.business;

import android.content.Context;
import android.location.Location;

import com.altario.beacon.access.ApiClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * The location client of the geofencing service. Each connection calls the service back, which then sets the
 * geofences up around the current location.
 */
public enum GeofenceManager {
    INSTANCE;

    private GoogleApiClient apiClient;
    private LocationListener pendingListener;

    public void initialize(Context context, GoogleApiClient.ConnectionCallbacks callbacks,
                           GoogleApiClient.OnConnectionFailedListener failedListener) {
        if (!ApiClient.INSTANCE.isReady()) {
            ApiClient.INSTANCE.init(context.getApplicationContext());
        }
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .build();
    }

    /** (Re)connects, so the service sets the geofences up again around the current location. */
    public void startLocationUpdates() {
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        apiClient.connect();
    }

    public Location getLastLocation() {
        return LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    /** No location is known yet: asks for updates until one comes. */
    public void requestLocation(LocationListener listener) {
        pendingListener = listener;
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, listener);
    }

    /** A location has come: ends the updates asked for by requestLocation and starts the setup again. */
    public void refreshLocation() {
        if (pendingListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingListener);
            pendingListener = null;
            startLocationUpdates();
        }
    }

    public void unregister(LocationListener listener) {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listener);
            apiClient.disconnect();
        }
        pendingListener = null;
    }
}
