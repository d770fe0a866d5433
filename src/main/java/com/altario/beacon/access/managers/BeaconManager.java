/*
 * Requests the beacon for one chain and store with a GET. It sends the configured authorization
 * and a JSON Accept header, and routes the reply to the beacon success or error listener, both
 * holding the same callback. ApiClient must already be initialised.
 */
package com.altario.beacon.access.managers;

import com.android.volley.Request;
import com.altario.beacon.access.ApiClient;
import com.altario.beacon.access.HeaderStringRequest;
import com.altario.beacon.access.ResponseCallback;
import com.altario.beacon.business.ConfigurationHolder;

public enum BeaconManager {
    INSTANCE;

    public void fetchBeacon(ResponseCallback responseCallback, String chainId, String storeId) {

        // For example, chainId 12 and storeId 7 append beacon?chainId=12&storeId=7 to the base
        // path.
        String URL = String.format("%s%s?%s=%s&%s=%s", "https://api.proximity.example:8243/proximity/1.0/", "beacon", "chainId", chainId, "storeId", storeId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, URL, null, ApiClient.buildHeaders(ConfigurationHolder.INSTANCE.getConfiguration().getAuthorization(), "application/json", null), new BeaconSuccessListener(this, responseCallback), new BeaconErrorListener(this, responseCallback));

        ApiClient.INSTANCE.send(request);
    }
}
