/*
 * Receives a fetched notification; StoreTransitionManager passes the store id as transition.
 */
package com.altario.beacon.callback;

import com.altario.beacon.model.Notification;

public interface NotificationListener {
    void broadcastNotification(Notification notification, String transition, boolean background);
}
