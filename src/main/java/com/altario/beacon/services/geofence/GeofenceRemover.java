/*
 * Removes geofences from the Play services location API, either by an id list (ResultMode.LIST) or
 * by the PendingIntent they were added with (ResultMode.INTENT). removeByPendingIntent stores the
 * mode and the intent, then connects; onConnected runs executeRemoval, which issues the matching
 * removeGeofences call and attaches a RemoveByIdCallback or a RemoveByIntentCallback. That
 * callback broadcasts the result and calls finishRemoval, which clears inProgress, disconnects
 * and, in INTENT mode, cancels the intent. Connection failures without a resolution are broadcast
 * with their error code.
 */
package com.altario.beacon.services.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.altario.beacon.ResultMode;

import java.util.List;

public class GeofenceRemover implements ConnectionCallbacks, OnConnectionFailedListener {
    /**
     * Package-private so the result callbacks can send their broadcasts through it.
     */
    Context context;
    private List geofenceIds;
    private PendingIntent pendingIntent;
    private GoogleApiClient apiClient;
    private GeofencingApi geofencingApi;
    private ResultMode removalMode;
    private boolean inProgress;

    public GeofenceRemover(Context context) {
        this.context = context;
        this.geofenceIds = null;
        this.geofencingApi = null;
        this.inProgress = false;
    }

    private void executeRemoval() {
        // The mode chosen before connecting decides which request is sent and which callback class
        // ends the removal; each case reads its own argument field, geofenceIds or pendingIntent.
        switch (this.removalMode) {
            case LIST: {
                PendingResult pendingResult = geofencingApi.removeGeofences(
                        this.apiClient, this.geofenceIds);
                pendingResult.setResultCallback(new RemoveByIdCallback(this));
            }
            break;
            case INTENT: {
                PendingResult pendingResult = geofencingApi.removeGeofences(
                        this.apiClient, this.pendingIntent);
                pendingResult.setResultCallback(new RemoveByIntentCallback(this));
            }
            break;
        }
    }

    private void connect() {
        this.getApiClient().connect();
    }

    private GoogleApiClient getApiClient() {
        if (this.geofencingApi == null) {
            this.geofencingApi = LocationServices.GeofencingApi;
        }
        if (this.apiClient == null) {
            this.apiClient = (new Builder(this.context))
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return this.apiClient;
    }

    /**
     * Called by both callbacks once a result arrives; only in INTENT mode is the intent cancelled,
     * after disconnecting, so it can no longer be sent.
     */
    final void finishRemoval() {
        this.inProgress = false;
        this.getApiClient().disconnect();
        if (this.removalMode == ResultMode.INTENT) {
            this.pendingIntent.cancel();
        }

    }

    /**
     * Remove the geofences associated with a PendingIntent.
     * @param pendingIntent A pending intent for tracking transitions
     */
    public void removeByPendingIntent(PendingIntent pendingIntent) {
        // A call made while inProgress is set is rejected with UnsupportedOperationException
        // rather than queued.
        if (this.inProgress) {
            throw new UnsupportedOperationException();
        } else {
            this.removalMode = ResultMode.INTENT;
            this.pendingIntent = pendingIntent;
            this.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Restores geofencingApi if a suspension cleared it, since executeRemoval dereferences it
        // directly.
        this.getApiClient();
        this.executeRemoval();
    }

    @Override
    public void onConnectionSuspended(int i) {
        this.inProgress = false;
        this.geofencingApi = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        this.inProgress = false;
        // When the result carries a resolution, only the flag is cleared and no broadcast is sent.
        if (!connectionResult.hasResolution()) {
            Intent errorBroadcastIntent = new Intent("com.altario.beacon.services.ACTION_CONNECTION_ERROR");
            errorBroadcastIntent.addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES")
                    .putExtra("com.altario.beacon.services.EXTRA_CONNECTION_ERROR_CODE", connectionResult.getErrorCode());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(errorBroadcastIntent);
        }
    }
}
