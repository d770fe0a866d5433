/*
 * Error path of StoresManager.fetchStores: converts the Volley failure to an ApiResult through
 * ApiClient.fromError and passes it to the callback with a null response, so the status is -1 when
 * no HTTP reply arrived.
 */
package com.altario.beacon.access.managers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.beacon.access.ApiClient;
import com.altario.beacon.access.ResponseCallback;

class StoresErrorListener implements Response.ErrorListener {
    final ResponseCallback callback;
    final StoresManager owner;

    StoresErrorListener(StoresManager storesManager, ResponseCallback responseCallback){
        owner = storesManager;
        this.callback = responseCallback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.callback.onResult(null, ApiClient.fromError(error));
    }
}
