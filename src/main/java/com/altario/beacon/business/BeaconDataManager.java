/*
 * Keeps the current store beacon in a process-wide holder and asks the beacon API for a store's
 * beacon, passing a successful answer to the listener. A fetched beacon is not stored here;
 * callers save it with saveBeacon.
 */
package com.altario.beacon.business;

import android.content.Context;

import com.altario.beacon.Utils;
import com.altario.beacon.access.ApiResult;
import com.altario.beacon.access.ResponseCallback;
import com.altario.beacon.access.managers.BeaconManager;
import com.altario.beacon.callback.WsBeaconListener;
import com.altario.beacon.model.Beacon;

/**
 * Holds the beacon of the store the device is in.
 */
public enum BeaconDataManager {
    INSTANCE;

    /**
     * Volatile, so a beacon saved on one thread is seen by readers on other threads; null until
     * the first save.
     */
    private volatile Beacon beacon;

    public Beacon getBeacon() {
        return beacon;
    }

    public void saveBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    public void requestBeacon(Context context, final WsBeaconListener listener, String chainId, String storeId) {
        BeaconManager.INSTANCE.fetchBeacon(new ResponseCallback() {
            @Override
            public void onResult(Object response, ApiResult error) {
                // On failure only the status is logged; the listener is not called, so it hears
                // nothing on error.
                if (error == null) {
                    listener.onBeaconReceived((Beacon) response, false);
                } else {
                    Utils.logError("beacons", "BEACON REQUEST FAILED " + error.getStatus());
                }
            }
        }, chainId, storeId);
    }
}
