package com.altario.CircularData.p2g.data.enums;

/** What raised a notification. */
public enum TypeNotificationEnum {
    BEACON, GEOFENCE, DEEP_LINK
}
