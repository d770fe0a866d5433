/*
 * Success path of BeaconManager.fetchBeacon: parses the response body into a Beacon with Gson and,
 * when parsing yields an object, passes it to the caller's callback with a null error.
 */
package com.altario.beacon.access.managers;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altario.beacon.access.parsers.BeaconResponseDeserializer;
import com.altario.beacon.model.Beacon;

class BeaconSuccessListener implements Response.Listener<String> {
    final com.altario.beacon.access.ResponseCallback callback;
    final BeaconManager owner;

    BeaconSuccessListener(BeaconManager beaconManager, com.altario.beacon.access.ResponseCallback responseCallback){
        owner = beaconManager;
        callback = responseCallback;
    }

    @Override
    public void onResponse(String response){
        GsonBuilder gsonb = new GsonBuilder();
        // The adapter makes Gson take the Beacon from the nested "beacon" member rather than from
        // the top-level object.
        gsonb.registerTypeAdapter(Beacon.class, new BeaconResponseDeserializer());
        Gson gson = gsonb.create();
        Beacon beacon = gson.fromJson(response, Beacon.class);
        if (beacon != null)
            this.callback.onResult(beacon, null);
    }
}
