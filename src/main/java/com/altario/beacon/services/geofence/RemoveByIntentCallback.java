/*
 * Finishes a removal by PendingIntent the same way as RemoveByIdCallback: it broadcasts a deleted
 * or error action with a status text, then calls finishRemoval, which in this mode also cancels
 * the intent.
 */
package com.altario.beacon.services.geofence;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class RemoveByIntentCallback implements ResultCallback{
    final GeofenceRemover remover;

    RemoveByIntentCallback(GeofenceRemover remover) {
        this.remover = remover;
    }

    public void onResult(Result result) {
        this.onStatus((Status)result);
    }

    public void onStatus(Status status) {
        Intent broadcastIntent = new Intent();
        if (status.getStatusCode() == 0) {
            // Neither branch adds a category; an intent without categories still passes an
            // IntentFilter's category test, so receivers registered with the location-services
            // category still match.
            broadcastIntent.setAction("com.altario.beacon.services.ACTION_GEOFENCES_DELETED");
            broadcastIntent.putExtra("com.altario.beacon.services.EXTRA_GEOFENCE_STATUS", "REMOVE GEOFENCE BY PENDING INTENT, SUCCESS");
        } else {
            broadcastIntent.setAction("com.altario.beacon.services.ACTION_GEOFENCES_ERROR");
            broadcastIntent.putExtra("com.altario.beacon.services.EXTRA_GEOFENCE_STATUS", "REMOVE GEOFENCE BY PENDING INTENT, FAILED");
        }

        LocalBroadcastManager.getInstance(this.remover.context).sendBroadcast(broadcastIntent);
        this.remover.finishRemoval();
    }
}
