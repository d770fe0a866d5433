/*
 * Runs repeated BLE scan cycles while the device is in a store and picks the beacon that matches
 * the store. onStartCommand loads the saved store beacon and the adapter, then startScan runs a
 * starter on a new thread; the scan callback fills the shared beacon list, a stopper ends the
 * cycle after 5 seconds and calls selectBeacon, and scheduleRescan posts a rescan task 3 seconds
 * later. When the chosen beacon changes, the store transition manager is notified with this
 * service as listener, and notifications it returns are sent out as proximity broadcasts.
 * onDestroy drops pending callbacks on both handlers and stops scanning.
 */
package com.altario.beacon.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.altario.beacon.BeaconScanner;
import com.altario.beacon.R;
import com.altario.beacon.Utils;
import com.altario.beacon.business.BeaconDataManager;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.business.StoreTransitionManager;
import com.altario.beacon.callback.NotificationListener;
import com.altario.beacon.model.Beacon;
import com.altario.beacon.model.Notification;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("Registered")
public class BeaconService extends Service implements NotificationListener {

    /**
     * Created in onStartCommand on the main thread, so stoppers posted here from the scan thread
     * run on the main looper.
     */
    Handler handler;

    /**
     * Loaded from the beacon data manager on every start command; null means no store beacon is
     * known and nothing can match.
     */
    private Beacon storeBeacon;
    BluetoothAdapter bluetoothAdapter;

    /**
     * The beacon chosen in the last cycle; it is compared with new matches so a notification is
     * only requested when the match changes.
     */
    private Beacon matchedBeacon;
    BeaconScanner scanner;
    /**
     * Bound to the thread that constructs the service; it only carries rescan tasks.
     */
    private Handler delayHandler = new Handler();
    /**
     * Shared by the scan callback, stopper and selectBeacon; the list synchronizes single calls,
     * but iteration, check-then-add and sort-then-clear need an explicit lock on the list itself.
     */
    final List<Beacon> beacons = Collections.synchronizedList(new LinkedList<Beacon>());
    /**
     * Built lazily and then reused, so startLeScan and stopLeScan always receive the same
     * instance.
     */
    private Object leScanCallback;

    private boolean isCurrentBeacon(Beacon beacon) {
        return matchedBeacon != null && matchedBeacon.equals(beacon);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    final Object getLeScanCallback() {
        if (leScanCallback == null) {
            leScanCallback = new BeaconScanCallback(this);
        }
        return leScanCallback;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    final void startScan() {
        // Below API 18 nothing is scanned, and the starter blocks the scan thread rather than the
        // caller.
        if (Utils.isJellyBeanMr2OrHigher()) {
            Thread scanThread = new Thread(new BeaconScanStarter(this));
            scanThread.start();
        }
    }


    final void scheduleRescan() {
        delayHandler.postDelayed(new BeaconRescanTask(this), 3000L);
    }

    //Picks the best ranked beacon that matches the store beacon
    public void selectBeacon() {
        // After the ascending sort, the first beacon that matches is the lowest-ranked match.
        // Example: ranks 2 (other UUID) and 5 (store UUID, proximity within the maximum) sort as
        // 2, 5; 2 is skipped and 5 is chosen.
        Collections.sort(beacons, new BeaconRankComparator(this));
        if (beacons.size() == 0) {
            this.matchedBeacon = null;
        }

        boolean anyMatch = false;
        for (Beacon b : beacons) {

            // A beacon matches when its UUID equals the store's, ignoring case, and its proximity
            // is no greater than the store's maximum proximity.
            boolean beaconMatchesStore = storeBeacon != null &&
                    b.getUuid().equalsIgnoreCase(storeBeacon.getUuid()) &&
                    b.getProximity() <= storeBeacon.getMaxProximity();

            boolean beaconIsCurrentBeacon = isCurrentBeacon(b);

            // Non-matching beacons are skipped, and if nothing matches,
            // matchedBeacon ends up null.
            if (!beaconMatchesStore) {
                Utils.logDebug("beacons", "There were no beacons matching the store beacons");
                continue;
            }

            Utils.logDebug("beacons", "There was a beacon found matching the store data");
            // Staying near the same beacon across cycles keeps it current, so the manager is asked
            // only on a new or changed match.
            if (!beaconIsCurrentBeacon) {
                StoreTransitionManager.INSTANCE.notifyBeaconMatched(this,
                        this,
                        ConfigurationHolder.INSTANCE.getConfiguration().getChainId(),
                        b);
                Utils.logDebug("beacons", "REQUEST NOTIFICATION");
            }

            matchedBeacon = b;
            anyMatch = true;
            break;
        }
        if (!anyMatch) {
            matchedBeacon = null;
        }
    }


    @Override
    public void broadcastNotification(Notification notification, String transition, boolean background_mode) {
        // Only notifications with content are broadcast; the background flag doesn't change what
        // is sent here.
        if (notification != null && notification.getContent() != null) {

            Intent brodcast = Utils.createProximityIntent(notification, transition, "Beacon",
                    ConfigurationHolder.INSTANCE.getConfiguration().getApiBaseUrl());
            sendBroadcast(brodcast);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        //remove all pending callbacks before finishing service
        handler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        // The cast callback and stopLeScan exist only from API 18, hence the version check before
        // touching the adapter.
        if (Utils.isJellyBeanMr2OrHigher() && bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) getLeScanCallback());
                if (scanner != null) {
                    scanner.stop();
                }
            }

            super.onDestroy();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logDebug("beacons", "BEACON SERVICE STARTED");
        // The store beacon is re-read on every start command, so a beacon saved after the service
        // began is used from the next selection.
        Utils.syncConfiguration(this, false);
        storeBeacon = BeaconDataManager.INSTANCE.getBeacon();
        handler = new Handler();

        int ret = START_NOT_STICKY;
        if (Utils.isJellyBeanMr2OrHigher()) {
            // check if is BLE supported and Android is >= API Level18

            if (getPackageManager() != null) {
                // A missing BLE feature is only logged; the code still goes on to fetch the
                // adapter and scan.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Utils.logDebug("beacons", getResources().getString(R.string.ble_not_supported));

                }
            }

            //get ref. to local bluetooth adapter
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            //device doesn't support bluetooth
            if (bluetoothAdapter == null) {
                Utils.logDebug("beacons", getResources().getString(R.string.error_bluetooth_not_supported));
            } else {
                // Scanning is started before the enabled check, which only logs; if startLeScan
                // refuses, the starter falls back to scheduleRescan.
                startScan();
                if (!bluetoothAdapter.isEnabled()) {
                    Utils.logDebug("beacons", "Bluetooth is disabled. Cannot scan for beacons. Send notification ");
                }

            }
            // Sticky from API 18, so the system recreates the service after killing it; below that
            // it is not restarted.
            ret = START_STICKY;
        } else
            ret = START_NOT_STICKY;
        return ret;
    }
}
