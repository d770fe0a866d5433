/*
 * Drives the proximity SDK's geofencing and beacon-ranging services under Robolectric against a
 * stub server, moving a simulated GPS fix between stores and feeding made-up BLE advertisements.
 * Started services are not run here on their own, so each step takes the next start request with
 * started and runs GeofencingService, ReceiveTransitionsIntentService or BeaconService by hand.
 * The await loop ties the steps together: each round moves the main looper's clock 100 ms on and
 * re-checks a condition, so delayed work such as scan windows comes due. Results are read from
 * local broadcasts, app broadcasts and the DART shared preferences.
 */
package com.altario.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.altario.beacon.access.ApiClient;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.model.Configuration;
import com.altario.beacon.model.Notification;
import com.altario.beacon.services.BeaconService;
import com.altario.beacon.services.GeofencingService;
import com.altario.beacon.services.ReceiveTransitionsIntentService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubserver.StubServer;

/** The proximity SDK against the stub proximity API (TLS, api.proximity.example:8243). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProximityTest {
    // Store 101 (Springfield Market) and a point about 1 km west of it: outside its 150 m fence, within the 5 km search.
    private static final double[] STORE_101 = {39.9281, -75.3265};
    /**
     * Only the longitude differs: 0.0117 degrees × 111.3 km × cos 39.93° ≈ 1.0 km.
     */
    private static final double[] NEAR_101 = {39.9281, -75.3382};
    // Store 104 (Cherry Hill, about 25 km east) and a point about 1 km north of it.
    private static final double[] STORE_104 = {39.933, -75.025};
    /**
     * Only the latitude differs: 0.009 degrees × about 111 km per degree ≈ 1.0 km.
     */
    private static final double[] NEAR_104 = {39.942, -75.025};
    /**
     * 32 hex digits, which iBeacon turns into the 16 UUID bytes of an advertisement.
     */
    private static final String BEACON_UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";

    /**
     * One server on port 18080 for the whole class, started before the first test and stopped
     * after the last.
     */
    private static StubServer server;
    private Application app;
    /**
     * Raised by 1000 in moveTo before each fix, so every simulated fix is newer than the one
     * before: 1001000, then 1002000, and so on.
     */
    private long fixTime = 1000000L;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Process-wide singletons outlive the per-test application: start them afresh.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance cleared, the next getInstance builds a new manager for this
        // test's application, so receivers registered in earlier tests are not kept.
        instance.set(null, null);
        ApiClient.INSTANCE.init(app);
        // Bluetooth LE is declared as a system feature of the shadow package manager before every
        // test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void startupConfigurationRegistersTheStoreFencesAroundTheDevice() throws Exception {
        moveTo(STORE_101);
        configure();

        // The configuration is cleared first, so the chain id check can only pass if
        // syncConfiguration loaded a configuration from the server.
        ConfigurationHolder.INSTANCE.setConfiguration(null);
        Utils.syncConfiguration(app, false);
        assertEquals(server.state().chainId(), ConfigurationHolder.INSTANCE.getConfiguration().getChainId());

        startGeofencing();
        // The device already stands in store 101's fence, so registering it reports the entry at once.
        GeofencingEvent event = GeofencingEvent.fromIntent(started(ReceiveTransitionsIntentService.class));
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getGeofenceTransition());
        // The expected request id is built from store 101 and the server's own chain id, so it
        // follows whatever chain the server reports.
        assertEquals("101/" + server.state().chainId() + "/true/true", event.getTriggeringGeofences().get(0).getRequestId());
    }

    @Test
    public void storeFencesBringTheStoreNotificationAndFollowTheDevice() throws Exception {
        moveTo(NEAR_101);
        configure();
        startGeofencing();
        // Collects every ACTION_GEOFENCES_ADDED broadcast. A count of 1 marks the first fence
        // setup, and 2 marks the setup done again after the outer region is left.
        final List<Intent> added = listenLocally("com.altario.beacon.services.ACTION_GEOFENCES_ADDED");
        awaitCount(added, 1);

        moveTo(STORE_101);
        // Runs the transition service from its next start request; the store notification n101 is
        // then expected among the broadcasts.
        handleTransition(started(ReceiveTransitionsIntentService.class));
        Intent proximity = proximityBroadcast("n101");
        assertEquals("101", proximity.getStringExtra("currentStoreId"));
        assertTrue(proximity.hasExtra("Geofence"));
        // inStore is 1 inside the store fence and 0 after leaving it; the default -1 shows up only
        // if the key was never written.
        assertEquals(1, app.getSharedPreferences("DART", Context.MODE_PRIVATE).getInt("inStore", -1));

        moveTo(NEAR_101);
        handleTransition(started(ReceiveTransitionsIntentService.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, app.getSharedPreferences("DART", Context.MODE_PRIVATE).getInt("inStore", -1));

        // Leaving the outer region sets the fences up again around the new place, so its store is found there.
        moveTo(NEAR_104);
        handleTransition(started(ReceiveTransitionsIntentService.class));
        // Waits for the second fence setup, around NEAR_104, before the move into store 104.
        awaitCount(added, 2);
        moveTo(STORE_104);
        handleTransition(started(ReceiveTransitionsIntentService.class));
        assertEquals("104", proximityBroadcast("n104").getStringExtra("currentStoreId"));
    }

    @Test
    public void withNoStoreAroundOnlyTheOuterRegionOfTheConfiguredRadiusIsWatched() throws Exception {
        // About 0.027 degrees, or 3 km, north of store 104, so a 1 km outer region holds no store.
        moveTo(new double[]{39.960, -75.025});
        configure("1");
        startGeofencing();
        final List<Intent> added = listenLocally("com.altario.beacon.services.ACTION_GEOFENCES_ADDED");
        awaitCount(added, 1);

        // 1.7 km on is outside the 1 km outer region: leaving it sets the fences up again.
        moveTo(new double[]{39.975, -75.025});
        handleTransition(started(ReceiveTransitionsIntentService.class));
        // A second ACTION_GEOFENCES_ADDED shows that the fences were set up again.
        awaitCount(added, 2);
    }

    @Test
    public void aRangedStoreBeaconBringsItsNotificationOnlyWhenNearEnough() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter is enabled so that LE scans can be started on it.
        shadowOf(adapter).setEnabled(true);
        moveTo(STORE_101);
        configure();
        startGeofencing();
        handleTransition(started(ReceiveTransitionsIntentService.class));
        // The store's beacon (BCN-2) starts the ranging service.
        Robolectric.buildService(BeaconService.class, started(BeaconService.class)).create().startCommand(0, 1);

        // First scan window: the store beacon is seen far away (beyond its NEAR limit), and one other record.
        BluetoothAdapter.LeScanCallback scan = scanCallback(adapter);
        // Major 1, minor 101, seen at -90 dBm against the -59 dBm the advertisement states for 1
        // m.
        scan.onLeScan(null, -90, iBeacon(BEACON_UUID, 1, 101));
        scan.onLeScan(null, -50, new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE});
        // An empty callback list means this first window has stopped scanning.
        awaitWindowEnd(adapter);
        // The far sighting must bring no broadcast with a Beacon extra by the end of the window.
        assertFalse(hasBeaconBroadcast());

        // The next window, 3 s later, sees it close by.
        scan = scanCallback(adapter);
        // A fresh callback is fetched because the first one was removed when its window ended; -60
        // dBm is within 1 dB of the 1 m power.
        scan.onLeScan(null, -60, iBeacon(BEACON_UUID, 1, 101));
        Intent proximity = proximityBroadcast("b101");
        assertTrue(proximity.hasExtra("Beacon"));
        assertEquals("101", proximity.getStringExtra("currentStoreId"));
    }

    private void configure() {
        configure(null);
    }

    /**
     * A null radius leaves the builder's own outer region radius in place; the user id is always
     * an empty string.
     */
    private void configure(String outerRegionRadius) {
        // As StartUpManager.startBeaconSetup does at startup.
        Configuration.ConfigurationBuilder builder = new Configuration.ConfigurationBuilder(server.state().chainId(),
                "advertising-id", app.getPackageName(), app)
                .setApiKey(server.state().key("ProximityApiKey"))
                .setBeaconEnabled(true)
                .setGeoEnabled(true)
                .setUserId("");
        if (outerRegionRadius != null) {
            builder.setOuterRegionRadius(outerRegionRadius);
        }
        builder.build().apply();
    }

    private void startGeofencing() throws Exception {
        // Robolectric records startService calls without running them, so the service is built
        // from its recorded request, created and given one start command with flags 0 and start id
        // 1.
        Robolectric.buildService(GeofencingService.class, started(GeofencingService.class)).create().startCommand(0, 1);
    }

    private void handleTransition(Intent intent) {
        // handleIntent runs the intent service's work on the test thread, so its effects are in
        // place when this returns.
        Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, intent).create().handleIntent();
    }

    private void moveTo(double[] latLng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        location.setAccuracy(5f);
        location.setTime(fixTime += 1000);
        // The shadow location manager hands the fix to the location listeners registered with it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static void awaitCount(final List<Intent> intents, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A Boolean condition: false keeps await polling, true ends it.
                return intents.size() >= count;
            }
        });
    }

    private List<Intent> listenLocally(String action) {
        final List<Intent> received = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        // An intent's categories must all appear in the filter, so adding this one lets broadcasts
        // that carry it match, as well as those with no category.
        filter.addCategory("com.altario.beacon.services.CATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The next service start request for the given class (the services themselves are run by the test, as Android would). */
    private Intent started(final Class<?> service) throws Exception {
        return await(new Callable<Intent>() {
            public Intent call() {
                Intent intent;
                // Each request read from the shadow is removed. Requests for other services are
                // dropped, so a start of another class that comes while waiting is lost to later
                // calls.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    if (intent.getComponent().getClassName().equals(service.getName())) {
                        return intent;
                    }
                }
                // No matching request yet: null makes await try again after more looper time.
                return null;
            }
        });
    }

    private Intent proximityBroadcast(final String notificationId) throws Exception {
        return await(new Callable<Intent>() {
            public Intent call() {
                // Broadcasts stay in the shadow's list, so every call searches all of them, and a
                // broadcast that matched once can match again later.
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    Notification n = intent.getParcelableExtra(app.getPackageName());
                    // Three things must match: the package's PROXIMITY_ACTION, a Notification
                    // parcelled under the package name, and the wanted notification id.
                    if ((app.getPackageName() + ".PROXIMITY_ACTION").equals(intent.getAction()) && n != null
                            && notificationId.equals(n.getId())) {
                        // A matching notification must also carry a non-empty message.
                        assertFalse(n.getMessage().isEmpty());
                        return intent;
                    }
                }
                return null;
            }
        });
    }

    private boolean hasBeaconBroadcast() throws Exception {
        // A fixed half-second wait and one looper pass. A negative check has no event to wait for,
        // so the service gets only this much time.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("Beacon")) {
                return true;
            }
        }
        return false;
    }

    private BluetoothAdapter.LeScanCallback scanCallback(final BluetoothAdapter adapter) throws Exception {
        return await(new Callable<BluetoothAdapter.LeScanCallback>() {
            public BluetoothAdapter.LeScanCallback call() {
                // getSingleLeScanCallback is called only once a callback is registered; until then
                // null keeps await polling.
                return shadowOf(adapter).getLeScanCallbacks().isEmpty() ? null : shadowOf(adapter).getSingleLeScanCallback();
            }
        });
    }

    private void awaitWindowEnd(final BluetoothAdapter adapter) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // An empty callback list means the current window's scan has stopped.
                return shadowOf(adapter).getLeScanCallbacks().isEmpty();
            }
        });
    }

    /** An iBeacon advertisement: flags, then Apple manufacturer data 02 15 + uuid + major + minor + power at 1 m (-59 dBm). */
    public static byte[] iBeacon(String uuidHex, int major, int minor) {
        // 30 bytes in all: a 3-byte flags record, then 0x1A gives the length of the second record,
        // 26 bytes, which runs from index 4 to index 29.
        byte[] r = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, so "E2" parses to 226 and is stored as
            // 0xE2. A UUID shorter than 32 digits makes substring throw.
            r[9 + i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are stored big-endian: major 1 gives 0x00 0x01 and minor 101 gives 0x00
        // 0x65.
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        r[29] = (byte) -59;
        return r;
    }

    private static <T> T await(Callable<T> condition) throws Exception {
        // At most 400 rounds, which is 40 s of looper time and at least 10 s of real sleep before
        // giving up.
        for (int i = 0; i < 400; i++) {
            // Time runs on as well, so delayed steps (scan windows, rescans) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.call();
            // null and Boolean.FALSE both mean "not yet"; any other value, such as an Intent or a
            // callback, is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        // fail throws AssertionError, so the return below is never reached; it is there for the
        // compiler.
        fail("timed out");
        return null;
    }
}
