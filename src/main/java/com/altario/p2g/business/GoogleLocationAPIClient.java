/*
 * Wraps a Google Play services client for the fused location provider. initClient builds the
 * client and must run first; connect then starts the connection, and the caller's callbacks report
 * the result. requestLocationUpdates asks for one balanced-power fix, and stopLocationUpdates
 * removes the listener and disconnects. Most methods do nothing while the client is unbuilt, but
 * isConnected and isConnecting need initClient to have run.
 */
package com.altario.p2g.business;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Service class for the google play location API
 */
public class GoogleLocationAPIClient {

    private FusedLocationProviderApi locationApi;
	private GoogleApiClient apiClient;

    public void connect() {
        Log.d("Location Updates", "Location client connect request…");
        if (apiClient != null) {
            apiClient.connect();
        }
    }

	/**
	 * Calling this again replaces the client without disconnecting the old one.
	 */
	public void initClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		apiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.build();
		locationApi = LocationServices.FusedLocationApi;
	}

    public void unregisterCallbacks(GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        if (apiClient != null) {
            apiClient.unregisterConnectionCallbacks(connectionCallbacks);
            apiClient.unregisterConnectionFailedListener(connectionFailedListener);
        }
    }

    public void requestLocationUpdates(LocationListener locationListener) {
        Log.d("Location Updates", "Location client updates request…");
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Only one fix is delivered, after which the request ends by itself.
        locationRequest.setNumUpdates(1);
        if (locationApi != null && apiClient != null) {
            locationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        }
    }

    /**
     * Returns true only when a live connection was actually closed; an unbuilt or idle client
     * gives false.
     */
    public boolean disconnect() {
        boolean disconnected = false;
        Log.d("Location Updates", "Location client disconnect request…");
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
                disconnected = true;
            }
        }
        return disconnected;
    }

	public boolean stopLocationUpdates(LocationListener locationListener) {
        Log.d("Location Updates", "Location client stop updates request…");
        // The listener is only removed while connected. Disconnect runs either way, and its result
        // is returned.
        if (apiClient != null && apiClient.isConnected()) {
            if (locationApi != null) locationApi.removeLocationUpdates(apiClient, locationListener);
        }
        return disconnect();
    }

	/**
	 * May return null when no fix is cached or the client is unbuilt.
	 */
	public Location getLastLocation() {
		Location lastLocation = null;
        if (locationApi != null && apiClient != null) {
            lastLocation = locationApi.getLastLocation(apiClient);
            if (lastLocation != null) {
                Log.d("Location Updates", "Got a valid location");
            }
        }
        return lastLocation;
	}

    /**
     * Unlike the other methods, this does not check apiClient for null.
     */
    public boolean isConnected() {
        return apiClient.isConnected();
    }

    public boolean isConnecting() {
        return apiClient.isConnecting();
    }
}
