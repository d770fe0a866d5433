/*
 * Converts geofence events delivered by Location Services into local broadcasts for the geofence
 * receiver. An error event becomes a transition-error broadcast; otherwise each triggering
 * geofence is examined, an exit from the outer geofence is broadcast as-is, and a store geofence's
 * request id is split back into store data extras on an enter or exit broadcast. Intents are
 * handled one at a time on the IntentService worker thread.
 */
package com.altario.beacon.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.altario.beacon.Utils;

import java.util.List;

@SuppressLint("Registered")
public class ReceiveTransitionsIntentService extends IntentService {

    public ReceiveTransitionsIntentService() {
        // The name labels the worker thread.
        super("ReceiveTransitionsIntentService");
    }


    /**
     * Handles incoming intents.
     *
     * @param intent The Intent sent by Location Services. This Intent is provided to Location Services (inside a PendingIntent) when you call addGeofences()
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Only the error code is logged; the error broadcast carries no extras.
        if (geofencingEvent.hasError()) {
            Utils.logError("ReceiveTransitionsIntentService", "Location Services error: " + geofencingEvent.getErrorCode());
            Intent errIntent = new Intent("com.altario.beacon.services.ACTION_GEOFENCE_TRANSITION_ERROR");
            LocalBroadcastManager.getInstance(this).sendBroadcast(errIntent);

        } else {


            // One transition type applies to every geofence triggered by this event.
            int transition = geofencingEvent.getGeofenceTransition();

            List<Geofence> transitions = geofencingEvent.getTriggeringGeofences();

            for (Geofence geofence : transitions) {
                Utils.logDebug("ReceiveTransitionsIntentService", "onHandle:" + geofence.getRequestId() + " transition " + transition);
                broadcastTransition(geofence, transition);
            }
        }
    }
    
    private void broadcastTransition(Geofence geofence, int transition){
        Intent broadcastIntent;
        // Only exits from the outer geofence are broadcast; other outer transitions are dropped.
        if (geofence.getRequestId().equals("outer")) {

            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                broadcastIntent = new Intent("com.altario.beacon.services.ACTION_OUTER_GEOFENCE_TRANSITION_EXIT");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        } else {
            String[] fenceData = geofence.getRequestId().split("/");
            // Ids that don't split into exactly four parts are dropped without a broadcast.
            // Example: "42/7/true/false" yields store 42, chain 7 and two flag strings.
            if (fenceData.length == 4) {

                // Any transition other than enter is broadcast as a store exit.
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
                    broadcastIntent = new Intent("com.altario.beacon.services.ACTION_STORE_GEOFENCE_TRANSITION_ENTER");
                else
                    broadcastIntent = new Intent("com.altario.beacon.services.ACTION_STORE_GEOFENCE_TRANSITION_EXIT");


                //add the store data to the Intent
                broadcastIntent.putExtra("storeId", fenceData[0]);
                broadcastIntent.putExtra("chainId", fenceData[1]);
                // The flags stay strings; the receiver parses them into booleans.
                broadcastIntent.putExtra("geoEnabled", fenceData[2]);
                broadcastIntent.putExtra("beaconEnabled", fenceData[3]);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        }
    }


}
