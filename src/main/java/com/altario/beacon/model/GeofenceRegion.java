/*
 * Immutable description of a circular geofence, which toGeofence turns into a Play services
 * Geofence for registration.
 */
package com.altario.beacon.model;

import com.google.android.gms.location.Geofence;

/**
 * A circular region to register with location services.
 */
public class GeofenceRegion {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionType;

    public GeofenceRegion(String id, double latitude, double longitude, float radius, long expirationDuration, int transitionType) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
    }

    public String getId() {
        return id;
    }

    /**
     * The id becomes the request id, so transition events can be mapped back to this region; the
     * transition type is a bitmask of Geofence transition constants.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }
}
