// Stand-in part of Play services' location: fused updates and geofences handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationHub implements FusedLocationProviderApi, GeofencingApi {
    static final LocationHub INSTANCE = new LocationHub();

    private Context appContext;
    private LocationManager manager;
    private final Map<LocationListener, Updates> updates = new HashMap<>();
    private final List<Fence> fences = new ArrayList<>();
    private boolean watching;
    private final android.location.LocationListener fenceWatcher = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkFences(location);
        }
    };

    private LocationHub() {
    }

    /** Registrations belong to one application: a new one (as in each test) starts with none. */
    private LocationManager manager(GoogleApiClient client) {
        // No call in this stub checks that the client is connected, unlike Play services, which
        // throws IllegalStateException for a client that is not connected.
        Context app = client.getContext().getApplicationContext();
        if (app != appContext) {
            updates.clear();
            fences.clear();
            watching = false;
            appContext = app;
            manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        }
        return manager;
    }

    /** Fixes are not throttled by the request's interval: each one a provider reports is handed on. */
    private static void listen(LocationManager lm, android.location.LocationListener listener) {
        for (String provider : lm.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Every call here reports status 0 at once, unlike Play services, whose calls can fail, for
     * example when location is turned off or too many geofences are registered.
     */
    private static PendingResult<Status> success() {
        return new PendingResult<>(new Status(0));
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location newest = null;
        for (String provider : lm.getAllProviders()) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        Updates u = new Updates(client, listener, request.numUpdates);
        updates.put(listener, u);
        // The request's priority is not used: every provider but the passive one is asked, whereas
        // the fused provider chooses its sources by priority.
        listen(manager, u);
        return success();
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        manager(client);
        Updates u = updates.remove(listener);
        if (u != null) {
            manager.removeUpdates(u);
        }
        return success();
    }

    /** A fix goes to the listener while its client stays connected, up to the request's number of updates. */
    private final class Updates implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;
        int left;

        Updates(GoogleApiClient client, LocationListener listener, int numUpdates) {
            this.client = client;
            this.listener = listener;
            this.left = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (updates.get(listener) != this || !client.isConnected()) {
                if (updates.get(listener) == this) {
                    updates.remove(listener);
                }
                manager.removeUpdates(this);
                return;
            }
            if (--left <= 0) {
                updates.remove(listener);
                manager.removeUpdates(this);
            }
            listener.onLocationChanged(location);
        }
    }

    private static final class Fence {
        final CircularGeofence geofence;
        final PendingIntent intent;
        final long expiresAt;
        Boolean inside;

        Fence(CircularGeofence geofence, PendingIntent intent, long expiresAt) {
            this.geofence = geofence;
            this.intent = intent;
            this.expiresAt = expiresAt;
        }
    }

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        LocationManager lm = manager(client);
        for (Geofence g : geofences) {
            CircularGeofence geofence = (CircularGeofence) g;
            remove(geofence.requestId, null);
            long expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
            fences.add(new Fence(geofence, pendingIntent, expiresAt));
        }
        if (!fences.isEmpty() && !watching) {
            listen(lm, fenceWatcher);
            watching = true;
        }
        // Initial trigger: a new geofence that holds the current location reports an entry.
        final Location last = getLastLocation(client);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    checkFences(last);
                }
            });
        }
        return success();
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        manager(client);
        for (String id : geofenceRequestIds) {
            remove(id, null);
        }
        stopIfEmpty();
        return success();
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        manager(client);
        remove(null, pendingIntent);
        stopIfEmpty();
        return success();
    }

    private void remove(String requestId, PendingIntent intent) {
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence f = it.next();
            if ((requestId != null && requestId.equals(f.geofence.requestId)) || (intent != null && intent.equals(f.intent))) {
                it.remove();
            }
        }
    }

    private void stopIfEmpty() {
        if (fences.isEmpty() && watching) {
            manager.removeUpdates(fenceWatcher);
            watching = false;
        }
    }

    private void checkFences(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence f = it.next();
            if (now >= f.expiresAt) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    f.geofence.latitude, f.geofence.longitude, distance);
            boolean inside = distance[0] <= f.geofence.radius;
            boolean wasInside = Boolean.TRUE.equals(f.inside);
            f.inside = inside;
            // Only entry and exit are reported; the dwell transition that Play services raises
            // after a geofence's loitering delay never fires here.
            if (inside && !wasInside) {
                collect(entered, f, Geofence.GEOFENCE_TRANSITION_ENTER);
            } else if (!inside && wasInside) {
                collect(exited, f, Geofence.GEOFENCE_TRANSITION_EXIT);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
        stopIfEmpty();
    }

    private static void collect(Map<PendingIntent, ArrayList<String>> byIntent, Fence f, int transition) {
        if ((f.geofence.transitionTypes & transition) == 0) {
            return;
        }
        ArrayList<String> ids = byIntent.get(f.intent);
        if (ids == null) {
            ids = new ArrayList<>();
            byIntent.put(f.intent, ids);
        }
        ids.add(f.geofence.requestId);
    }

    private void send(Map<PendingIntent, ArrayList<String>> byIntent, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> e : byIntent.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, e.getValue())
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                e.getKey().send(appContext, 0, fillIn);
            } catch (PendingIntent.CanceledException ex) {
                remove(null, e.getKey());
            }
        }
    }
}
