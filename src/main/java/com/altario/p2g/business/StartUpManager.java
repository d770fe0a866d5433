/*
 * Runs the app's launch sequence through a lazily created singleton. Construction ensures a
 * persisted device GUID and applies the saved language. Attaching an activity fetches the remote
 * app config, and its completion merges the values into ConfigurationManager and starts beacon
 * setup on a background thread. Unless a skip was requested, it then walks a dialog chain: the
 * delete, download and new-app messages, then the version update prompt. That chain ends in a user
 * session check, whose delegate callbacks lead to a store lookup and a final store-status
 * broadcast, and every dialog runs on the activity most recently attached.
 */
package com.altario.p2g.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.User;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.p2g.apis.WSManagerAppConfigApi;
import com.altario.beacon.model.Configuration.ConfigurationBuilder;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.p2g.business.callbacks.UserRetrieveDelegate;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Implements both delegates so it can pass itself to UserManager.retrieveUser and
 * StoreManager.fetchStoreDetails and receive their results directly.
 */
final public class StartUpManager implements StoreDetailsDelegate, UserRetrieveDelegate {
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static StartUpManager instance = null;

    final Context context;
    final SharedPreferences preferences;
    /**
     * Replaced on each attachActivity call; every dialog and runOnUiThread call in the chain uses
     * whichever activity was attached last.
     */
    Activity activity;
    /**
     * One-shot flag: when it is true at config completion, the dialog chain and user check are
     * skipped and the flag is cleared, so only that single completion is affected.
     */
    boolean skipNextCheck;

    /**
     * Preferences and context must be assigned before ensureDeviceGuid and applyLanguage, since
     * both read from them.
     */
    private StartUpManager() {
        skipNextCheck = false;
        preferences = DataUtils.getAppPreferences();
        context = DataUtils.getContext();
        ensureDeviceGuid();
        applyLanguage();
    }

    public static StartUpManager getInstance() {
        if (instance == null) {
            instance = new StartUpManager();
        }
        return instance;
    }

    /**
     * The activity is stored before the fetch starts because the completion handler shows its
     * dialogs on it.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;

        // Perform the start up sequence
        fetchAppConfig();
    }

    /**
     * Takes effect only at the next config completion, which resets it to false after honouring
     * it.
     */
    public void setSkipNextCheck(boolean value) {
        this.skipNextCheck = value;
    }

    /**
     * An override name in its own private preferences file takes precedence; a blank or missing
     * override falls back to the retailer's AppConfigName setting.
     */
    public void fetchAppConfig() {
        // Check to see if there's an app.config.name override
        String appConfigName = context.getSharedPreferences("app.config.name.shared.preferences", Context.MODE_PRIVATE)
                                     .getString("app.config.name", null);

        if (DataUtils.isBlank(appConfigName)) {
            appConfigName = ConfigurationManager.getInstance().getRetailerSetting("AppConfigName");
        }

        // Read the config if available
        final String loadedAppConfigName = appConfigName;
        // The resolved name is copied to a final local so the anonymous handler can record it as
        // the last successful config name.
        WSManagerAppConfigApi.getInstance().fetchAppConfig(appConfigName, new WSCompletionHandler() {
            @Override
            public void onComplete(Object data, ErrorMessage error) {
                String errorMessage = null;

                // Retrieved app config
                if (data != null) {
                    // The success payload is cast unchecked to a string map; each entry is merged
                    // individually below.
                    Map<String, String> appProperties = (Map<String, String>) data;

                    // Remember the app config name that loaded successfully
                    preferences.edit()
                               .putString("LastSuccessfulAppConfigName", loadedAppConfigName)
                               .apply();

                    // Merge the properties
                    for (String key : appProperties.keySet()) {
                        String value = appProperties.get(key);

                        // Make sure the content service URL ends with a slash
                        if (key.equals("ContentServiceURL")) {
                            // ContentServiceURL is the only key whose value is normalised, so
                            // later code can append paths to it directly.
                            value = DataUtils.ensureTrailingSlash(appProperties.get(key));
                        }
                        // Each returned key overwrites the app setting of the same name; settings
                        // not present in the response are left untouched by this loop.
                        ConfigurationManager.getInstance().setAppSetting(key, value);
                    }

                    // Save the app configuration
                    ConfigurationManager.getInstance().saveAppProperties();

                } else {
                    // Log why the app config could not be read
                    switch (error.getCode()) {
                        // Code -1 is how the web service layer reports a missing connection here.
                        case -1:
                            errorMessage = "No Internet connection";
                            break;
                        case 404:
                            // On 404 the override name is deleted, so the next fetch falls back to
                            // the retailer's AppConfigName; errorMessage stays null in this case
                            // and null is what gets logged.
                            final SharedPreferences appConfigNamePref =
                                    context.getSharedPreferences("app.config.name.shared.preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor mEditor = appConfigNamePref.edit();
                            mEditor.remove("app.config.name");
                            mEditor.commit();
                            break;
                        default:
                            // For example, a 500 response produces the message "500 Unexpected
                            // response code".
                            errorMessage = String.format(Locale.getDefault(),
                                    "%d Unexpected response code", error.getCode());
                            break;
                    }

                    Logger.getInstance().logError(errorMessage);
                }

                // As soon as the app config request completes, set up Beacon in a new thread.
                startBeaconSetup();

                // Beacon setup has already started whether or not the config loaded; only the
                // dialog chain depends on the skip flag.
                if (!skipNextCheck) {
                    // Show any dialogs necessary
                    showStartUpDialogs();
                } else {
                    skipNextCheck = false;
                }
            }
        });
    }

    /**
     * Runs on a new thread so beacon configuration does not block the completion callback; it
     * reads settings after the merge above, so freshly loaded values are used.
     */
    final void startBeaconSetup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String retailerSetting = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
                String defaultRegionRadius = ConfigurationManager.getInstance().getAppSetting("OuterRegionRadius");

                String userGuid = "";
                // The beacon user id is the stored UserGuid only when a signed-in email exists;
                // otherwise an empty string is passed.
                if (SignInManager.getInstance().hasUserEmail()) {
                    // Get the user guid to feed to Beacon
                    userGuid = preferences.getString("UserGuid", "");
                }

                // Make the Beacon Configuration
                ConfigurationBuilder builder = new ConfigurationBuilder(retailerSetting, DataUtils.getAdvertisingId(), context.getPackageName(), context)
                        .setApiKey(ConfigurationManager.getInstance().getWsSetting("ProximityApiKey"))
                        .setBeaconEnabled(Boolean.parseBoolean(ConfigurationManager.getInstance().getAppSetting("BeaconEnabled")))
                        .setGeoEnabled(Boolean.parseBoolean(ConfigurationManager.getInstance().getAppSetting("GeoEnabled")))
                        .setUserId(userGuid);

                // The outer region radius is applied only when configured, leaving the builder's
                // own default otherwise.
                if (!DataUtils.isBlank(defaultRegionRadius)) {
                    builder.setOuterRegionRadius(defaultRegionRadius);
                }

                builder.build().apply();
            }
        }).start();
    }

    /**
     * Only the first non-blank of DisableAppDelete, DisableAppDownload and NewAppMessage is acted
     * on, and its value is the dialog text. The first two dialogs end the process on every button,
     * so the chain continues only through the new-app install path or the final else.
     */
    final void showStartUpDialogs() {

        if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("DisableAppDelete"))) {

            // Give the message to delete the app
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not cancelable, so the only way out is OK, which finishes the activity and
                    // exits the process.
                    new AlertDialog.Builder(activity)
                            .setMessage(ConfigurationManager.getInstance().getAppSetting("DisableAppDelete"))
                            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        } else if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("DisableAppDownload"))) {

            // Give the message to reinstall the app
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both buttons exit the process; the positive one first opens the store
                    // listing named by market_search_string in a new task.
                    new AlertDialog.Builder(activity)
                            .setMessage(ConfigurationManager.getInstance().getAppSetting("DisableAppDownload"))
                            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Update the app from the app store
                                    Uri uri = Uri.parse(activity.getString(R.string.market_search_string));
                                    Intent launchMarketApp = new Intent(Intent.ACTION_VIEW, uri);
                                    launchMarketApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    launchMarketApp.setData(uri);
                                    activity.startActivity(launchMarketApp);

                                    System.exit(0);
                                }
                            })
                            .setNegativeButton(context.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        } else if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("NewAppMessage"))) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This dialog has no dismiss option: the install button is the only way
                    // forward, and it is what continues the chain into checkAppUpdateState.
                    new AlertDialog.Builder(activity)
                            .setMessage(ConfigurationManager.getInstance().getAppSetting("NewAppMessage"))
                            .setPositiveButton(R.string.alert_install_now,
                                               new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       // Update the app from the app store
                                                       Uri uri = Uri.parse(activity
                                                               .getString(R.string.market_search_string));
                                                       Intent launchMarketApp = new Intent(Intent.ACTION_VIEW, uri);
                                                       launchMarketApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                       launchMarketApp.setData(uri);
                                                       activity.startActivity(launchMarketApp);

                                                       // If user downloads the app, reset new app counters to zero
                                                       ApplicationDatabaseAdapter.getInstance()
                                                               .resetVersionDisplayNumber();
                                                       // Clearing the count and date makes
                                                       // checkAppUpdateState treat the prompt as never
                                                       // shown, so if the version is still behind, a count
                                                       // of 0 passes the under-three test and the update
                                                       // prompt appears.
                                                       ApplicationDatabaseAdapter.getInstance().updateVersionDisplayDate((Date)null);
                                                       checkAppUpdateState();
                                                   }
                                               })
                            .setCancelable(false)
                            .create()
                            .show();

                    // Logged when the dialog is shown, not when the user taps install.
                    logNewAppMessageShown();
                }
            });
        } else {
            checkAppUpdateState();
        }
    }

    /**
     * Records the same display twice: as an analytics category/action pair and as a logger event
     * id.
     */
    final void logNewAppMessageShown() {
        Map<String, String> analyticsMetaData = new HashMap<String, String>();
        analyticsMetaData.put("KeyEventCategory", "Launch");
        analyticsMetaData.put("KeyEventAction", "NewAppMessageDisplayed");
        Logger.getInstance().logAnalytics(analyticsMetaData);

        Logger.getInstance().logEvent(LoggerEventId.NEW_APP_MESSAGE_DISPLAYED, null);
    }

    /**
     * Compares the installed version code with the configured LatestVersion and limits how often
     * the update prompt appears before always ending in checkUserSession.
     */
    private void checkAppUpdateState() {
        int currentVersion = DataUtils.getVersionCode();
        int latestVersion = DataUtils
                .parseIntOrDefault(ConfigurationManager.getInstance().getAppSetting("LatestVersion"));

        // Check if user has to upgrade app to the latest version.
        if (currentVersion < latestVersion) {
            // For example, with a stored count of 2 the prompt shows and the count becomes 3; on
            // the next launch 3 fails this test, so the prompt returns only once the last display
            // is over 30 days old.
            boolean underDisplayedThreeTimes =
                    ApplicationDatabaseAdapter.getInstance().getNewVersionDisplayNumber() < 3;

            boolean notViewed30DaysAgo;

            Date now = new Date();
            Date lastDisplayed = ApplicationDatabaseAdapter.getInstance().getNewVersionDisplayDate();

            // A null date means no display has been recorded, so the count alone decides.
            if (lastDisplayed == null) {
                notViewed30DaysAgo = false;
            } else {
                // Last displayed is more than 30 days ago
                notViewed30DaysAgo = new Date(lastDisplayed.getTime() +
                        (30L * 24 * 60 * 60 * 1000)).before(now);
            }

            if (underDisplayedThreeTimes || notViewed30DaysAgo) {
                // Increment the display number and note the date/time
                ApplicationDatabaseAdapter.getInstance().updateVersionDisplayDate(now);
                ApplicationDatabaseAdapter.getInstance().incrementVersionDisplayNumber();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // OK continues to the user check; the negative button, labelled
                        // update_app, opens the store and exits the process.
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.message_appUpdate)
                                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User has dismissed the message. Continue with a check user.
                                        checkUserSession();
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.update_app), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Update the app from the app store
                                        Uri uri = Uri.parse(activity.getString(R.string.market_search_string));
                                        Intent launchMarketApp = new Intent(Intent.ACTION_VIEW, uri);
                                        launchMarketApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        launchMarketApp.setData(uri);
                                        activity.startActivity(launchMarketApp);
                                        System.exit(0);
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
            } else {
                // Continue with a Check User
                checkUserSession();
            }
        } else {
            // up-to-date. Continue with a Check User
            ApplicationDatabaseAdapter.getInstance().resetVersionDisplayNumber();
            ApplicationDatabaseAdapter.getInstance().updateVersionDisplayDate(null);
            checkUserSession();
        }
    }

    /**
     * Ends the startup chain in one of three ways: broadcast user-not-found when no UserGuid is
     * stored, retrieve the user when a signed-in email exists, or broadcast the store status
     * directly.
     */
    final void checkUserSession() {
        String userGuid = preferences.getString("UserGuid", "");

        if (DataUtils.isBlank(userGuid)) {
            // No valid user is present
            context.sendBroadcast(new Intent(BusinessConstants.ACTION_USER_NOT_FOUND));
        } else if (SignInManager.getInstance().hasUserEmail()) {
            // Log the Lotame signed-in event
            final String userId = userGuid;
            // Built as an anonymous HashMap subclass initialised in place, carrying the event id,
            // chain id and user id.
            Logger.getInstance().logData(new HashMap() {{
                put("KeyEventId", LoggerEventId.LOTAME_SIGNED_IN);
                put("KeyLotameChainId",
                        ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
                put("KeyLotameUserId", userId);
            }});

            // The result arrives through onUserRetrievedWithSuccess or onUserRetrievedWithError
            // below.
            UserManager.getInstance().retrieveUser(this);
        } else {
            // Broadcast the store status
            broadcastStoreStatus();
        }
    }

    /**
     * The final step of the chain on every path that reaches it: the outcome depends only on
     * whether StoreManager currently holds a store.
     */
    private void broadcastStoreStatus() {
        if (StoreManager.getInstance().getCurrentStore() != null) {
            // Current store available
            context.sendBroadcast(new Intent(BusinessConstants.ACTION_STORE_AVAILABLE));
        } else {
            // Current store not available
            context.sendBroadcast(new Intent(BusinessConstants.ACTION_STORE_NOT_AVAILABLE));
        }
    }

    /**
     * Success and failure of the store lookup end the same way, because the broadcast reflects
     * whatever current store StoreManager holds afterwards.
     */
    @Override
    public void onStoreDetailsLoaded(Store store) {

        broadcastStoreStatus();
    }

    @Override
    public void onStoreDetailsFailed() {

        broadcastStoreStatus();
    }

    /**
     * Skips the lookup when the user has no timezone or a current store already exists. Otherwise
     * a saved StoreId is preferred, and the user's timezone value is passed as the lookup argument
     * only when no StoreId is saved.
     */
    @Override
    public void onUserRetrievedWithSuccess(User user) {
        // Update the store
        if (DataUtils.isBlank(user.getTimezone())
                || StoreManager.getInstance().getCurrentStore() != null) {

            broadcastStoreStatus();
        } else {
            // Try to obtain the current store from the saved store ID or the user
            String storeId = preferences.getString("StoreId", "");

            if (DataUtils.isBlank(storeId)) {
                StoreManager.getInstance().fetchStoreDetails(user.getTimezone(), this);
            } else {
                StoreManager.getInstance().fetchStoreDetails(storeId, this);
            }
        }
    }

    @Override
    public void onUserRetrievedWithError() {

        broadcastStoreStatus();
    }

    /**
     * The GUID is generated only when none is stored and is persisted, so every later launch
     * reuses the same value.
     */
    private void ensureDeviceGuid() {
        String deviceGuid = preferences.getString("DeviceGuid", "");
        if (DataUtils.isBlank(deviceGuid)) {
            deviceGuid = UUID.randomUUID().toString();
            preferences.edit().putString("DeviceGuid", deviceGuid).apply();
        }
    }

    /**
     * Uses the saved languageCode, falling back to the system locale's language code (for example
     * "en") when none has been saved.
     */
    private void applyLanguage() {
        String lang = context
                .getSharedPreferences("languageSharedPrefs", Context.MODE_PRIVATE)
                .getString("languageCode", Locale.getDefault().getLanguage());
        DisplayUtils.setLanguage(lang);
    }
}
