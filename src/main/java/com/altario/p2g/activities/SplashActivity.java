/*
 * Holds the launch screen while start-up runs, then moves on to the first real screen. onCreate
 * registers three broadcast receivers, for start-up complete, failure and fallback, and then
 * attaches itself to StartUpManager. Whichever broadcast arrives first unregisters all three,
 * hides the progress bar and launches the next activity. Completion chooses StoreLocatorActivity,
 * S2GFeaturedActivity or HomeActivity from the current store, a retailer setting and a saved
 * preference. Failure and fallback both go to HomeActivity, and only fallback skips the splash
 * analytics.
 */
package com.altario.p2g.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.business.BusinessConstants;
import com.altario.p2g.business.StartUpManager;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.activities.S2GFeaturedActivity;
import com.altario.s2g.activities.StoreLocatorActivity;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.HashMap;

public class SplashActivity extends Activity {

    ProgressBar progressBar;
    /**
     * Each receiver handles one start-up outcome; the first one to fire unregisters all three, so
     * only one outcome is acted on.
     */
    private BroadcastReceiver startupReceiver;
    private BroadcastReceiver failureReceiver;
    private BroadcastReceiver fallbackReceiver;

    /**
     * Called from each receiver and from onDestroy.
     */
    final void unregisterReceivers() {
        ActivityUtil.unregisterActivityReceiver(this, startupReceiver);
        ActivityUtil.unregisterActivityReceiver(this, failureReceiver);
        ActivityUtil.unregisterActivityReceiver(this, fallbackReceiver);
    }

    /**
     * Starts LoggerUtils with the configuration summary, then logs the app load, the splash page
     * view and a Lotame browse event. A failure while starting LoggerUtils is printed and
     * swallowed so the remaining events are still logged.
     */
    final void logSplashView() {

        try {
            LoggerUtils.getInstance(getApplicationContext()).start(ConfigurationManager.getInstance().getSummaryMap());
        } catch(Exception e) {
            e.printStackTrace();
        }

        Logger.getInstance().logEvent(LoggerEventId.APPLICATION_LOAD, null);

        final String url = "/general/splash/";
        Logger.getInstance().logPageView("/general/splash/");

        Logger.getInstance().logData(new HashMap() {
            {
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", url);
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }
        });
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MWGApp) DataUtils.getContext()).setDebug(false);
        setContentView(R.layout.common_launch_screen);

        // When this activity is not the task root and the intent is the launcher's MAIN intent, it
        // finishes at once and registers nothing, so its receivers stay null.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        progressBar = (ProgressBar)findViewById(R.id.progress_dialog);
        // Resets the activity counter and the cached preferences before start-up begins.
        ActivityUtil.resetActivityCount();
        ActivityUtil.clearCachedPreferences((Context) this);

        startupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                unregisterReceivers();
                progressBar.setVisibility(View.GONE);
                logSplashView();
                // StoreLocatorActivity is chosen only when no store is set and StartFromHomeScreen
                // equals "false" in any case. Otherwise the OnShop2Grow preference chooses
                // S2GFeaturedActivity over HomeActivity.
                if (StoreManager.getInstance().getCurrentStore() == null &&
                        ConfigurationManager.getInstance().getRetailerSetting("StartFromHomeScreen")
                                .equalsIgnoreCase(Boolean.toString(false))) {
                    ActivityUtil.launchActivity(SplashActivity.this, StoreLocatorActivity.class, true);
                }
                else {
                    if (DataUtils.getAppPreferences().getBoolean("OnShop2Grow", false))
                        ActivityUtil.launchActivityWithAnimationAndFlags(SplashActivity.this, S2GFeaturedActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
                    else
                        ActivityUtil.launchActivityWithAnimationAndFlags(SplashActivity.this, HomeActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);

                }
            }
        };

        failureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                unregisterReceivers();
                progressBar.setVisibility(View.GONE);
                logSplashView();
                ActivityUtil.launchActivityWithAnimationAndFlags(SplashActivity.this, HomeActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
            }
        };

        // Goes home like the failure receiver, but logs no splash view.
        fallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                unregisterReceivers();
                progressBar.setVisibility(View.GONE);
                ActivityUtil.launchActivityWithAnimationAndFlags(SplashActivity.this, HomeActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
            }
        };

        final IntentFilter startupFilter = new IntentFilter(BusinessConstants.ACTION_STARTUP_COMPLETE);
        final IntentFilter failureFilter = new IntentFilter(BusinessConstants.ACTION_STARTUP_FAILURE);
        final IntentFilter fallbackFilter = new IntentFilter(BusinessConstants.ACTION_STARTUP_FALLBACK);

        // Receivers are registered before attaching to StartUpManager, so any broadcast that
        // follows from the attach already has a listener.
        registerReceiver(startupReceiver, startupFilter);
        registerReceiver(failureReceiver, failureFilter);
        registerReceiver(fallbackReceiver, fallbackFilter);

        StartUpManager.getInstance().attachActivity(this);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back and long-press Menu are consumed so the splash cannot be left while start-up runs.
        if(keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the progress bar whenever the screen is paused.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // startupReceiver is null only when onCreate finished early on the duplicate-launch path,
        // where nothing was registered.
        if (startupReceiver != null) {
            unregisterReceivers();
        }
        super.onDestroy();
    }
}
