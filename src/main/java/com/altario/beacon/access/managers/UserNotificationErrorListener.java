/*
 * Error path of a NotificationApiManager user notification request: converts the Volley failure to
 * an ApiResult through ApiClient.fromError and hands it to the callback with a null response, so
 * the status is -1 when no HTTP reply arrived.
 */
package com.altario.beacon.access.managers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.beacon.access.ApiClient;

class UserNotificationErrorListener implements Response.ErrorListener {
    final com.altario.beacon.access.ResponseCallback callback;
    final NotificationApiManager owner;

    UserNotificationErrorListener(NotificationApiManager notificationManager, com.altario.beacon.access.ResponseCallback responseCallback) {
        this.owner = notificationManager;
        this.callback = responseCallback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.callback.onResult(null, ApiClient.fromError(error));
    }
}
