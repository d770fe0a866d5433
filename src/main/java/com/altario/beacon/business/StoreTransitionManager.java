/*
 * Turns a store entry or a beacon match into a notification request and, when a notification comes
 * back, passes it to the listener together with a store id. A store entry carries its own id. A
 * beacon match uses the store last passed to setCurrentStore, so that call should come first.
 */
package com.altario.beacon.business;

import android.content.Context;

import com.altario.beacon.access.ApiResult;
import com.altario.beacon.access.ResponseCallback;
import com.altario.beacon.access.managers.NotificationApiManager;
import com.altario.beacon.callback.NotificationListener;
import com.altario.beacon.model.Beacon;
import com.altario.beacon.model.Notification;

/**
 * Fetches the notification for a store entered or a beacon matched and hands it to the listener with the
 * current store id.
 */
public enum StoreTransitionManager {
    INSTANCE;

    /**
     * Volatile because it is set and read from different callbacks; null until setCurrentStore is
     * called.
     */
    private volatile String currentStore;

    public void setCurrentStore(String storeId) {
        this.currentStore = storeId;
    }

    public void notifyStoreTransition(Context context, NotificationListener listener, String chainId, String appId, String storeId) {
        NotificationApiManager.INSTANCE.fetchUserNotification(new Delivery(listener, storeId), appId, chainId, storeId);
    }

    public void notifyBeaconMatched(Context context, NotificationListener listener, String chainId, Beacon beacon) {
        // currentStore is read now, when the request starts, not when the response arrives.
        NotificationApiManager.INSTANCE.fetchBeaconNotification(new Delivery(listener, currentStore),
                ConfigurationHolder.INSTANCE.getConfiguration().getUserId(), beacon);
    }

    private static class Delivery implements ResponseCallback {
        private final NotificationListener listener;
        private final String storeId;

        Delivery(NotificationListener listener, String storeId) {
            this.listener = listener;
            this.storeId = storeId;
        }

        @Override
        public void onResult(Object response, ApiResult error) {
            // A null response is dropped without notice, and background is always false here.
            if (response != null) {
                listener.broadcastNotification((Notification) response, storeId, false);
            }
        }
    }
}
