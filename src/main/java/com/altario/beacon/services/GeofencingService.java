/*
 * Keeps geofences around the device's position and reacts to entering or leaving stores. onCreate
 * hands this service to the geofence manager as its callbacks and builds the adder, remover,
 * receiver and intent filter; onStartCommand starts location updates and registers the receiver.
 * When the client connects, setupGeofences removes the old geofences and either asks the registrar
 * for stores near the last location or requests a location. onGeofenceListReceived turns the reply
 * into store geofences plus an outer geofence and hands them to the adder. Transitions reach the
 * receiver, and a store beacon received from the web service is saved before the beacon service is
 * started.
 */
package com.altario.beacon.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.altario.beacon.R;
import com.altario.beacon.Utils;
import com.altario.beacon.business.BeaconDataManager;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.business.GeofenceManager;
import com.altario.beacon.business.GeofenceRegistrar;
import com.altario.beacon.business.StoreTransitionManager;
import com.altario.beacon.callback.GeofenceDataListener;
import com.altario.beacon.callback.NotificationListener;
import com.altario.beacon.callback.WsBeaconListener;
import com.altario.beacon.model.Beacon;
import com.altario.beacon.model.Configuration;
import com.altario.beacon.model.GeofenceRegion;
import com.altario.beacon.model.GeofenceResponse;
import com.altario.beacon.model.Notification;
import com.altario.beacon.model.StoreGeofence;
import com.altario.beacon.services.geofence.GeofenceAdder;
import com.altario.beacon.services.geofence.GeofenceRemover;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class GeofencingService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, WsBeaconListener,
        NotificationListener, GeofenceDataListener {


    /**
     * The fully qualified class name, shared with the receiver as its log tag.
     */
    static final String logTag = GeofencingService.class.getName();

    /**
     * Replaced in setupGeofences while the receiver is active.
     */
    private GeofenceRemover geofenceClient;//for old geofences delete
    private GeofenceAdder geofenceRequest;
    /**
     * Lists every action the receiver handles, under a single category; it is built once in
     * onCreate and used on each registration.
     */
    private IntentFilter receiverFilter;
    private GeofenceReceiver geofenceReceiver;

    /**
     * Geofences for the next add request; cleared at the start of every setupGeofences.
     */
    private List geofenceIds;
    /**
     * Set only in setupGeofences; onGeofenceListReceived uses it as the centre of the outer
     * geofence and the receiver logs it on outer exit.
     */
    Location lastLocation;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleRestart(Intent rootIntent, Intent restartServiceIntent) {
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.setExact(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }



    void dispatchTransition(TransitionType transition, String storeId, boolean isGeoEnabled) {
        // Both the global configuration and the store's own flag must enable geofencing; only
        // store entry sends a transition notification, with this service as listener.
        if (ConfigurationHolder.INSTANCE.getConfiguration().isGeofenceEnabled() && isGeoEnabled) {
            switch (transition) {
                case TRANSITION_ENTER_STORE:
                    StoreTransitionManager.INSTANCE.notifyStoreTransition(this, this, ConfigurationHolder.INSTANCE.getConfiguration().getChainId(), ConfigurationHolder.INSTANCE.getConfiguration().getAppId(), storeId);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Stopping a beacon service that is not running has no effect.
     */
    final void stopBeaconService() {
        Intent beaconIntent = new Intent(this, BeaconService.class);
        stopService(beaconIntent);
    }


    //Rebuilds the geofences around the last known location
    private void setupGeofences() {

        // Old geofences are removed before the list is rebuilt, and the adder's pending intent is
        // read during removal before the adder is replaced.
        lastLocation = GeofenceManager.INSTANCE.getLastLocation();
        //remove Old Geofences
        geofenceIds.clear();
        registerGeofences();
        // Fresh adder and remover objects are created only while the receiver is registered.
        if (geofenceReceiver.isActive()) {
            geofenceClient = new GeofenceRemover(this);
            geofenceRequest = new GeofenceAdder(this);
        }
        //add new ones
        if (lastLocation != null) {
            GeofenceManager.INSTANCE.refreshLocation();
            Configuration config = ConfigurationHolder.INSTANCE.getConfiguration();
            // Stores are requested only when beacons or geofencing are enabled, with this service
            // passed as listener; with both disabled nothing is registered.
            if (config.isBeaconEnabled() || config.isGeofenceEnabled()) {
                GeofenceRegistrar.INSTANCE.register(this, this, lastLocation);
            }

        } else
            GeofenceManager.INSTANCE.requestLocation(this);
    }


    @Override
    public void onLocationChanged(Location location) {
        // A new location only refreshes the manager's state; geofences are rebuilt only in
        // onConnected.
        if (location != null)
            GeofenceManager.INSTANCE.refreshLocation();
        Utils.logDebug(logTag, "GEOFENCE LOCATION CHANGED");
    }


    /**
     * Callback called when connected to GCore.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Utils.logDebug(logTag, "GEOFENCE SERVICE CONNECTED. SETUP GEO REGIONS");
        // Connection is the point at which geofences are rebuilt around the latest location.
        setupGeofences();

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Utils.logDebug(logTag, "GEOFENCE CONNECTION FAILED");

    }


    @Override
    public void broadcastNotification(Notification notification, String transition, boolean background) {


        // Broadcasts only in the foreground case; unlike the beacon service, content is not
        // checked first.
        if (!background) {
            Intent brodcast = Utils.createProximityIntent(notification, transition, "Geofence", ConfigurationHolder.INSTANCE.getConfiguration().getApiBaseUrl());
            sendBroadcast(brodcast);
        }
    }

    /**
     * Called when there is response from WS with the beacon information for the store
     */
    @Override
    public void onBeaconReceived(Beacon response, boolean fromCache) {

        if (response != null) {
            Utils.logDebug(logTag, "RECEIVED BEACON UUID AND PROXIMITY FROM WS. START THE BEACON SERVICE" + response.getUuid());
        }
        // The beacon is saved even when null, and the beacon service is still started, which then
        // finds no store beacon to match.
        BeaconDataManager.INSTANCE.saveBeacon(response);

        // Starting an already running beacon service delivers another onStartCommand, which
        // reloads the stored beacon.
        if (getPackageManager() != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Intent beaconIntent = new Intent(this, BeaconService.class);
            this.startService(beaconIntent);
        } else {
            Utils.logDebug(logTag, this.getResources().getString(R.string.ble_not_supported));
        }

    }

    @Override
    public void onConnectionSuspended(int arg0) {
        Utils.logDebug(logTag, "GEOFENCE SERVICE DISCONNECTED");

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    @Override
    public void onCreate() {
        Utils.logDebug(logTag, "onCreate");
        //Initialize the locationclient
        GeofenceManager.INSTANCE.initialize(this, this, this);
        Utils.syncConfiguration(this, true);

        // Raw list holding built geofences until they are handed to the adder.
        geofenceIds = new ArrayList();
        geofenceRequest = new GeofenceAdder(this);
        geofenceClient = new GeofenceRemover(this);
        geofenceReceiver = new GeofenceReceiver(this);

        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.altario.beacon.services.ACTION_GEOFENCES_ADDED");
        receiverFilter.addAction("com.altario.beacon.services.ACTION_GEOFENCES_DELETED");
        receiverFilter.addAction("com.altario.beacon.services.ACTION_GEOFENCES_ERROR");
        receiverFilter.addAction("com.altario.beacon.services.ACTION_STORE_GEOFENCE_TRANSITION_ENTER");
        receiverFilter.addAction("com.altario.beacon.services.ACTION_STORE_GEOFENCE_TRANSITION_EXIT");
        receiverFilter.addAction("com.altario.beacon.services.ACTION_OUTER_GEOFENCE_TRANSITION_EXIT");
        // Posted intents without categories still match this filter; intents carrying a different
        // category do not.
        receiverFilter.addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES");

    }


    @Override
    public void onDestroy() {
        GeofenceManager.INSTANCE.unregister(this);
        // Unregisters only if registered, keeping the active flag in step.
        if (geofenceReceiver.isActive()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(geofenceReceiver);
            geofenceReceiver.setActive(false);
        }
        super.onDestroy();
    }

    // Starts location updates and registers the geofence receiver once
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Utils.logDebug(logTag, "onstartCommand");
        // If Play services are missing, the service stops itself and asks not to be restarted.
        int ret = START_STICKY;

        if (isPlayServicesAvailable()) {
            GeofenceManager.INSTANCE.startLocationUpdates();

            // Repeated start commands register the receiver only once.
            if (!geofenceReceiver.isActive()) {
                LocalBroadcastManager.getInstance(this).registerReceiver(geofenceReceiver,
                        receiverFilter);
                geofenceReceiver.setActive(true);
            }
        } else {
            this.stopSelf();
            ret = START_NOT_STICKY;
        }
        return ret;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), GeofencingService.class);
        restartServiceIntent.setPackage(getPackageName());
        // setExact exists only from API 19, so older versions get no restart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scheduleRestart(rootIntent, restartServiceIntent);
        }
    }

    @Override
    public void onGeofenceListReceived(GeofenceResponse geofencesResponse, boolean fromCache) {
        // Only a fresh, non-empty reply creates store geofences; cached or empty replies fall back
        // to the outer geofence alone, and only when a location is known.
        if (!fromCache && geofencesResponse != null && !geofencesResponse.getStoreGeofences().isEmpty()) {
            float maxDistanceFromCenter = 0;
            int maxStores = ConfigurationHolder.INSTANCE.getConfiguration().getMaxStores();
            // The count is the smaller of the stores returned and the configured maximum; example:
            // 12 stores with a maximum of 5 uses the first 5.
            int counter = (geofencesResponse.getStoreGeofences().size() > maxStores ? maxStores : geofencesResponse.getStoreGeofences().size());
            //Create Regions Regions for each geofence requested
            for (int i = 0; i < counter; i++) {
                StoreGeofence geofenceData = geofencesResponse.getStoreGeofences().get(i);
                // The request id packs storeId/chainId/geoEnabled/beaconEnabled, which the
                // transition service splits on "/" and requires to have exactly four parts; a "/"
                // inside any value breaks that.
                GeofenceRegion storeGeofenceRegion = new GeofenceRegion(String.format("%s/%s/%s/%s",
                        geofenceData.getInfo().getStoreId(), geofenceData.getInfo().getChainId(),
                        geofenceData.getInfo().getGeoEnabled(), geofenceData.getInfo().getBeaconEnabled()),
                        geofenceData.getInfo().getLatitude(), geofenceData.getInfo().getLongitude(),
                        geofenceData.getInfo().getRadius(), -1L,
                        Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                geofenceIds.add(storeGeofenceRegion.toGeofence());

                //Calculate Outer Geofence based on the location of the stores to maximize the regions
                float[] arr = new float[1];
                // Straight-line distance in metres from the last location to the store goes into
                // arr[0]; the largest is kept.
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                        geofenceData.getInfo().getLatitude(), geofenceData.getInfo().getLongitude(), arr);
                if (maxDistanceFromCenter < arr[0]) {
                    maxDistanceFromCenter = arr[0];
                }

            }

            // The outer geofence is centred on the last location and reports exits only; example:
            // stores at 800 m and 1200 m give a radius of 1250 m.
            GeofenceRegion outerGeofenceRegion = new GeofenceRegion("outer",
                    lastLocation.getLatitude(), lastLocation.getLongitude(), maxDistanceFromCenter + 50, -1L, Geofence.GEOFENCE_TRANSITION_EXIT);
            geofenceIds.add(outerGeofenceRegion.toGeofence());
            geofenceRequest.setGeofences(geofenceIds);
        } else if (lastLocation != null) {
            // The configured radius is read as whole kilometres and scaled to metres, so "3" gives
            // 3000 m; a non-integer value makes parseInt throw.
            GeofenceRegion outerGeofenceRegion = new GeofenceRegion("outer",
                    lastLocation.getLatitude(), lastLocation.getLongitude(), Integer.parseInt(ConfigurationHolder.INSTANCE.getConfiguration().getGeofenceRadius()) * 1000.0F, -1L, Geofence.GEOFENCE_TRANSITION_EXIT);
            geofenceIds.add(outerGeofenceRegion.toGeofence());
            geofenceRequest.setGeofences(geofenceIds);
        }
    }

    /**
     * True only when Play services report SUCCESS.
     */
    public boolean isPlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Removes the geofences registered under the current adder's pending intent, and only when
     * Play services are available.
     */
    public void registerGeofences() {
        if (isPlayServicesAvailable()) {
            geofenceClient.removeByPendingIntent(geofenceRequest.getPendingIntent());
        }
    }
}
