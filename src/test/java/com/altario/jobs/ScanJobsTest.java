/*
 * Drives three scanner screens without a camera by calling the scanner fragment's decode callback
 * through reflection, then checks what each screen does with the code. A product code on the
 * in-store scanner is looked up through the stub server and put on the shopper's list. A QR URL
 * opens the in-app browser. The online-shopping scanner returns the code as its activity result.
 * WsTestSupport resets the listed classes before each test.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.access.webservice.s2g.apis.WSManagerAuthorizationApi;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.ProductScanActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.util.DataUtils;
import java.util.List;
import java.util.UUID;
import stubserver.State;
import stubserver.StubServer;
import com.altario.s2g.activities.ScanActivity;
import com.altario.scan.BarCodeScannerFragment;
import com.google.zxing.BarcodeFormat;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Section J: what the camera decodes is handed to the scanner screens (the camera itself is a device). */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerAuthorizationApi.class, ApplicationDatabaseAdapter.class,
                WSManagerShoppingListApi.class, ShoppingListManager.class, SignInManager.class, StoreManager.class);
    }

    /** The camera's decoder hands a code to the screen's scanner fragment. */
    private static void decoded(FragmentActivity screen, String code, BarcodeFormat format) throws Exception {
        // Keeps the last BarCodeScannerFragment among the screen's fragments; if there is none,
        // scanner stays null and invoking an instance method on null throws NullPointerException.
        BarCodeScannerFragment scanner = null;
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof BarCodeScannerFragment) scanner = (BarCodeScannerFragment) f;
        }
        // Looked up by its exact parameter types on the declaring class and made accessible, so
        // reflection can call it whatever its access level.
        Method m = BarCodeScannerFragment.class.getDeclaredMethod("onCodeDecoded", String.class, BarcodeFormat.class);
        m.setAccessible(true);
        m.invoke(scanner, code, format);
    }

    /** A signed-in shopper's scanned product code is looked up at the store with an anonymous token; the product is shown and goes on the list once. */
    @Test
    public void aScannedProductIsShownAndListedOnce() throws Exception {
        // The stub server on port 18080 holds the server-side state the assertions read; a random
        // e-mail gives each run a new shopper.
        State state = StubServer.start(18080).state();
        State.User user = state.register(UUID.randomUUID() + "@example.com", "pear789", "Pat", "Lee");
        // commit writes synchronously, so the screens built below read this shopper and store 101.
        DataUtils.getAppPreferences().edit().putString("UserGuid", user.guid).putString("UserEmail", user.email)
                .putString("UserFSN", user.fsn).putString("StoreId", "101").commit();
        // Opening the list screen and waiting until the server holds a list for this shopper gives
        // the scan a list to add to.
        Robolectric.buildActivity(ShoppingListActivity.class, new Intent().putExtra("fromNotification", true)).setup();
        WsTestSupport.idleUntil(() -> !state.listsOf(user.guid).isEmpty());

        final ProductScanActivity screen = Robolectric.buildActivity(ProductScanActivity.class, new Intent().putExtra("fromNotification", true)).setup().get();
        decoded(screen, "041234500011", BarcodeFormat.UPC_A);
        // Taken once; the wait and the final count below read this same object.
        final List<State.ListItem> listed = state.listsOf(user.guid).get(0).items;
        WsTestSupport.idleUntil(() -> listed.size() > 0);
        assertEquals("Orchard Hill Honeycrisp Apples", ((TextView) screen.findViewById(R.id.productRow_productName)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.productRow_qty_button)).getText().toString());
        // The add button is hidden because the product is already on the list.
        assertEquals(View.GONE, screen.findViewById(R.id.productRow_add_to_list_button).getVisibility());
        // The pause gives a second add request, if one were sent, time to reach the server before
        // the count is read; that is how "listed once" is checked.
        Thread.sleep(1000);
        WsTestSupport.idleUntil(() -> true);
        assertEquals(1, listed.size());
        // The server-side item carries a shorter name than the one drawn on the product row.
        assertEquals("Honeycrisp Apples", listed.get(0).name);
    }

    /** A scanned QR code with a URL opens it in the in-app browser. */
    @Test
    public void aScannedQrUrlOpensTheBrowser() throws Exception {
        ProductScanActivity screen = Robolectric.buildActivity(ProductScanActivity.class).setup().get();
        decoded(screen, "http://localhost:18080/content/promo", BarcodeFormat.QR_CODE);
        // The browser launch is read from the screen's record of started activities; the URL
        // travels in the "browser.URL" extra.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:18080/content/promo", browser.getStringExtra("browser.URL"));
    }

    /** The online-shopping scanner hands the scanned code back to the screen that asked for it. */
    @Test
    public void theOnlineShoppingScannerReturnsTheCode() throws Exception {
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class).setup().get();
        decoded(screen, "041234500011", BarcodeFormat.UPC_A);
        // The scanner sets RESULT_OK with the code under "barcode", the extra S2gScanJobTest feeds
        // back to the featured screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("041234500011", shadowOf(screen).getResultIntent().getStringExtra("barcode"));
    }
}
