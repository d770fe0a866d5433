/*
 * Checks how ConfigurationManager builds its settings at start. Each test sets up the saved
 * version code and the private property files, builds a new manager through fresh(), then reads
 * the settings back through its getters, the app's private files and the preferences. The three
 * tests cover no saved version, a saved version one below the current one, and the same version.
 * The singleton, the version preference and the private files are shared state, so each test
 * writes what it needs before fresh() is called.
 */
package com.altario.CircularConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.altario.util.DataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/** The bundled settings load, and a version change merges app_config and moves the old state file into the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {
    /**
     * The Robolectric application, whose private files and preferences the tests set up and
     * inspect.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Points DataUtils at this test's application, so the manager and
        // DataUtils.getAppPreferences work on the same files and preferences the test writes.
        DataUtils.setContext(app);
    }

    /**
     * Clears the private static instance field so getInstance builds a new manager that reads the
     * version and the files again; otherwise the manager from an earlier call would keep the
     * settings it loaded then.
     */
    private ConfigurationManager fresh() throws Exception {
        Field f = ConfigurationManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return ConfigurationManager.getInstance();
    }

    private void savedVersion(int code) {
        // commit, not apply, so the version is written before the next fresh() reads it.
        app.getSharedPreferences("version.code.shared.preferences", Context.MODE_PRIVATE).edit()
                .putInt("version.code.key.shared.preferences", code).commit();
    }

    /**
     * Takes key and value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private void writeFile(String name, String... keyValues) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // The app's private file of this name, the same place readFile reads and where the
        // manager's private copies are found.
        FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
        p.store(out, "");
        out.close();
    }

    private Properties readFile(String name) throws Exception {
        Properties p = new Properties();
        FileInputStream in = app.openFileInput(name);
        p.load(in);
        in.close();
        return p;
    }

    @Test
    public void firstRunLoadsTheBundledSettingsAndKeepsPrivateCopies() throws Exception {
        // a fresh install: no saved version and no private copies (the app's own start made them)
        app.getSharedPreferences("version.code.shared.preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Removes every private file, so no app_config, retailer_config or state_config copy is
        // left.
        for (String name : app.fileList()) {
            app.deleteFile(name);
        }
        ConfigurationManager cm = fresh();

        // With no saved version, the start counts as a version change.
        assertTrue(cm.isVersionChanged());
        assertEquals("http://localhost:18080/appconfig/", cm.getRetailerSetting("AppConfigServiceURL"));
        assertEquals("http://localhost:18080/stores/", cm.getAppSetting("StoreLocatorServiceURL"));
        assertEquals("stub-store-key", cm.getWsSetting("StoreApiKey"));
        assertTrue(cm.getFeatureFlag("MultiLanguageEnabled"));
        assertTrue(cm.getRetailerFlag("FeatureRewardsAvailableInSL"));
        // An unknown flag reads as false, and below an unknown number key reads as absent.
        assertFalse(cm.getRetailerFlag("NoSuchFlag"));
        assertTrue(cm.hasRetailerNumber("RegisterStorePosition"));
        assertFalse(cm.hasRetailerNumber("NoSuchPosition"));
        assertEquals("default", cm.getAppSettingOrDefault("NoSuchSetting", "default"));
        // The bundled setting was also written to the private app_config copy.
        assertEquals(cm.getAppSetting("StoreLocatorServiceURL"), readFile("app_config").getProperty("StoreLocatorServiceURL"));
        assertEquals("C100", readFile("retailer_config").getProperty("ChainID"));
        // The current version code is saved; the default of -1 would show that it was not.
        assertEquals(DataUtils.getVersionCode(), app.getSharedPreferences("version.code.shared.preferences", Context.MODE_PRIVATE)
                .getInt("version.code.key.shared.preferences", -1));
    }

    @Test
    public void versionChangeMergesAppConfigAndCopiesStateIntoPreferences() throws Exception {
        // One below the current code, so the manager sees a version change.
        savedVersion(DataUtils.getVersionCode() - 1);
        // A stale private copy: StoreLocatorRadius differs from the bundled value, and RetiredKey
        // is no longer bundled.
        writeFile("app_config", "StoreLocatorRadius", "99", "RetiredKey", "x");
        // A state file with a boolean, a number, a store id and a blank value.
        writeFile("state_config", "OnShop2Grow", "true", "P2GAlertMessageCounter", "3", "StoreId", "101", "SignInAlertShown", " ");

        ConfigurationManager cm = fresh();

        assertTrue(cm.isVersionChanged());
        // The bundled 25 replaces the private copy's 99.
        assertEquals("25", cm.getAppSetting("StoreLocatorRadius"));
        assertNull(cm.getAppSetting("RetiredKey"));
        // A key found only in the bundled settings is added.
        assertEquals("http://localhost:18080/users/", cm.getAppSetting("UserServiceURL"));
        // The merge is also written back to the private app_config.
        Properties merged = readFile("app_config");
        assertEquals("25", merged.getProperty("StoreLocatorRadius"));
        assertFalse(merged.containsKey("RetiredKey"));
        SharedPreferences prefs = DataUtils.getAppPreferences();
        // The copied values come back as boolean, int and String, as the getters ask for them;
        // StoreId stays a String.
        assertTrue(prefs.getBoolean("OnShop2Grow", false));
        assertEquals(3, prefs.getInt("P2GAlertMessageCounter", 0));
        assertEquals("101", prefs.getString("StoreId", null));
        // The blank value is not copied.
        assertFalse(prefs.contains("SignInAlertShown"));
    }

    @Test
    public void sameVersionReadsThePrivateCopyAndKeepsSavedSettings() throws Exception {
        // Same version: no merge and no copy of the state file.
        savedVersion(DataUtils.getVersionCode());
        writeFile("app_config", "StoreLocatorRadius", "40", "UserServiceURL", "http://localhost:18080/users/");
        writeFile("state_config", "OnShop2Grow", "true");

        ConfigurationManager cm = fresh();

        assertFalse(cm.isVersionChanged());
        // The private copy's 40 is used as it is, not the bundled value.
        assertEquals("40", cm.getAppSetting("StoreLocatorRadius"));
        assertFalse(DataUtils.getAppPreferences().contains("OnShop2Grow"));

        // Changes an existing key and adds one the private file does not hold, then saves.
        cm.setAppSetting("StoreLocatorRadius", "50");
        cm.setAppSetting("NotInTheFile", "1");
        cm.saveAppProperties();

        cm = fresh();
        assertEquals("50", cm.getAppSetting("StoreLocatorRadius"));
        // After a rebuild, the saved change is read back and the added key is gone.
        assertNull(cm.getAppSetting("NotInTheFile"));
    }
}
