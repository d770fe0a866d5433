// Stand-in for Play services' GeofencingEvent: reads the extras that LocationHub puts on a geofence PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms.location.geofence.error_code";
    static final String EXTRA_TRANSITION = "gms.location.geofence.transition";
    static final String EXTRA_REQUEST_IDS = "gms.location.geofence.request_ids";
    static final String EXTRA_LOCATION = "gms.location.geofence.location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                // Only the request id and transition carry over; coordinates and radius are zero,
                // unlike the real event's geofences, which hold their full region.
                triggeringGeofences.add(new CircularGeofence(id, 0, 0, 0, Geofence.NEVER_EXPIRE, transition));
            }
        }
        triggeringLocation = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
