/*
 * Success path of a NotificationApiManager user notification request. It parses the body with
 * org.json, extracts the "notification" object and maps it to a Notification with Gson. The
 * Notification then goes to the callback with a null error. JSON failures are turned into an error
 * result for the same callback.
 */
package com.altario.beacon.access.managers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altario.beacon.access.ApiClient;
import com.altario.beacon.model.Notification;

import org.json.JSONException;
import org.json.JSONObject;

class UserNotificationListener implements Response.Listener<String> {
    final com.altario.beacon.access.ResponseCallback callback;
    final NotificationApiManager owner;

    UserNotificationListener(NotificationApiManager notificationManager, com.altario.beacon.access.ResponseCallback responseCallback){
        owner = notificationManager;
        this.callback = responseCallback;
    }

    @Override
    public void onResponse(String response){
        Gson gson = new Gson();
        try {
            // Only a non-empty body is parsed; text that is not valid JSON makes the JSONObject
            // constructor throw JSONException, caught below.
            if (!response.isEmpty()) {
                JSONObject jsonObject = new JSONObject(response);
                // A missing or non-object member throws JSONException; it is logged and reported
                // to the callback as an error.
                String jsonNotification = jsonObject.getJSONObject("notification").toString();
                Notification notification = gson.fromJson(jsonNotification, Notification.class);
                if (notification != null)
                    this.callback.onResult(notification, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The wrapped VolleyError has no network response, so fromError yields status -1.
            this.callback.onResult(null, ApiClient.fromError(new VolleyError(e)));
        }
    }
}
