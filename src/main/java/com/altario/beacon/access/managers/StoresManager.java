/*
 * Requests the stores of a chain within a radius of the user's location with a GET. It sends the
 * configured authorization and a JSON Accept header, and routes the reply to the stores success or
 * error listener, both sharing one callback.
 */
package com.altario.beacon.access.managers;

import android.location.Location;

import com.android.volley.Request;
import com.altario.beacon.access.ApiClient;
import com.altario.beacon.access.HeaderStringRequest;
import com.altario.beacon.access.ResponseCallback;
import com.altario.beacon.business.ConfigurationHolder;

public enum StoresManager {
    INSTANCE;

    public void fetchStores(ResponseCallback responseCallback, String chainId, Location userLocation, String radius) {

        // userLocation must not be null. Coordinates go in through %s, so latitude 45.5, longitude
        // -73.6 and radius 500 end the URL with latitude=45.5&longitude=-73.6&radius=500.
        String URL = String.format("%s%s?%s=%s&%s=%s&%s=%s&%s=%s", "https://api.proximity.example:8243/proximity/1.0/", "stores", "chainId", chainId, "latitude", userLocation.getLatitude(), "longitude", userLocation.getLongitude(), "radius", radius);

        HeaderStringRequest request = new HeaderStringRequest(
                Request.Method.GET, URL, null, ApiClient.buildHeaders(ConfigurationHolder.INSTANCE.getConfiguration().getAuthorization(), "application/json", null),
                new StoresSuccessListener(this, responseCallback), new StoresErrorListener(this, responseCallback));

        ApiClient.INSTANCE.send(request);
    }
}
