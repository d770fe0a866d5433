/*
 * Lazily created single instance that owns a Google Play services client for fused location.
 * buildClient must run first; until then connect and requestLocationUpdates do nothing and
 * getLastLocation returns null. The callbacks given to buildClient report whether the connection
 * succeeded or failed.
 */
package com.altario.logging;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

class GoogleServicesLocationManager {

  private static GoogleServicesLocationManager instance;

  private GoogleApiClient apiClient;
  private FusedLocationProviderApi locationApi;

  private GoogleServicesLocationManager() {
  }

  public static GoogleServicesLocationManager getInstance() {
    if (instance == null) {
      instance = new GoogleServicesLocationManager();
    }

    return instance;
  }

  /**
   * Each call replaces the client built before, so an older client is no longer reachable through
   * this instance.
   */
  public void buildClient(Context appContext, GoogleApiClient.ConnectionCallbacks callbacks,
      GoogleApiClient.OnConnectionFailedListener fail) {
    apiClient = new GoogleApiClient.Builder(appContext).addConnectionCallbacks(callbacks)
        .addOnConnectionFailedListener(fail)
        .addApi(LocationServices.API).build();

    locationApi = LocationServices.FusedLocationApi;
  }

  /**
   * The request asks for a single update, so it ends after one fix; nothing is requested when
   * buildClient has not run.
   */
  public void requestLocationUpdates(LocationListener listener) {
    Log.d("Location Updates", "Location client updates request…");
    LocationRequest request = LocationRequest.create();

    // balanced power accuracy
    request.setPriority(102);

    // a single update
    request.setNumUpdates(1);

    if (locationApi != null && apiClient != null) {
      locationApi.requestLocationUpdates(apiClient, request, listener);
    }
  }

  public void connect() {
    Log.d("Location Updates", "Location client connect request…");
    if (locationApi != null && apiClient != null) {
      apiClient.connect();
    }
  }

  /**
   * May still return null after buildClient, when the provider has no cached fix.
   */
  public Location getLastLocation() {
    Location location = null;

    if (locationApi != null && apiClient != null) {
      location = locationApi.getLastLocation(apiClient);

      if (location != null) {
        Log.d("Location Updates", "Got a valid location");
      }
    }

    return location;
  }
}
