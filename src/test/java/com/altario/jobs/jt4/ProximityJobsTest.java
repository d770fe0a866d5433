package com.altario.jobs.jt4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;

import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.access.webservice.WsTestSupport;
import com.altario.beacon.access.ApiClient;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.model.Configuration;
import com.altario.beacon.services.GeofencingService;
import com.altario.beacon.services.ReceiveTransitionsIntentService;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.StartUpManager;
import com.altario.p2g.fragments.CircularPagesBrowseFragment;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;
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
import org.robolectric.annotation.ConscryptMode;

import stubserver.StubServer;

/** J95-J99, J106: the app's start-up sets the proximity SDK up; entering a store brings its notification, and a tap opens it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProximityJobsTest {
    private static final String ALICE = "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001";
    private static StubServer server;
    private Application app;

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
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApiClient.INSTANCE.init(app);
        ConfigurationHolder.INSTANCE.setConfiguration(null);
        // Store 101 (Springfield Market): the device stands inside its fence.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9281);
        here.setLongitude(-75.3265);
        here.setAccuracy(5f);
        here.setTime(1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        DataUtils.getAppPreferences().edit().putString("UserGuid", ALICE).putString("UserEmail", "alice@example.com").apply();
    }

    /** The next test's application makes its own start-up manager. */
    @After
    public void forgetStartUp() throws Exception {
        Field instance = StartUpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private List<android.app.Notification> startAppAndEnterTheStore() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Android runs the services the app starts.
        Robolectric.buildService(GeofencingService.class, started(GeofencingService.class)).create().startCommand(0, 1);
        Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, started(ReceiveTransitionsIntentService.class))
                .create().handleIntent();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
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
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void enteringAStoreShowsItsNotificationAndATapOpensItsCircular() throws Exception {
        // As the sign-in screen leaves it when the user goes on.
        DataUtils.setNotificationEnabled(true);
        List<android.app.Notification> shown = startAppAndEnterTheStore();

        Configuration configuration = ConfigurationHolder.INSTANCE.getConfiguration();
        assertEquals(server.state().chainId(), configuration.getChainId());
        assertEquals(server.state().key("ProximityApiKey"), configuration.getAuthorization());
        assertEquals(ALICE, configuration.getUserId());

        assertEquals(1, shown.size());
        assertEquals("Welcome to Springfield Market! This week's ad is ready.",
                shadowOf(shown.get(0)).getContentText().toString());
        assertEquals("101", DataUtils.getProximityStoreId());

        Intent[] saved = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        Intent tapped = saved[saved.length - 1];
        assertEquals(CircularPageViewActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("5001", tapped.getStringExtra("circularId"));
        assertEquals(TypeNotificationEnum.GEOFENCE, tapped.getSerializableExtra("typeNotification"));

        final FragmentActivity screen = Robolectric.buildActivity(CircularPageViewActivity.class, tapped).setup().get();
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
        assertTrue(startAppAndEnterTheStore().isEmpty());
    }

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
