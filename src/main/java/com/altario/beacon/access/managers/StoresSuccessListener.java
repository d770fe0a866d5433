/*
 * Success path of StoresManager.fetchStores: maps the whole response body to a GeofenceResponse
 * with Gson and hands it to the callback with a null error.
 */
package com.altario.beacon.access.managers;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.altario.beacon.access.ApiResult;
import com.altario.beacon.access.ResponseCallback;
import com.altario.beacon.model.GeofenceResponse;

class StoresSuccessListener implements Response.Listener<String> {
    final ResponseCallback callback;
    final StoresManager owner;

    StoresSuccessListener(StoresManager storesManager, ResponseCallback responseCallback){
        owner = storesManager;
        this.callback = responseCallback;
    }

    @Override
    public void onResponse(String response){
        Gson gson = new Gson();
        GeofenceResponse geofenceResponse = gson.fromJson(response, GeofenceResponse.class);

        // Gson returns null for an empty body, which is reported as ApiResult(204, "No content")
        // rather than as a result.
        if (geofenceResponse != null)
            this.callback.onResult(geofenceResponse, null);
        else
            this.callback.onResult(null, new ApiResult(204, "No content"));
    }
}
