/*
 * Callback for a geofence fetch; fromCache marks a reused earlier list.
 */
package com.altario.beacon.callback;

import com.altario.beacon.model.GeofenceResponse;

public interface GeofenceDataListener {
    void onGeofenceListReceived(GeofenceResponse geofencesResponse, boolean fromCache);
}
