/*
 * Starts SplashActivity the way a launch would, against a server on port 18080 that is shared by
 * the whole class, and checks which screen the splash starts next. signPackage gives the test
 * package a signature before each test. nextScreen runs the main looper until the splash starts an
 * activity, or fails after about 15 seconds. With no saved user the splash should go to
 * HomeActivity. With a saved user and the OnShop2Grow flag it should go to the featured shop
 * screen and store the user's card number.
 */
package com.altario.p2g.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.altario.s2g.activities.S2GFeaturedActivity;
import com.altario.util.DataUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** The app starts as Android starts it, talks to the replacement server and leaves the splash for the right screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server instance serves both tests and is stopped after the last one.
        server = StubServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** An installed package is always signed; Robolectric's has no signature until one is given. */
    @Before
    public void signPackage() {
        Application app = RuntimeEnvironment.getApplication();
        // The signature is set on the package info for this app's own package name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1})};
    }

    private static Intent nextScreen(SplashActivity splash) throws Exception {
        ShadowActivity shadow = shadowOf(splash);
        // 1500 rounds of about 10 ms each allow roughly 15 seconds before the test fails.
        for (int i = 0; i < 1500; i++) {
            // Running queued main-thread work lets callbacks from the start-up chain post the next
            // activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The sleep gives background network threads time to answer between looper runs.
            Thread.sleep(10);
        }
        throw new AssertionError("the splash screen never moved on");
    }

    @Test
    public void aNewUserIsTakenHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = nextScreen(splash);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aKnownUserIsLoadedAndAShopperGoesToOnlineShopping() throws Exception {
        // These preferences are written before the activity is built, so the splash sees a known
        // user from its first step.
        DataUtils.getAppPreferences().edit()
                .putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001")
                .putString("UserEmail", "alice@example.com")
                .putBoolean("OnShop2Grow", true)
                .apply();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = nextScreen(splash);
        assertEquals(S2GFeaturedActivity.class.getName(), next.getComponent().getClassName());
        // UserFSN is not written above, so a value here shows that the user was loaded from the
        // server.
        assertNotNull(DataUtils.getAppPreferences().getString("UserFSN", null));
    }
}
