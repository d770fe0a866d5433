/*
 * Runs one online-shopping scan round trip. The shared shop fixture from S2gJobsTest is set up and
 * entered, and the featured screen's scan button is clicked. A scan result is then fed back to
 * that screen. The test checks that the scanner was started for a result, and that the returned
 * code leads to the product details screen with a current product set.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.s2g.apis.S2gTestSupport;
import com.altario.common.MWGApp;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.activities.AddressActivity;
import com.altario.s2g.activities.AddressBook;
import com.altario.s2g.activities.Cart;
import com.altario.s2g.activities.FulfillmentInformation;
import com.altario.s2g.activities.CheckoutOrderConfirmation;
import com.altario.s2g.activities.Lists;
import com.altario.s2g.activities.ProductListing;
import com.altario.s2g.activities.ProductDetailsFragmentActivity;
import com.altario.s2g.activities.ProductSearch;
import com.altario.s2g.activities.S2GFeaturedActivity;
import com.altario.s2g.activities.ScanActivity;
import com.altario.s2g.activities.UserDefined;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The online-shopping scan job in a JVM of its own: a late answer to another test's request would reach this test's fresh managers. */
@RunWith(RobolectricTestRunner.class)
public class S2gScanJobTest {

    /**
     * One fixture per test-class instance; JUnit builds a fresh instance for each test, so setUp
     * and the test use this same object.
     */
    private final S2gJobsTest shop = new S2gJobsTest();

    @Before
    public void setUp() throws Exception {
        // Delegates to the fixture so its preparation runs before every test here.
        shop.setUp();
    }

    /** A scanned SKU from the shop's scan button opens that product's details. */
    @Test
    public void aScannedSkuOpensItsProduct() throws Exception {
        shop.enterShop();
        // Written before the featured screen is built, so the screen can read it when it starts.
        DataUtils.getAppPreferences().edit().putBoolean("OnShop2Grow", true).apply();
        // Robolectric's package manager is made to report a camera before the screen exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity home = Robolectric.buildActivity(S2GFeaturedActivity.class).setup().get();
        S2gJobsTest.idle(1000);
        home.findViewById(R.id.nav_bar_btn_scan).performClick();
        // The scan button must have started ScanActivity for a result; the recorded intent is kept
        // so a result can be delivered against it.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Empties the application's record of started activities, so any intent read from it
        // afterwards was started after the scan result below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // Hands the home screen what ScanActivity returns: RESULT_OK with the code under the
        // "barcode" extra, the same key ScanJobsTest reads from the real scanner.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "041234500011"));
        Intent next = S2gJobsTest.awaitStarted();
        assertEquals(ProductDetailsFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("041234500011", ProductManager.getInstance().getCurrentProduct().getStartDate());
    }
}
