/*
 * Runs the app's start-up and proximity services against a StubServer on port 18080, using
 * simulated GPS locations to put the device inside or outside a store's fence. Each test launches
 * SplashActivity and then plays Android's part, building and running the services the app asked
 * for, which started() pulls from the started-service queue. await() idles the main looper and
 * polls a condition up to 1000 times, and every asynchronous step is waited on through it. setUp
 * and forgetStartUp clear static instances by reflection, so one test's application, broadcasts
 * and pending requests do not reach the next. The tests cover a store's notification and its tap
 * target, the notifications-off case, and beacon ranging with the end of a visit.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;

import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.access.webservice.WsTestSupport;
import com.altario.beacon.ProximityTest;
import com.altario.beacon.access.ApiClient;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.model.Configuration;
import com.altario.beacon.services.BeaconService;
import com.altario.beacon.services.GeofencingService;
import com.altario.beacon.services.ReceiveTransitionsIntentService;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.StartUpManager;
import com.altario.p2g.fragments.CircularPagesBrowseFragment;
import com.altario.util.DataUtils;
import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.StubServer;

/** The app's start-up sets the proximity SDK up; entering a store brings its notification, and a tap opens it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProximityJobsTest {
    /**
     * User guid written to the preferences in setUp; it is expected back as the proximity
     * configuration's user id.
     */
    private static final String ALICE = "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001";
    /**
     * One server serves every test of the class and is stopped after the last.
     */
    private static StubServer server;
    private Application app;
    /**
     * Each moveTo adds 1000 to this before using it, so every simulated location is newer than the
     * one before, for example 1001000, then 1002000.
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
        WsTestSupport.setUp(StartUpManager.class);
        // Nulls LocalBroadcastManager's static instance, so the next getInstance builds one on
        // this test's application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApiClient.INSTANCE.init(app);
        // With the held configuration cleared, the one checked later can only have come from this
        // test's start-up.
        ConfigurationHolder.INSTANCE.setConfiguration(null);
        // Store 101 (Springfield Market): the device stands inside its fence.
        moveTo(39.9281, -75.3265);
        DataUtils.getAppPreferences().edit().putString("UserGuid", ALICE).putString("UserEmail", "alice@example.com").apply();
    }

    /** The next test's application makes its own start-up manager, and hears no answer to this test's proximity calls. */
    @After
    public void forgetStartUp() throws Exception {
        // Nulls StartUpManager's static instance, so the next test's application builds its own.
        Field instance = StartUpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field queue = ApiClient.class.getDeclaredField("queue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(ApiClient.INSTANCE)).cancelAll(request -> true);
    }

    private List<android.app.Notification> startAppAndEnterTheStore() throws Exception {
        // setup() takes the splash screen through create, start and resume; the services below
        // must have been requested by then, or started() times out.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Android runs the services the app starts.
        Robolectric.buildService(GeofencingService.class, started(GeofencingService.class)).create().startCommand(0, 1);
        Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, started(ReceiveTransitionsIntentService.class))
                .create().handleIntent();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the broadcast whose action is the package name followed by .PROXIMITY_ACTION.
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    if ((app.getPackageName() + ".PROXIMITY_ACTION").equals(sent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // After the broadcast the looper is idled 50 times with 20 ms pauses, about one second, so
        // work posted in response can post its notification before the list is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Every notification posted so far; the list is empty when none was shown.
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void enteringAStoreShowsItsNotificationAndATapOpensItsCircular() throws Exception {
        // As the sign-in screen leaves it when the user goes on.
        DataUtils.setNotificationEnabled(true);
        List<android.app.Notification> shown = startAppAndEnterTheStore();

        // The configuration handed to the proximity SDK must carry the chain id and the
        // ProximityApiKey that the server state holds.
        Configuration configuration = ConfigurationHolder.INSTANCE.getConfiguration();
        assertEquals(server.state().chainId(), configuration.getChainId());
        assertEquals(server.state().key("ProximityApiKey"), configuration.getAuthorization());
        assertEquals(ALICE, configuration.getUserId());

        assertEquals(1, shown.size());
        assertEquals("Welcome to Springfield Market! This week's ad is ready.",
                shadowOf(shown.get(0)).getContentText().toString());
        assertEquals("101", DataUtils.getProximityStoreId());

        // The PendingIntent can hold several intents; the last one is the activity a tap opens.
        Intent[] saved = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        Intent tapped = saved[saved.length - 1];
        assertEquals(CircularPageViewActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("5001", tapped.getStringExtra("circularId"));
        assertEquals(TypeNotificationEnum.GEOFENCE, tapped.getSerializableExtra("typeNotification"));

        final FragmentActivity screen = Robolectric.buildActivity(CircularPageViewActivity.class, tapped).setup().get();
        // The circular screen counts as open once its browse fragment is attached under that
        // fragment's simple class name.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getSupportFragmentManager()
                        .findFragmentByTag(CircularPagesBrowseFragment.class.getSimpleName()) != null;
            }
        });
    }

    @Test
    public void withNotificationsOffNothingIsShown() throws Exception {
        DataUtils.setNotificationEnabled(false);
        // Same start-up and store entry, but with notifications disabled no notification may be
        // posted.
        assertTrue(startAppAndEnterTheStore().isEmpty());
    }

    /** On a device with Bluetooth LE, entering Cherry Hill starts the ranging, where its beacon close by brings its notification; leaving the store ends the visit. */
    @Test
    public void insideCherryHillItsBeaconBringsItsNotificationAndLeavingEndsTheVisit() throws Exception {
        DataUtils.setNotificationEnabled(true);
        // Gives the device the Bluetooth LE support and the enabled adapter this test needs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Replaces the location set in setUp before start-up runs, so the store entered is a
        // different one.
        moveTo(39.933, -75.025);
        startAppAndEnterTheStore();
        // inStore in the DART preferences is 1 after entering and 0 after leaving; the default -1
        // would mean the key was never written.
        assertEquals(1, app.getSharedPreferences("DART", Context.MODE_PRIVATE).getInt("inStore", -1));

        ServiceController<BeaconService> beacons = Robolectric.buildService(BeaconService.class, started(BeaconService.class)).create().startCommand(0, 1);
        // The lambda returns null until a scan callback is registered, which keeps await polling;
        // the callback itself is then returned.
        BluetoothAdapter.LeScanCallback scan = await(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty() ? null : shadowOf(adapter).getSingleLeScanCallback());
        // Feeds one scan result with a null device, a strong rssi of -45, and a scan record built
        // by ProximityTest.iBeacon from the given values.
        scan.onLeScan(null, -45, ProximityTest.iBeacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 1, 104));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Advances the main looper by 100 ms on each poll so delayed work runs, until a
        // notification with the beacon's text appears.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                if ("Whole turkeys are $0.99/lb in Meat & Seafood.".equals(shadowOf(n).getContentText().toString())) return true;
            }
            return false;
        });

        // A location outside the fence; running the transitions service again plays the exit as
        // Android would deliver it.
        moveTo(39.942, -75.025);
        Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, started(ReceiveTransitionsIntentService.class))
                .create().handleIntent();
        await(() -> app.getSharedPreferences("DART", Context.MODE_PRIVATE).getInt("inStore", -1) == 0);
        // Leaving the store must stop BeaconService.
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Android ends the stopped service in the middle of a scan, which keeps the device awake no longer
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowPowerManager.getLatestWakeLock().isHeld();
        });
        beacons.destroy();
        // Destroying the service mid-scan must release that wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Accuracy 5 m and a time newer than every earlier location; simulateLocation hands the
     * location to the location manager's listeners.
     */
    private void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(5f);
        here.setTime(fixTime += 1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /**
     * Drains the started-service queue, dropping intents for other services, until one for the
     * given class appears. A dropped intent cannot be read again, so the services must be waited
     * for in the order the app starts them.
     */
    private Intent started(final Class<?> service) throws Exception {
        return await(new Callable<Intent>() {
            public Intent call() {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    if (intent.getComponent().getClassName().equals(service.getName())) {
                        return intent;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Idles the main looper before each check and sleeps 10 ms after a miss, for up to 1000
     * checks, roughly ten seconds plus idle time. A value counts as done when it is non-null and
     * not Boolean.FALSE, so both boolean conditions and value-returning ones use this helper. The
     * value is returned; otherwise an AssertionError is thrown.
     */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
