// Stand-in for Play services' tag manager Container.
package com.google.android.gms.tagmanager;

public class Container {
    private final String containerId;
    long lastRefreshTime = System.currentTimeMillis();

    Container(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }
}
