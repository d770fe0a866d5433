package com.altario.p2g.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.altario.util.DataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start-up without the splash screen: the startup chain ends in the action SplashActivity waits for. */
@RunWith(RobolectricTestRunner.class)
public class StartUpManagerTest {

    @Before
    public void setUp() throws Exception {
        P2gTestSupport.setUp();
    }

    private static void start() throws Exception {
        StartUpManager.getInstance().attachActivity(Robolectric.buildActivity(Activity.class).setup().get());
        P2gTestSupport.awaitBroadcast(BusinessConstants.ACTION_STARTUP_COMPLETE);
    }

    /** A first start: no user, no store; the splash still hears that startup is complete. */
    @Test
    public void startupCompletesWithoutAUser() throws Exception {
        start();
        assertNull(StoreManager.getInstance().getCurrentStore());
    }

    /** A signed-in user without a saved store: the user's store (Alice's 101) is fetched and becomes the current store before startup completes. */
    @Test
    public void aKnownUserGetsTheirStoreBeforeStartupCompletes() throws Exception {
        P2gTestSupport.signIn(P2gTestSupport.ALICE, "alice@example.com", "412345678903");
        start();
        assertEquals("101", StoreManager.getInstance().getCurrentStore().getCity());
        assertEquals("101", DataUtils.getAppPreferences().getString("StoreId", ""));
    }
}
