/*
 * Asks the stores API for the chain's geofences within the configured radius of a location and
 * passes them to the listener, remembering the last good answer.
 */
package com.altario.beacon.business;

import android.content.Context;
import android.location.Location;

import com.altario.beacon.access.ApiResult;
import com.altario.beacon.access.ResponseCallback;
import com.altario.beacon.access.managers.StoresManager;
import com.altario.beacon.callback.GeofenceDataListener;
import com.altario.beacon.model.Configuration;
import com.altario.beacon.model.GeofenceResponse;

/**
 * Fetches the store geofences around a location (BCN-1). When the fetch brings none, the last list
 * fetched is handed on as cached.
 */
public enum GeofenceRegistrar {
    INSTANCE;

    /**
     * Written only from the callback; it stays null until one fetch succeeds, so a first failure
     * gives the listener null with fromCache true.
     */
    private GeofenceResponse lastResponse;

    public void register(Context context, final GeofenceDataListener listener, Location location) {
        // ConfigurationHolder must already be set; the chain id and the radius are read from it at
        // call time.
        Configuration configuration = ConfigurationHolder.INSTANCE.getConfiguration();
        StoresManager.INSTANCE.fetchStores(new ResponseCallback() {
            @Override
            public void onResult(Object response, ApiResult error) {
                // Success is judged by a non-null response alone; the error value is never read.
                if (response != null) {
                    lastResponse = (GeofenceResponse) response;
                    listener.onGeofenceListReceived(lastResponse, false);
                } else {
                    listener.onGeofenceListReceived(lastResponse, true);
                }
            }
        }, configuration.getChainId(), location, configuration.getGeofenceRadius());
    }
}
