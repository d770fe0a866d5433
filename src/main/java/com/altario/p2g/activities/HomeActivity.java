/*
 * Builds the home screen: on creation it clears the "OnShop2Grow" preference, resets the activity
 * count, hides the title bar, sets up the ad carousel at placement 1, and shows optional entry
 * tiles according to retailer configuration. A quick menu fragment is added on first creation. A
 * one-time sign-in alert is offered to users with no stored email, and the "SignInAlertShown" flag
 * in the shared preferences keeps later launches from showing it again. Each resume logs a page
 * view and a data event for the planning screen.
 */
package com.altario.p2g.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.common.activities.BaseAdCarouselActivity;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.fragments.QuickMenuFragment;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.FragmentUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends BaseAdCarouselActivity {

    /**
     * App-wide preferences that onCreate and showSignInAlert both read and write; the
     * "SignInAlertShown" flag kept here decides whether the sign-in alert can appear on later
     * launches.
     */
    private final SharedPreferences preferences3 = DataUtils.getAppPreferences();

    @Override
    protected int setupAdView() {
        // Layout resource that the base carousel activity inflates for this screen.
        return R.layout.p2g_featured;
    }

    @Override
    public void onBackPressed() {
        // Skips the base class back handling and just finishes the activity.
        finish();
    }

    /**
     * Sets up the home screen and shows the sign-in alert when it has not been shown yet.
     *
     * @param savedInstanceState the saved state, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the flag every time the home screen is created; apply() writes it to disk
        // asynchronously.
        preferences3.edit().putBoolean("OnShop2Grow", false).apply();
        ActivityUtil.resetActivityCount();
        super.onCreate(savedInstanceState);

        onSuccess();

        // The drawer opens only when the extra is present and true; a missing extra falls back to
        // false.
        if (getIntent().hasExtra("menuVisible") && getIntent().getBooleanExtra("menuVisible", false)) {
            toggleDrawer();
        }
        final View titleBar = findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);

        // Assigned before setup runs, so that call sees placement 1.
        adPlacement = 1;
        ViewPager adViewPager = (ViewPager) findViewById(R.id.ad_view_pager);
        // Sets up the carousel with the pager and the welcome image as its drawable.
        setup(adViewPager, R.drawable.brandable_welcome_image);

        // The tile appears only when this retailer setting is non-blank; the setting's value is
        // used for nothing else here.
        if (!DataUtils.isBlank(ConfigurationManager.getInstance().getRetailerSetting("P2G_MyMixxPosition"))) {
            // This container is shared with the weekly ad block below, so either configuration can
            // make it visible.
            findViewById(R.id.my_mixx_feature_screen_layout).setVisibility(View.VISIBLE);
            ImageButton myMixx = (ImageButton) findViewById(R.id.home_myMixx_imageButton);
            myMixx.setVisibility(View.VISIBLE);
            myMixx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.launchActivityWithAnimation(HomeActivity.this, MyMixxActivity.class, false,
                            R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        if (ConfigurationManager.getInstance().getAppFlag("ShowWeeklyAdOnHome")) {
            findViewById(R.id.my_mixx_feature_screen_layout).setVisibility(View.VISIBLE);
            RelativeLayout weeklyAd = ButterKnife.findById(this, R.id.home_myMixxCircular_layout);
            weeklyAd.setVisibility(View.VISIBLE);
            weeklyAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no store selected, the circular screen is stored on StoreManager as the
                    // delegate class and the store-selection alert is shown instead; otherwise the
                    // circular opens directly.
                    if (StoreManager.getInstance().getCurrentStore() == null) {
                        StoreManager.getInstance().setDelegateClass(CircularPageViewActivity.class);
                        showPleaseSelectStoreAlert();
                    } else {
                        ActivityUtil.launchActivityWithAnimationAndFlags(HomeActivity.this, CircularPageViewActivity.class, false,
                                R.anim.slide_in_right, R.anim.slide_out_left, true);
                    }
                }
            });
        }

        //Show Quick Menu, unless one was restored from saved state
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragment, so adding it
            // again would stack a duplicate.
            FragmentUtil.commitFragment(getSupportFragmentManager(), new QuickMenuFragment(), R.id.quick_menu_container, null, false, false);
        }

        //Show sign in dialog if not already shown
        if (!preferences3.getBoolean("SignInAlertShown", false)) {
            if (!com.altario.p2g.business.SignInManager.getInstance().hasUserEmail()) {
                showSignInAlert();
            }
        }
    }

    // Loads the AsyncTask class here, ignoring any failure.
    private void onSuccess() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable localThrowable) {
            return;
        }
    }

    private void showSignInAlert() {
        // Marks the alert as not done while the dialog is open; the positive button and the cancel
        // path both set it back to true.
        DataUtils.setSignInAlertDone(false);

        // The page view and the data event are logged before the dialog is built.
        Logger.getInstance().logPageView("/general/new user popup/");
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/general/new user popup/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        // A title-less dialog that uses the retailer modal layout, with the benefit statement
        // inflated into its stub.
        final Dialog alertSignInDialog = new Dialog(HomeActivity.this, R.style.BenefitDialogTheme);
        alertSignInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertSignInDialog.setContentView(R.layout.p2g_retailer_custom_modal_alert);

        ViewStub dialogContent = (ViewStub) alertSignInDialog.findViewById(R.id.dialog_stub);
        dialogContent.setLayoutResource(R.layout.p2g_benefit_statement_alert_content);
        dialogContent.inflate();

        alertSignInDialog.show();

        final Button positive = (Button) alertSignInDialog.findViewById(R.id.retailer_custom_modal_positive_button);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so this path records only the "Sign
                // In / Register" event. HomeActivity is set as the sign-in target before the
                // authentication screen launches.
                alertSignInDialog.dismiss();
                DataUtils.setSignInAlertDone(true);

                com.altario.p2g.business.SignInManager.getInstance().setTargetClass(com.altario.p2g.activities.HomeActivity.class);
                ActivityUtil.launchActivityWithAnimation(HomeActivity.this, AuthenticationActivity.class, false,
                        R.anim.slide_in_right, R.anim.slide_out_left);


                Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                    put("KeyEventCategory", "Register Home");
                    put("KeyEventAction", "Sign In / Register");
                    put("KeyEventLabel", "");
                    put("KeyEventValue", -1);
                }});
            }
        });

        final Button negative = (Button) alertSignInDialog.findViewById(R.id.retailer_custom_modal_negative_button);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() fires the cancel listener below, so the negative button follows the
                // same path as a back press.
                alertSignInDialog.cancel();
            }
        });

        alertSignInDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Handles every way of cancelling: it marks the alert done and logs "Just Browse".
                DataUtils.setSignInAlertDone(true);
                DataUtils.setSignInAlertDone(true);


                Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                    put("KeyEventCategory", "Register Home");
                    put("KeyEventAction", "Just Browse");
                    put("KeyEventLabel", "");
                    put("KeyEventValue", -1);
                }});
            }
        });

        // Saved right after show(), so the alert counts as shown even if the user never answers
        // it.
        preferences3.edit().putBoolean("SignInAlertShown", true).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.getInstance().logPageView("/planning/");

        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/planning/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        // When the base class reports that the splash is showing, a new Timer is stored in the
        // inherited timer field and a task is scheduled 2000 ms later.
        if (showSplashIfNeeded()) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                }
            }, 2000L);
        }

    }


}
