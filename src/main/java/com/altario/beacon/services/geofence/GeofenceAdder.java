/*
 * Registers a list of geofences with the Play services location API and reports the outcome
 * through local broadcasts. setGeofences stores the list and, when no request is running, sets
 * inProgress and connects a GoogleApiClient that is built on first use. onConnected then calls
 * registerGeofences, which submits addGeofences with a PendingIntent aimed at
 * ReceiveTransitionsIntentService and with this object as the result callback. onResult broadcasts
 * success or error, and finishRequest then clears inProgress and disconnects. A failed connection
 * broadcasts its error code instead, and a suspension clears inProgress and geofencingApi.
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
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.altario.beacon.services.ReceiveTransitionsIntentService;

import java.util.List;

public class GeofenceAdder implements ConnectionCallbacks, OnConnectionFailedListener, ResultCallback {
    private final Context context;
    private PendingIntent pendingIntent;
    /**
     * Replaced on each setGeofences call; registerGeofences reads it when it submits, so the
     * newest list is the one sent.
     */
    private List geofences;
    private GoogleApiClient apiClient;
    private GeofencingApi geofencingApi;
    /**
     * True from the connect in setGeofences until a result, a failed connection or a suspension;
     * while it is set, setGeofences registers directly instead of connecting again.
     */
    private boolean inProgress;

    public GeofenceAdder(Context context) {
        this.context = context;
        this.pendingIntent = null;
        this.geofencingApi = null;
        this.inProgress = false;
    }

    private void connect() {
        this.getApiClient().connect();
    }

    private GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = (new Builder(this.context))
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Restores the API handle that onConnectionSuspended clears, so the next connect lets
        // registerGeofences run again.
        if (this.geofencingApi == null) {
            this.geofencingApi = LocationServices.GeofencingApi;
        }

        return apiClient;
    }

    private PendingIntent createPendingIntent() {
        PendingIntent result;
        // Reuses the intent saved by registerGeofences; before that, each call builds a fresh one
        // and does not store it.
        if (this.pendingIntent != null) {
            result = this.pendingIntent;
        } else {
            Intent intent = new Intent(context, ReceiveTransitionsIntentService.class);
            // With request code 0 and the same target intent, the system returns the matching
            // existing PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
            result = PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return result;
    }

    private void registerGeofences() {
        // All three checks must hold: after a suspension geofencingApi is null, and a client still
        // connecting reports not connected, so the call does nothing and onConnected runs it
        // later.
        if (this.geofencingApi != null &&
                this.apiClient != null &&
                apiClient.isConnected()) {
            this.pendingIntent = createPendingIntent();
            // With an empty list nothing is submitted, so no onResult arrives and finishRequest is
            // not reached.
            if (!this.geofences.isEmpty()) {
                PendingResult pendingResult = this.geofencingApi.addGeofences(
                        apiClient, this.geofences, this.pendingIntent);
                pendingResult.setResultCallback(this);
            }
        }
    }

    private void finishRequest() {
        this.inProgress = false;
        this.getApiClient().disconnect();
    }

    public PendingIntent getPendingIntent() {
        return createPendingIntent();
    }


    public void onConnected(Bundle bundle) {
        registerGeofences();
    }

    /**
     * Only the flag and the API handle are reset here; the next setGeofences then connects again.
     */
    public void onConnectionSuspended(int i) {
        this.inProgress = false;
        this.geofencingApi = null;
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        this.inProgress = false;
        Intent errorBroadcastIntent = new Intent("com.altario.beacon.services.ACTION_CONNECTION_ERROR");
        errorBroadcastIntent.addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES")
                .putExtra("com.altario.beacon.services.EXTRA_CONNECTION_ERROR_CODE", connectionResult.getErrorCode());
        // The error code travels as an int extra; inProgress is cleared, but the client is neither
        // retried nor disconnected.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(errorBroadcastIntent);
    }

    @Override
    public void onResult(Result result) {
        onStatus((Status) result);
    }

    public void onStatus(Status status) {
        Intent intent = new Intent();
        // Status code 0 is the Play services success code; any other code takes the error branch.
        if (status.getStatusCode() == 0) {
            intent.setAction("com.altario.beacon.services.ACTION_GEOFENCES_ADDED");
            intent.addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES");
            intent.putExtra("com.altario.beacon.services.EXTRA_GEOFENCE_STATUS", "ADD GEOFENCES RESULT SUCCESS");
        } else {
            intent.setAction("com.altario.beacon.services.ACTION_GEOFENCES_ERROR");
            intent.addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES");
            intent.putExtra("com.altario.beacon.services.EXTRA_GEOFENCE_STATUS", "ADD GEOFENCE RESULT FAILURE");
        }
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        // Runs after the broadcast in both branches, so each completed request ends by
        // disconnecting.
        finishRequest();
    }


    /**
     * Connects only when no request is running. The list stored here is registered in
     * onConnected, or at once when a running request's client is already connected.
     */
    public void setGeofences(List geofences) {
        this.geofences = geofences;
        if (!inProgress) {
            this.inProgress = true;
            this.connect();
        } else {
            registerGeofences();
        }
    }


}
