// Stand-in for Play services' LocationServices: fused location and geofencing over Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = LocationHub.INSTANCE;
    public static final GeofencingApi GeofencingApi = LocationHub.INSTANCE;

    private LocationServices() {
    }
}
