/*
 * Finishes a removal by id. onResult casts the result to Status, and onStatus broadcasts
 * ACTION_GEOFENCES_DELETED on code 0 or ACTION_GEOFENCES_ERROR otherwise, each with the
 * location-services category and a status text, then hands control back to the remover's
 * finishRemoval.
 */
package com.altario.beacon.services.geofence;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class RemoveByIdCallback implements ResultCallback {
    final GeofenceRemover remover;

    RemoveByIdCallback(GeofenceRemover remover) {
        this.remover = remover;
    }

    public void onResult(Result result) {
        this.onStatus((Status)result);
    }

    public void onStatus(Status status) {
        Intent broadcastIntent = new Intent();
        // 0 is the Play services success status code.
        if (status.getStatusCode() == 0) {
            broadcastIntent.setAction("com.altario.beacon.services.ACTION_GEOFENCES_DELETED")
                    .addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES")
                    .putExtra("com.altario.beacon.services.EXTRA_GEOFENCE_STATUS", "REMOVE GEOFENCE BY ID, SUCCESS");
        } else {
            broadcastIntent.setAction("com.altario.beacon.services.ACTION_GEOFENCES_ERROR")
                    .addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES")
                    .putExtra("com.altario.beacon.services.EXTRA_GEOFENCE_STATUS", "REMOVE GEOFENCE BY ID, FAILED");
        }
        LocalBroadcastManager.getInstance(this.remover.context).sendBroadcast(broadcastIntent);
        // Runs after the broadcast on both outcomes, clearing the remover's inProgress flag and
        // disconnecting its client.
        this.remover.finishRemoval();
    }

}
