// Stand-in for Play services' TagManager: no tag server is reachable, so a load gives the app's default container.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;

public class TagManager {
    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();

    private TagManager(Context context) {
        this.context = context;
    }

    public static TagManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a fresh instance and data layer in this stub; Play
        // services keeps one instance for the process.
        if (instance == null || instance.context != app) {
            instance = new TagManager(app);
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        Container container = null;
        Status status;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            container = new Container(containerId);
            status = new Status(0);
        } catch (IOException | Resources.NotFoundException e) {
            status = new Status(8);
        }
        return new PendingResult<>(new ContainerHolder(status, container));
    }
}
