package com.altario.beacon.model;

import java.util.List;

/** BCN-1 answer: the stores around a location, nearest first. */
public class GeofenceResponse {
    private List<StoreGeofence> storeGeofences;

    public List<StoreGeofence> getStoreGeofences() {
        return storeGeofences;
    }
}
