/*
 * Shows the user's FSN, read from app preferences, together with its barcode image. When no
 * barcode is stored, it requests one from the injected UserFsnBarcode, shows a progress dialog and
 * waits on two broadcast receivers for a success or failure action. Whichever receiver fires
 * unregisters both and dismisses the dialog. onDestroy unregisters them again if they were ever
 * created. userFsnBarcode must be injected in onCreate before loadBarcode runs.
 */
package com.altario.p2g.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.BusinessConstants;
import com.altario.p2g.business.UserFsnBarcode;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.io.Serializable;
import java.util.HashMap;

import javax.inject.Inject;

public class FsnBarcodeActivity extends P2GSlideMainActivity {
    /**
     * Set by the Dagger component in onCreate and null until that call.
     */
    @Inject
    UserFsnBarcode userFsnBarcode;
    private String fsn;
    /**
     * The receivers and filters are created the first time a request is needed and reused by later
     * calls.
     */
    private BroadcastReceiver successReceiver;
    private BroadcastReceiver failureReceiver;
    private IntentFilter successFilter;
    private IntentFilter failureFilter;
    ImageView barcodeImage;

    // Shows the stored barcode, or requests it and waits for the result broadcast.
    private void loadBarcode() {
        if (userFsnBarcode.hasBarcode()) {
            showBarcode();
        } else {

            // The null checks let a repeated call reuse the same receiver and filter objects
            // instead of creating new ones.
            if (this.successReceiver == null) {
                successReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Both receivers are unregistered, since only one of the two outcomes is
                        // expected for a request.
                        unregisterReceivers();
                        showBarcode();
                        ActivityUtil.dismissDialog(FsnBarcodeActivity.this);
                    }
                };
            }

            if (this.successFilter == null) {
                this.successFilter = new IntentFilter(BusinessConstants.ACTION_FSN_BARCODE_SUCCESS);
            }

            if (this.failureReceiver == null) {
                this.failureReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unregisterReceivers();
                        // On failure the image is hidden, leaving only the FSN text on screen.
                        barcodeImage.setVisibility(View.GONE);
                        ActivityUtil.dismissDialog(FsnBarcodeActivity.this);
                    }
                };
            }

            if (this.failureFilter == null) {
                failureFilter = new IntentFilter(BusinessConstants.ACTION_FSN_BARCODE_FAILURE);
            }

            // Both receivers are registered before requestBarcode is called, so a broadcast sent
            // in response to the request finds them in place.
            ActivityUtil.showProgressDialog(this);
            this.registerReceiver(this.successReceiver, this.successFilter);
            this.registerReceiver(this.failureReceiver, this.failureFilter);
            userFsnBarcode.requestBarcode(this.fsn);
        }
    }

    /**
     * Called from either receiver and again from onDestroy, so it can run more than once for a
     * single request.
     */
    final void unregisterReceivers() {
        ActivityUtil.unregisterActivityReceiver(this, this.successReceiver);
        ActivityUtil.unregisterActivityReceiver(this, this.failureReceiver);
    }

    final void showBarcode() {
        Bitmap bitmap = userFsnBarcode.getBarcode();
        if (bitmap != null) {
            // DENSITY_NONE makes Android draw the bitmap without density scaling, so the barcode
            // keeps its pixel size.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            barcodeImage.setImageBitmap(bitmap);
            barcodeImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int setupAdView() {
        return R.layout.p2g_fsn_barcode_screen;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Must run before loadBarcode, which uses userFsnBarcode.
        MWGApp.getComponent().inject(this);

        findViewById(R.id.title_bar).setVisibility(View.GONE);
        // Falls back to an empty string when no FSN is stored; that value is still shown and
        // passed to requestBarcode.
        this.fsn = DataUtils.getAppPreferences().getString("UserFSN", "");
        TextView fsnTextView = (TextView) findViewById(R.id.fsn_barcode_screen_fsn_text);
        fsnTextView.setText(this.fsn);
        barcodeImage = (ImageView) findViewById(R.id.fsn_barcode_screen_barcode_image);

        loadBarcode();
    }

    @Override
    public void onDestroy() {
        // successReceiver is non-null only after a request was made, so a screen that showed a
        // stored barcode skips unregistering.
        if (this.successReceiver != null) {
            unregisterReceivers();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key the base class handles is consumed here; otherwise only a long press of MENU is
        // consumed.
        if (super.onKeyDown(keyCode, event))
            return true;

        return (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Two page views are logged on each resume, while the Lotame data uses only the FSN path.
        Logger.getInstance().logPageView("/planning/topshopper/");
        Logger.getInstance().logPageView("/general/FSN/");
        Logger.getInstance().logData(new HashMap<String, Serializable>() {
            {
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/general/FSN/");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }
        });
        if (!isFinishing()) {
            Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>" + FsnBarcodeActivity.class.getSimpleName() + "</Name>");
        }
    }
}
