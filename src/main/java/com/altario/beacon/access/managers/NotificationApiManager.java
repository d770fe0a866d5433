/*
 * Builds GET requests for proximity notifications and sends them through the ApiClient queue: one
 * kind for a matched beacon, the other for a user in a chain's store. Both requests take the
 * active Configuration's key as their authorization header, so ConfigurationHolder must be set
 * before either call. The result reaches the given ResponseCallback through the pair of listeners
 * built for each request.
 */
package com.altario.beacon.access.managers;

import java.util.Locale;

import com.android.volley.Request;
import com.altario.beacon.access.ApiClient;
import com.altario.beacon.access.HeaderStringRequest;
import com.altario.beacon.access.ResponseCallback;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.model.Beacon;

public enum NotificationApiManager {
    /**
     * One shared instance; it keeps no state of its own.
     */
    INSTANCE;

    /**
     * beacon needs a non-null uuid, which is upper-cased, and integral major and minor for %d.
     */
    public void fetchBeaconNotification(ResponseCallback responseCallback, String userId, Beacon beacon) {

        // Example: major 1, minor 2, uuid "ab-cd", userId "u" give
        // "...notification?major=1&minor=2&uuid=AB-CD&userId=u".
        String URL = String.format(Locale.US, "%s%s?%s=%d&%s=%d&%s=%s&%s=%s", "https://api.proximity.example:8243/proximity/1.0/", "notification", "major", beacon.getMajor(), "minor", beacon.getMinor(), "uuid", beacon.getUuid().toUpperCase(), "userId", userId);

        // The error listener wraps the same callback, so one ResponseCallback sees both outcomes.
        // The authorization header is read at call time, so a later Configuration change applies
        // to the next request.
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, URL, null, ApiClient.buildHeaders(ConfigurationHolder.INSTANCE.getConfiguration().getAuthorization(), "application/json", null), new BeaconNotificationListener(this, responseCallback), new BeaconNotificationErrorListener(this, responseCallback));

        ApiClient.INSTANCE.send(request);
    }

    public void fetchUserNotification(ResponseCallback responseCallback, String userId, String chainId, String integrationId) {

        // Same notification endpoint, keyed by user, chain and store; integrationId is sent as the
        // storeId parameter.
        String URL = String.format("%s%s?%s=%s&%s=%s&%s=%s", "https://api.proximity.example:8243/proximity/1.0/", "notification", "userId", userId, "chainId", chainId, "storeId", integrationId);

        // Built like the beacon request, with the same headers, but with the pair of
        // user-notification listeners.
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, URL, null, ApiClient.buildHeaders(ConfigurationHolder.INSTANCE.getConfiguration().getAuthorization(), "application/json", null), new UserNotificationListener(this, responseCallback), new UserNotificationErrorListener(this, responseCallback));

        ApiClient.INSTANCE.send(request);
    }
}
