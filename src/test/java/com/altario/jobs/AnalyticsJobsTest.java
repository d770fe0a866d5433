package com.altario.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.altario.access.webservice.WsTestSupport;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.SplashActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tagmanager.TagManager;
import com.lotame.android.CrowdControl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Using the app reaches the error-event API (with device and GPS context), Tag Manager, Lotame and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private Application app;

    /** The logged events stay with the server; a fresh one serves the next test class. */
    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.start(18080).stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The logger's process-wide parts outlive the per-test application: start them afresh, as after the app went to the background.
        WsTestSupport.setUp(LoggerUtils.class);
        Thread.sleep(300);
        Logger.getInstance().stop();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9281);
        here.setLongitude(-75.3265);
        here.setTime(1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppEventsLogger.getLoggedEvents().clear();
    }

    private static CrowdControl lotame() throws Exception {
        Class<?> c = Class.forName("com.altario.logging.LoggerLotame");
        Method instance = c.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Field field = c.getDeclaredField("crowdControl");
        field.setAccessible(true);
        return (CrowdControl) field.get(instance.invoke(null));
    }

    @Test
    public void usingTheAppReachesEveryAnalyticsService() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        WsTestSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Robolectric.buildActivity(HomeActivity.class, next[0]).setup();

        // The home screen's view is in the Tag Manager data layer.
        WsTestSupport.idleUntil(() -> "/planning/".equals(TagManager.getInstance(app).getDataLayer().get("screenName")));
        // Lotame gets the browse segment with the chain.
        WsTestSupport.idleUntil(() -> lotame() != null
                && lotame().getSentBehaviors().contains("seg=AppAndroid:C100:Browse:/planning/"));
        // Facebook app events hear that the app came to the front.
        boolean activated = false;
        for (Bundle event : AppEventsLogger.getLoggedEvents()) {
            activated |= "fb_mobile_activate_app".equals(event.getString("_eventName"));
        }
        assertTrue(activated);
        // The app-load event reaches the service with the device's model and position.
        WsTestSupport.idleUntil(() -> {
            synchronized (StubServer.start(18080).state()) {
                for (Map<String, Object> event : StubServer.start(18080).state().events) {
                    String body = String.valueOf(event.get("Body"));
                    if (String.valueOf(LoggerEventId.APPLICATION_LOAD.getId()).equals(event.get("EventId"))) {
                        return body.contains("<Latitude><![CDATA[39.928100]]></Latitude>") && body.contains("<DeviceModel>");
                    }
                }
            }
            return false;
        });
    }
}

