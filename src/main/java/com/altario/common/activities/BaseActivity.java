/*
 * Abstract base for the app's screens that sets the theme, manages a banner ad, reacts to session
 * broadcasts and restores logging and config when the app returns from the background. onCreate
 * sets the theme from the OnShop2Grow preference, may redirect to the splash screen, and builds a
 * hidden ad view. Subclasses attach that view with loadAd, which stores the placement. Each
 * onResume loads the ad, logs notification clicks, registers the session receiver (onPause
 * unregisters it) and does the foreground restart work once onStop has flagged the app as
 * backgrounded. The delegate callbacks chain user update to clubs fetch to ClubsActivity, and show
 * alerts on errors.
 */
package com.altario.common.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.User;
import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.WSConstants;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.activities.AuthenticationActivity;
import com.altario.p2g.activities.ClubsActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.SessionSignInActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.BusinessConstants;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StartUpManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.business.callbacks.ClubsGetDelegate;
import com.altario.p2g.business.callbacks.UserRetrieveDelegate;
import com.altario.p2g.business.callbacks.UserUpdateDelegate;
import com.altario.p2g.fragments.PlanningMenuFragment;
import com.altario.p2g.fragments.dialogs.AppRatingDialogFragment;
import com.altario.s2g.activities.StoreLocatorActivity;
import com.altario.s2g.business.CartManager;
import com.altario.util.ActivityUtil;
import com.altario.util.AdParams;
import com.altario.util.AdViewHelper;
import com.altario.util.AppRatingConstants;
import com.altario.util.AppRatingUtils;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.HashMap;

/**
 * The Class BaseActivity.
 */
@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity implements
        FragmentManager.OnBackStackChangedListener, AppEventListener, ClubsGetDelegate,
        UserRetrieveDelegate, UserUpdateDelegate {
    /**
     * The current rating screen.
     */
    protected AppRatingConstants.AppRatingEnumScreens currentRatingScreen;
    /**
     * The adDisplayMode
     */
    protected short adDisplayMode = 1;
    /**
     * The adPlacement
     */
    protected short adPlacement;

    /**
     * Created in setupAdView during onCreate; used by onResume and by the failure-retry listener
     * to request ads.
     */
    AdViewHelper adViewHelper;
    /**
     * Rebuilt on every onResume; the retry listener reuses whatever value the latest resume
     * stored, so it is null if a load fails before the first resume.
     */
    AdParams adParams;
    /**
     * was Sent to Background
     */
    public boolean wasSentToBackGround;
    /**
     * The session receiver.
     */
    private BroadcastReceiver sessionReceiver;
    /**
     * Intent Filters
     */
    private IntentFilter signInFilter;
    /**
     * Both filters are created lazily once per activity and reused by every later
     * registerReceivers call.
     */
    private IntentFilter sessionSignInFilter;
    /**
     * The preferences.
     */
    private final SharedPreferences preferences = DataUtils.getAppPreferences();

    /**
     * The retry count
     */
    static int adRetryCount;
    /**
     * Built in onCreate and kept GONE until an ad loads; subclasses must add it to a layout
     * through loadAd before it can show.
     */
    public PublisherAdView adView;

    /**
     * Empty hook, registered with the fragment manager in onCreate so subclasses can override it
     * to react to back stack changes.
     */
    @Override
    public void onBackStackChanged() {

    }

    /**
     * If the notification is a beacon or geofence notification, log the notification click
     *
     * @param notificationID   Notification ID
     * @param typeNotification The type of notification see {@link TypeNotificationEnum}
     *
     */
    private void logNotificationClick(String notificationID, TypeNotificationEnum typeNotification) {
        // Only BEACON and GEOFENCE types are logged; any other type falls through and nothing is
        // recorded.
        if (typeNotification == TypeNotificationEnum.BEACON){
            // The placeholder in the label template is swapped for the ID, so ID "42" gives the
            // label "beacon_42".
            logNotificationEvent(notificationID, "Beacon", "beacon_[Notification ID]");
        }else if (typeNotification == TypeNotificationEnum.GEOFENCE){
            logNotificationEvent(notificationID, "Geofence", "geofence_[Notification ID]");
        }
    }

    /**
     * Log the notification event
     */
    private void logNotificationEvent(final String notificationID, final String googleAnalyticsCategory, final String googleAnalytics) {
        // The map is filled by an instance initializer in an anonymous HashMap subclass; -1 is
        // sent as the event value, as in every analytics map in this class.
        Logger.getInstance().logAnalytics(new HashMap(){
            {
                put("KeyEventCategory", googleAnalyticsCategory);
                put("KeyEventAction", "Notification clicked");
                put("KeyEventLabel", googleAnalytics.replace("[Notification ID]", notificationID));
                put("KeyEventValue", -1);
            }
        });
    }

    /**
     * Set up the adView
     */
    private void setupAdView() {
        // The counter is static, so building the ad view for a new activity also resets the retry
        // budget of any other live instance.
        adRetryCount = 0;
        // Width and height come from integer resources, so the ad size is fixed per build and not
        // per screen.
        AdSize adSize = new AdSize(getResources().getInteger(com.altario.AlbertsonsMarketCircular.R.integer.google_ads_width), getResources().getInteger(com.altario.AlbertsonsMarketCircular.R.integer.google_ads_height));
        adView = new PublisherAdView(BaseActivity.this);
        adView.setAdSizes(adSize);
        adViewHelper = new AdViewHelper();
        // The ad unit is chosen once, at creation, from the same preference as the theme; changing
        // the preference later does not affect this activity's ad view.
        if (!preferences.getBoolean("OnShop2Grow", false)) {
            adView.setAdUnitId(ConfigurationManager.getInstance().getAppSetting("AdUnitIdP2G"));
        } else {
            adView.setAdUnitId(ConfigurationManager.getInstance().getAppSetting("AdUnitIdS2G"));
        }
        adView.setAppEventListener(this);
        // Hidden until onAdLoaded makes it visible, so an empty slot takes no layout space while
        // loading or after failures.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Retry loading the ad a limited number of times.
                if (adRetryCount <= 2) {
                    // With the counter starting at 0, the check passes at 0, 1 and 2, so a failing
                    // ad is retried three times after the first attempt; at 3 retries stop.
                    ++adRetryCount;
                    // Retries reuse the params built by the latest onResume rather than building
                    // new ones.
                    adViewHelper.loadAd((BaseActivity)BaseActivity.this,adView, adParams);
                }
            }
        });
    }

    /**
     * Start logging
     */
    private void startLogging() {
        // Any exception from starting the logger is printed and swallowed, so a logging failure
        // never stops onResume.
        try {
            LoggerUtils.getInstance(getApplicationContext()).start(ConfigurationManager.getInstance().getSummaryMap());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Register receivers.
     */
    private void registerReceivers() {
        // The receiver is created once and reused; onResume registers it each time and onPause
        // unregisters it through ActivityUtil, so the two calls must stay paired.
        if (sessionReceiver == null) {
            sessionReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any open progress dialog is dismissed first, because both actions replace
                    // the current flow with an alert or a new screen.
                    ActivityUtil.dismissProgressDialog(BaseActivity.this);

                    // An invalid session forces the sign-out variant of the alert; the null
                    // message makes it fall back to getMessage().
                    if (intent.getAction().equalsIgnoreCase(BusinessConstants.BI_SESSION_ID_INVALID)) {
                        showSignInMessageAlert(true, null, false);
                    } else if (intent.getAction().equalsIgnoreCase(WSConstants.FILTER_SESSION_SIGN_IN_REQUIRED)) {
                        ActivityUtil.launchActivityWithAnimationAndFlags(BaseActivity.this, SessionSignInActivity.class, false, R.anim.slide_in_bottom, R.anim.no_slide, true);
                    }
                }
            };
        }
        if (signInFilter == null) {
            signInFilter = new IntentFilter(
                    BusinessConstants.BI_SESSION_ID_INVALID);
        }
        if (sessionSignInFilter == null) {
            sessionSignInFilter = new IntentFilter(
                    WSConstants.FILTER_SESSION_SIGN_IN_REQUIRED);
        }

        // The same receiver is registered twice, once per filter, so it gets both actions through
        // one onReceive.
        registerReceiver(sessionReceiver, signInFilter);
        registerReceiver(sessionReceiver, sessionSignInFilter);
    }

    /**
     * Show splash logo if necessary.
     */
    private void showSplashIfNeeded() {
        // When the app-level flag is set, a launch from a notification or deep link clears the
        // flag and continues; any other launch restarts at SplashActivity and exits, though
        // onCreate still goes on to build the ad view.
        if (((MWGApp) DataUtils.getContext()).isDebug()) {

            if (getIntent().getBooleanExtra("fromNotification", false)
                    || getIntent().getBooleanExtra("fromDeeplink", false)) {

                ((MWGApp) DataUtils.getContext()).setDebug(false);
            } else {

                Intent intent = new Intent(this, SplashActivity.class);
                // CLEAR_TOP removes activities above an existing SplashActivity instance in the
                // task before it is shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                exitApp();
            }
        }
    }

    /**
     * Refresh the planning menu.
     */
    protected void refreshPlanningMenu() {
        // The menu fragment is found by its class simple name as tag; if it is not attached,
        // nothing happens.
        PlanningMenuFragment menuFragment = (PlanningMenuFragment) getSupportFragmentManager().findFragmentByTag(PlanningMenuFragment.class.getSimpleName());
        if (menuFragment != null) {
            menuFragment.shouldShowS2GAlert();
        }
    }

    /**
     * Show P2G Navigation Alert.
     */
    public void showP2GNavigationAlert() {
        // The stored counter limits the confirmation dialog to five showings: counter 4 shows it
        // and stores 5, and from then on every call navigates straight home.
        int counter = preferences.getInt("P2GAlertMessageCounter", 0);

        if (counter <= 4) {
            // The counter goes up when the dialog is shown, not when it is answered, so choosing
            // No still uses one of the five showings.
            preferences.edit().putInt("P2GAlertMessageCounter", counter + 1).apply();


            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder
                    .setMessage(getString(R.string.message_enterP2GSection))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //log GA Analytics
                            Logger.getInstance().logAnalytics(new HashMap()
                            {{
                                put("KeyEventCategory", "mComm Home Navigation");
                                put("KeyEventAction", "Home Page");
                                put("KeyEventLabel", "Warning Continue Yes");
                                put("KeyEventValue", -1);
                            }});
                            // The cart timer is cancelled before leaving for the home screen, in
                            // both the dialog and the direct path.
                            CartManager.getInstance().cancelTimer();
                            //Go to the P2G Home page.
                            final Bundle bundle = new Bundle();
                            // HomeActivity receives menuVisible=true in its extras.
                            bundle.putBoolean("menuVisible", true);
                            ActivityUtil.launchActivityWithBundleAnimationAndFlags(BaseActivity.this, HomeActivity.class,
                                    true, bundle, R.anim.slide_out_right, R.anim.slide_in_left, true);
                        }
                    })
                    .setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //log GA Analytics
                            Logger.getInstance().logAnalytics(new HashMap()
                            {{
                                put("KeyEventCategory", "mComm Home Navigation");
                                put("KeyEventAction", "Home Page");
                                put("KeyEventLabel", "Warning Continue No");
                                put("KeyEventValue", -1);
                            }});
                        }
                    });

            AlertDialog alert = alertBuilder.create();
            alert.show();
        } else {
            //log GA Analytics
            Logger.getInstance().logAnalytics(new HashMap()
            {{
                // The direct path logs the same "Warning Continue Yes" event as confirming the
                // dialog, so the two can't be told apart in analytics.
                put("KeyEventCategory", "mComm Home Navigation");
                put("KeyEventAction", "Home Page");
                put("KeyEventLabel", "Warning Continue Yes");
                put("KeyEventValue", -1);
            }});

            CartManager.getInstance().cancelTimer();
            //Go to the P2G Home page.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("menuVisible", true);
            ActivityUtil.launchActivityWithBundleAnimationAndFlags(this, HomeActivity.class, true, bundle,
                    R.anim.slide_out_right,
                    R.anim.slide_in_left, true);
        }
    }

    /**
     * Show show please select a store Alert.
     */
    public void showPleaseSelectStoreAlert() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setMessage(R.string.message_selectStore)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Extras stored on the StoreManager are forwarded to the store locator
                        // when present; otherwise it is launched without extras.
                        if (StoreManager.getInstance().getExtras() != null) {
                            ActivityUtil.launchActivityWithBundleAnimationAndFlags((BaseActivity) BaseActivity.this, StoreLocatorActivity.class, false, StoreManager.getInstance().getExtras(), R.anim.slide_in_right, R.anim.slide_out_left, true);
                        } else {
                            ActivityUtil.launchActivityWithAnimationAndFlags((BaseActivity) BaseActivity.this, StoreLocatorActivity.class, false, R.anim.slide_in_right, R.anim.slide_out_left, true);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling clears the StoreManager delegate class, so no pending
                        // store-selection target is kept.
                        StoreManager.getInstance().setDelegateClass(null);
                    }
                })

                .setCancelable(false);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Show an alert that the ad products could not be loaded.
     */
    protected void showAdProductsFailedAlert() {

        // The OK button has no listener, so it only dismisses the alert.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setMessage(R.string.message_getAdProductsFailed)
                .setPositiveButton(R.string.alert_ok, null);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Exit the application.
     */
    protected void exitApp() {
        // finish() runs first so the ActivityUtil exit hook fires before MWGApp.killApp.
        this.finish();
        MWGApp.killApp();
    }

    /**
     * Gets the AdView for Banner Ads
     */
    public PublisherAdView getAdView() {
        return adView;
    }

    /**
     * Get boolean value for whether we are in S2G
     */
    protected boolean isShop2Grow() {
        // This is the same preference that selects the theme in onCreate and the ad unit in
        // setupAdView.
        return preferences.getBoolean("OnShop2Grow", false);
    }

    @Override
    public void finish() {
        // The ActivityUtil exit hook runs before the framework finishes the activity, for every
        // finish call including the one from exitApp.
        ActivityUtil.onAppActivityExit(BaseActivity.this);
        super.finish();
    }

    /**
     * Log GA Analytics to account for events in the Category Menu.
     */
    public void logCategoryMenuGAEvent(final String action, final String actionSource, final String label) {

        //log GA Analytics
        Logger.getInstance().logAnalytics(new HashMap()
        {{
            // The caller's strings go straight into the category, action and label fields.
            put("KeyEventCategory", action);
            put("KeyEventAction", actionSource);
            put("KeyEventLabel", label);
            put("KeyEventValue", -1);
        }});
    }

    /**
     * Log GA Analytics to account for events in the Header Items.
     */
    public void logCategoryHeaderGAEvent(final String action) {

        //log GA Analytics
        Logger.getInstance().logAnalytics(new HashMap()
        {{
            // Header events always use the fixed category and an empty label; only the action
            // varies.
            put("KeyEventCategory", "Header Navigation");
            put("KeyEventAction", action);
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});
    }

    /**
     * Log BI Analytics for menu item clicks.
     */
    public void logMenuBIEvent(LoggerEventId EventID, String actionSource) {
        //log BI Analytics
        Logger.getInstance().logEvent(EventID, "<ActionSource>" + actionSource + "</ActionSource>");

    }

    /**
     * Empty handler for app events from the ad view, which registers this activity as its listener
     * in setupAdView; subclasses may override.
     */
    @Override
    public void onAppEvent(String s, String s1) {

    }

    /**
     * Message shown in the sign-in alert when none is given.
     *
     * @return the default message
     */
    public String getMessage() {
        // Default sign-in alert text, used whenever showSignInMessageAlert gets a null message;
        // subclasses override it to give real text.
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme affects only views inflated after this call, so subclasses should call
        // setContentView after super.onCreate.
        setTheme(DataUtils.getAppPreferences().getBoolean("OnShop2Grow", false) ?
                R.style.MainTheme_S2G :
                R.style.MainTheme);

        // Default rating screen; subclasses can replace it before onResume, which passes it to
        // AppRatingUtils.shouldShowRating.
        currentRatingScreen = AppRatingConstants.AppRatingEnumScreens.RATING_DEFAULT_CLASS;

        // This may start the splash screen and kill the app, yet the steps below still run in that
        // case.
        showSplashIfNeeded();

        setupAdView();

        ActivityUtil.incrementActivityCount();

        // Registers this activity's onBackStackChanged with the support fragment manager.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onDestroy() {
        // The null check guards destroy in case creation did not reach setupAdView.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        // Pairs with registerReceivers in onResume, so the receiver only gets session broadcasts
        // while the activity is in the foreground.
        ActivityUtil.unregisterActivityReceiver(this, sessionReceiver);
        // The activity tracker is told of the pause before super.onPause, mirroring the resume
        // call made after super.onResume.
        Logger.getInstance().getActivityTracker().onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.getInstance().getActivityTracker().onActivityResumed(this);

        // The rating dialog is shown only when AppRatingUtils allows it for this screen and no
        // dialog with that tag is attached already, so repeated resumes don't stack dialogs.
        if (AppRatingUtils.shouldShowRating(this, currentRatingScreen)
                && getSupportFragmentManager().findFragmentByTag(AppRatingDialogFragment.class.getSimpleName()) == null) {
            AppRatingUtils.showAppRatingDialog(getSupportFragmentManager());
        }

        // The notification ID extra is removed after handling, so a later resume with the same
        // intent does not log the click again; with a null type nothing is logged but the extra is
        // still removed.
        if (getIntent().hasExtra("notificationID")) {
            TypeNotificationEnum typeNotification = (TypeNotificationEnum) getIntent().getSerializableExtra("typeNotification");
            if (typeNotification != null) {
                logNotificationClick(getIntent().getStringExtra("notificationID"), typeNotification);
            }
            getIntent().removeExtra("notificationID");
        }

        // A placement of -1 turns ads off for this screen; the short field defaults to 0, so ads
        // load unless a subclass sets -1. Ads reload on every resume with params rebuilt from the
        // current display mode and placement.
        if (adView != null && adPlacement != -1) {
            adParams = new AdParams.Builder()
                    .setDisplayMode(adDisplayMode)
                    .setPlacement(adPlacement)
                    .build();
            adViewHelper.loadAd(this, adView, adParams);
            adView.resume();
        }
        // Registered on every resume because onPause unregisters it.
        registerReceivers();

        // Set in onStop when the whole app went to the background; this restarts the logger, logs
        // the became-active event, refetches config with the next check skipped, and re-retrieves
        // the user if an email is stored.
        if (wasSentToBackGround) {
            startLogging();

            Logger.getInstance().logEvent(LoggerEventId.APPLICATION_BECAME_ACTIVE, null);
            StartUpManager.getInstance().setSkipNextCheck(true);
            StartUpManager.getInstance().fetchAppConfig();

            if (SignInManager.getInstance().hasUserEmail()) {
                UserManager.getInstance().retrieveUser(this);
            }
            // The flag is cleared so this restart work runs once per return to the foreground.
            wasSentToBackGround = false;
        }
    }

    @Override
    protected void onStop() {
        // Only a move of the whole app to the background counts; moving between the app's own
        // activities leaves logging running.
        if (ActivityUtil.isAppInBackground(this)) {
            wasSentToBackGround = true;
            Logger.getInstance().logEvent(LoggerEventId.APPLICATION_BECAME_INACTIVE, null);
            // The logger is stopped here and started again by startLogging on the next resume of
            // this same activity.
            Logger.getInstance().stop();
        }
        super.onStop();
    }


    /**********************************
     *            CALLBACKS
     **********************************/

    @Override
    public void handleGetClubsError(ErrorMessage errorMessage) {
        // Dismisses the progress dialog shown while clubs were fetched; the OK button has no
        // listener and only closes the alert.
        ActivityUtil.dismissProgressDialog(this);

        new AlertDialog.Builder(this)
                .setMessage(R.string.clubs_terms_get_connection_error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_ok), null)
                .show();
    }

    @Override
    public void handleGetClubsSuccess() {
        ActivityUtil.dismissProgressDialog(this);
        // A successful clubs fetch ends the chain started by onUserUpdatedWithSuccess by opening
        // ClubsActivity.
        ActivityUtil.launchActivityWithAnimationAndFlags(this, ClubsActivity.class, false, R.anim.slide_in_bottom, R.anim.no_slide, true);
    }

    @Override
    public void onUserUpdatedWithError(String message) {
        ActivityUtil.dismissProgressDialog(this);
        // The user is logged out before the alert appears; a blank server message is replaced with
        // the generic update-error string.
        UserManager.getInstance().logout();

        if (DataUtils.isBlank(message)) {
            message = getString(R.string.terms_user_update_error);
        }
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the alert sends the user to HomeActivity.
                ActivityUtil.launchActivityWithAnimationAndFlags(BaseActivity.this, HomeActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
            }
        }).show();
    }

    @Override
    public void onUserUpdatedWithSuccess() {
        // Passes this activity as the delegate, so the result arrives in handleGetClubsSuccess or
        // handleGetClubsError above.
        UserManager.getInstance().fetchStoreClubs(this, false);
    }

    @Override
    public void onUserRetrievedWithSuccess(User user) {
        // Applies the retrieved user's subscribed state; this is reached from the retrieveUser
        // call in onResume after a return from the background.
        DisplayUtils.applySubscribedState(this, user.getSubscribed());
    }

    /**
     * Retrieval errors are ignored, leaving the current subscribed state as it is.
     */
    @Override
    public void onUserRetrievedWithError() {

    }

    /**********************************
     *       S2G Sign-In Alert
     **********************************/

    /**
     * Shows an alert message to the user that a Sign-In is required.
     */

    public void showSignInMessageAlert(final boolean forceSignOut, String message, final boolean storeLocatorRequested) {
        // A null message falls back to getMessage(), which returns an empty string unless a
        // subclass overrides it.
        if (message == null) {
            message = getMessage();
        }
        // In the normal case, Sign In may ask for the store locator, and Cancel clears the
        // SignInManager target class and the store delegate. In the forced case, Sign In launches
        // with no extras, and Cancel clears the pending sign-in methods.
        if (!forceSignOut) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(this.getString(R.string.alert_signIn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both variants set the logged-in flag before opening the
                            // authentication screen.
                            SignInManager.getInstance().setLoggedIn(true);

                            Bundle extras = new Bundle();
                            // StoreLocator is true only if the caller asked for it and no store is
                            // selected yet; for example, if a store is already current, it is
                            // false even when requested.
                            extras.putBoolean("StoreLocator", storeLocatorRequested && StoreManager.getInstance().getCurrentStore() == null);
                            launchSignIn(extras);
                        }
                    })
                    .setNegativeButton(this.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignInManager.getInstance().setTargetClass(null);
                            StoreManager.getInstance().setDelegateClass(null);
                        }
                    }).create().show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(this.getString(R.string.alert_signIn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignInManager.getInstance().setLoggedIn(true);
                            launchSignIn(null);
                        }
                    })
                    .setNegativeButton(this.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the SignInManager's pending methods.
                            SignInManager.getInstance().getPendingMethods().clear();
                        }
                    }).create().show();
        }
    }

    /**
     * Launch Sign-In with the given extras.
     * If <code>extras</code> is null, Sign-In is launched without extras.
     */
    public void launchSignIn(Bundle extras) {
        // With extras, they are passed to AuthenticationActivity; with null, the same screen and
        // animations are used with no bundle.
        if (extras != null) {
            ActivityUtil.launchActivityWithBundleAnimation((BaseActivity) this, AuthenticationActivity.class, false, extras, R.anim.slide_in_bottom, R.anim.no_slide);
        } else {
            ActivityUtil.launchActivityWithAnimation((BaseActivity) this, AuthenticationActivity.class, false, R.anim.slide_in_bottom, R.anim.no_slide);
        }
    }

    /**
     * Attaches the banner ad to the layout with the given view id.
     *
     * @param adPlacement          integer adplacement
     * @param viewIdToAttachadView viewid
     */

    public void loadAd(int adPlacement, int viewIdToAttachadView) {

        // The view with this ID must be a LinearLayout or the cast throws. The ad view can have
        // only one parent, so each activity should attach it just once.
        LinearLayout adLayout = (LinearLayout) findViewById(viewIdToAttachadView);
        adLayout.addView(adView);

        // The int is narrowed to short, so values outside the short range wrap: 70000 becomes
        // 4464. The stored placement takes effect on the next onResume, which builds the ad
        // params.
        this.adPlacement = (short) adPlacement;
    }

    /**
     * Attaches the banner ad to the given layout.
     *
     * @param adPlacement  integer adplacement
     * @param linearLayout layout to attach the ad view to
     */
    public void loadAd(int adPlacement, LinearLayout linearLayout) {
        // Same as the ID-based overload but with the layout passed directly; the ad view still
        // must not already have a parent.
        linearLayout.addView(adView);
        this.adPlacement = (short) adPlacement;
    }
}
