// Stand-in for Play services' tag manager ContainerHolder: the result of a container load.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {
    private final Status status;
    private final Container container;

    ContainerHolder(Status status, Container container) {
        this.status = status;
        this.container = container;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Container getContainer() {
        return container;
    }

    /** No newer container can be fetched, so the present one is marked as just refreshed. */
    public void refresh() {
        if (container != null) {
            container.lastRefreshTime = System.currentTimeMillis();
        }
    }
}
