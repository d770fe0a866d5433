package com.altario.jobs.jt3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.s2g.apis.WSManagerAuthorizationApi;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.ProductScanActivity;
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
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerAuthorizationApi.class);
    }

    /** The camera's decoder hands a code to the screen's scanner fragment. */
    private static void decoded(FragmentActivity screen, String code, BarcodeFormat format) throws Exception {
        BarCodeScannerFragment scanner = null;
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof BarCodeScannerFragment) scanner = (BarCodeScannerFragment) f;
        }
        Method m = BarCodeScannerFragment.class.getDeclaredMethod("onCodeDecoded", String.class, BarcodeFormat.class);
        m.setAccessible(true);
        m.invoke(scanner, code, format);
    }

    /** J91: a scanned product code is looked up at the store with an anonymous token and the product is shown. */
    @Test
    public void aScannedProductIsShown() throws Exception {
        final ProductScanActivity screen = Robolectric.buildActivity(ProductScanActivity.class).setup().get();
        decoded(screen, "041234500011", BarcodeFormat.UPC_A);
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.productRow_productName) != null
                && ((TextView) screen.findViewById(R.id.productRow_productName)).length() > 0);
        assertEquals("Orchard Hill Honeycrisp Apples", ((TextView) screen.findViewById(R.id.productRow_productName)).getText().toString());
    }

    /** J92: a scanned QR code with a URL opens it in the in-app browser. */
    @Test
    public void aScannedQrUrlOpensTheBrowser() throws Exception {
        ProductScanActivity screen = Robolectric.buildActivity(ProductScanActivity.class).setup().get();
        decoded(screen, "http://localhost:18080/content/promo", BarcodeFormat.QR_CODE);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:18080/content/promo", browser.getStringExtra("browser.URL"));
    }

    /** J93: the online-shopping scanner hands the scanned code back to the screen that asked for it. */
    @Test
    public void theOnlineShoppingScannerReturnsTheCode() throws Exception {
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class).setup().get();
        decoded(screen, "041234500011", BarcodeFormat.UPC_A);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("041234500011", shadowOf(screen).getResultIntent().getStringExtra("barcode"));
    }
}
