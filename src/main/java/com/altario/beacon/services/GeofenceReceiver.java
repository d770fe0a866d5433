/*
 * Receives local broadcasts about geofence registration and transitions for the geofencing
 * service. Store data arrives as string extras; registration outcomes are only logged, entering a
 * store requests that store's beacon data, records the current store and marks the device as in
 * store, and leaving a store or the outer region stops the beacon service. The service toggles the
 * active flag when it registers or unregisters this receiver.
 */
package com.altario.beacon.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.altario.beacon.Utils;
import com.altario.beacon.business.BeaconDataManager;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.business.GeofenceManager;
import com.altario.beacon.business.StoreTransitionManager;

public class GeofenceReceiver extends BroadcastReceiver {
    /**
     * Kept by the service so the receiver is registered at most once and only unregistered when
     * registered.
     */
    private boolean active;
    final GeofencingService service;

    public GeofenceReceiver(GeofencingService service) {
        super();
        this.service = service;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String chainId, storeId;
            boolean geofenceEnabled, beaconEnabled;
            chainId = intent.getStringExtra("chainId");
            storeId = intent.getStringExtra("storeId");
            // The flags travel as strings; parseBoolean gives true only for "true" in any case, so
            // a missing extra reads as false.
            geofenceEnabled = Boolean.parseBoolean(intent.getStringExtra("geoEnabled"));
            beaconEnabled = Boolean.parseBoolean(intent.getStringExtra("beaconEnabled"));

            if (TextUtils.equals(action, "com.altario.beacon.services.ACTION_GEOFENCES_ERROR")) {
                Utils.logDebug(service.logTag, "GEOFENCE ERROR");
                /*
                 * Geofences added successfully
                 */
            } else if (TextUtils.equals(action, "com.altario.beacon.services.ACTION_GEOFENCES_ADDED")) {
                Utils.logDebug(service.logTag, "GEOFENCE ADDED");
                /*
                 * Geofences removed successfully
                 */
            } else if (TextUtils.equals(action, "com.altario.beacon.services.ACTION_GEOFENCES_DELETED")) {
                Utils.logDebug(service.logTag, "GEOFENCE REMOVED");
            } else if (TextUtils.equals(action, "com.altario.beacon.services.ACTION_GEOFENCE_TRANSITION_ERROR")) {
                Utils.logDebug(service.logTag, "GEOFENCE TRANSITION ERROR REMOVED");
            } else if (TextUtils.equals(action, "com.altario.beacon.services.ACTION_STORE_GEOFENCE_TRANSITION_ENTER")) {
                // The log text joins the store ids with no separator before the chain id.
                Utils.logDebug(service.logTag, "ENTERED REGION. REQUEST BEACON DATA" + "FROM WS" + chainId + " " + storeId);

                // Beacon data is requested only when both the store's own flag and the global
                // configuration enable beacons; the reply reaches the service's onBeaconReceived,
                // which starts the beacon service.
                if (beaconEnabled && ConfigurationHolder.INSTANCE.getConfiguration().isBeaconEnabled()) {
                    //Request the store's beacon data
                    BeaconDataManager.INSTANCE.requestBeacon(service, service, chainId, storeId);
                }
                // The current store is recorded even when beacons are disabled.
                StoreTransitionManager.INSTANCE.setCurrentStore(storeId);
                // dispatchTransition notifies only for store entry, and only when geofencing is
                // enabled both globally and for this store.
                service.dispatchTransition(TransitionType.TRANSITION_ENTER_STORE, storeId, geofenceEnabled);

                // Marks the device as in a store; the store-exit branch resets this to 0.
                Utils.setInStore(context, 1);
            } else if (TextUtils.equals(action, "com.altario.beacon.services.ACTION_STORE_GEOFENCE_TRANSITION_EXIT")) {
                Utils.logDebug(service.logTag, "EXITED FROM STORE GEOFENCE" + chainId + " " + storeId);
                service.dispatchTransition(TransitionType.TRANSITION_EXIT_STORE, storeId, geofenceEnabled);
                // Leaving the store ends beacon scanning.
                service.stopBeaconService();

                Utils.setInStore(context, 0);
            } else if (TextUtils.equals(action, "com.altario.beacon.services.ACTION_OUTER_GEOFENCE_TRANSITION_EXIT")) {
                // Location updates restart only when Play services are available; the transition
                // is logged and dispatched either way.
                if (service.isPlayServicesAvailable()) {
                    GeofenceManager.INSTANCE.startLocationUpdates();
                }

                Utils.logDebug(service.logTag, "GEOFENCE TRANSITION EXIT" +
                        "latitude :" + service.lastLocation.getLatitude() +
                        " longitude:" + service.lastLocation.getLongitude());
                // Exit dispatches match no case in dispatchTransition, so they send no
                // notification.
                service.dispatchTransition(TransitionType.TRANSITION_EXIT_OUTER_REGION,
                        storeId, geofenceEnabled);
                service.stopBeaconService();
            } else {
                // / An invalid action detected
                Utils.logDebug(service.logTag, "INVALID ACTION");
            }
        }
    }
