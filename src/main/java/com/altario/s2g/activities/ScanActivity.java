/*
 * Lets the user scan one barcode and hands it back to the caller. onCreate picks a store value,
 * creates the scanner fragment in raw scan mode with this activity as its delegate, and adds it to
 * the camera layout. A one-shot layout listener then sizes the scan area once the layout has real
 * dimensions. Session credentials reach the fragment through onSessionToken, and a null data map
 * disables scanning and shows an alert. The first barcode reported ends the activity with
 * RESULT_OK.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.AnonymousSessionTokenDelegate;
import com.altario.p2g.business.StoreManager;
import com.altario.scan.BarCodeScannerFragment;
import com.altario.scan.access.WebServiceError;
import com.altario.scan.callback.ScanDelegate;
import com.altario.scan.model.Product;
import com.altario.scan.util.ScanTypeEnum;

import java.util.Map;

/**
 * Simple activity that assists with barcode scanning. The scanned barcode is returned
 * to the caller in the "barcode" extra.
 */
public class ScanActivity extends FragmentActivity implements AnonymousSessionTokenDelegate, ScanDelegate {
	private FrameLayout cameraLayout;
	/**
	 * Created in onCreate before any callback can arrive; every delegate method below assumes it
	 * is set.
	 */
	private BarCodeScannerFragment scannerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.s2g_scan_fragment);

		String store;
		if (StoreManager.getInstance().getCurrentStore() != null) {
			store = StoreManager.getInstance().getCurrentStore().getStreet();
		} else {
			// If for some reason there isn't a store fall back to the default pseudo store.
			store = ConfigurationManager.getInstance().getRetailerSetting("DefaultPseudoStoreID");
		}

		scannerFragment = BarCodeScannerFragment.newInstance(store, ScanTypeEnum.RAW_SCAN);

		scannerFragment.setScanDelegate(this);

		cameraLayout = (FrameLayout) findViewById(R.id.cameraLayout);
		// Registered before the fragment transaction because the listener only fires after layout,
		// when the camera layout has a nonzero width and height to size the scan area from.
		registerLayoutListener();

		getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, scannerFragment).commit();
	}

	@Override
	public void onSessionToken(Map dataMap, ErrorMessage errorMessage) {
		if (dataMap != null) {
			String authToken = (String) dataMap.get("authorization_token");
			String authSecret = (String) dataMap.get("authorization_secret");

			// Credentials go to the fragment only when both values are present. If either is
			// missing nothing happens: no alert, and scanning is left as it was.
			if (authToken != null && authSecret != null) {
				scannerFragment.setSessionCredentials(authToken, authSecret);
			}
		} else {
			showAlert(getString(R.string.message_genericConnectionError));
			scannerFragment.setScanningEnabled(false);
		}
	}

	@Override
	public void onBarcodeScanned(String barCode) {
		// The launching intent is reused as the result, so any extras the caller passed come back
		// alongside the barcode.
		Intent returnIntent = getIntent();
		returnIntent.putExtra("barcode", barCode);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	@Override
	public void onSuccess() { }
	// We don't care about the product scan results here.
	@Override
	public void onProductResult(Product product, WebServiceError error) {}

	public void showAlert(String message) {
		new AlertDialog
				.Builder(this)
				.setPositiveButton(R.string.alert_ok, null)
				.setMessage(message)
				.setCancelable(true)
				.create()
				.show();
	}

	// Center the barcode scan area, 90% of the camera layout's size, inside the camera layout.
	final void updateScanArea() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int scanBoxHeight = findViewById(R.id.cameraLayout).getHeight();
		int scanBoxWidth = findViewById(R.id.cameraLayout).getWidth();
		// Example: a 1000 by 600 layout gives a width of 900 and a height of 540, so the rectangle
		// is left 50, top 30, right 950, bottom 570, with equal margins on opposite sides.
		int height = (int)(scanBoxHeight * 0.9);
		int width = (int)(scanBoxWidth * 0.9);
		Rect scanRects = new Rect((scanBoxWidth - width) / 2, (scanBoxHeight - height) / 2, (scanBoxWidth - width) / 2 + width, (scanBoxHeight - height) / 2 + height);

		scannerFragment.setScanArea(scanRects);
	}

	private void registerLayoutListener() {
		ViewTreeObserver vto;
		vto = cameraLayout.getViewTreeObserver();

		// If the observer is no longer alive, no listener is added and the scan area is never set.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call so updateScanArea runs only
					// once. removeOnGlobalLayoutListener exists only from Jelly Bean, so older
					// versions use the deprecated name.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						//noinspection deprecation
						cameraLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						cameraLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					updateScanArea();
				}
			});
		}
	}
}
