/*
 * Configures and starts the logging pipeline and acts as its data source for app, network and GPS
 * details. getInstance must be called first: it stores the application context and connects the
 * location client, whose callbacks keep lastLocation current. start maps the caller's
 * configuration keys onto the Logger's key names, builds the app info map and queues the
 * parameters with Logger. On the first run it also registers itself as the data source and starts
 * Logger, the web service manager and the network check period. The network and GPS getters return
 * null when there is nothing to report.
 */
package com.altario.logging;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.logging.utlis.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoggerUtils implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LoggerDataSource {
    private static LoggerUtils instance;
    /**
     * appContext and lastLocation are static and set along with the first instance; later
     * getInstance calls ignore their context argument.
     */
    private static Context appContext;

    private static String lastLocation;

    private Map apiData;

    private LoggerUtils() {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Clearing on failure makes getGpsInfo report nothing rather than a position from before
        // the failure.
        clearLocation();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known fix is used when there is one; only otherwise are updates requested, and
        // those arrive in onLocationChanged.
        Location location = GoogleServicesLocationManager.getInstance().getLastLocation();
        if (location != null) {
            updateLocation(location);
        } else {
            GoogleServicesLocationManager.getInstance().requestLocationUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            updateLocation(location);
        } else {
            clearLocation();
        }
    }

    /**
     * Each required key goes through getTypedValue, which throws when a key is missing or not a
     * String. That happens before anything is queued or apiData is rebuilt. PremiumPropertyId is
     * optional and becomes an empty string, which LoggerGtm treats as absent.
     */
    public void start(Map parameters) {
        Map loggerParameters = new HashMap();

        loggerParameters.put("KeyLoggingContext", appContext);
        loggerParameters.put("KeyGtmContainerId", getTypedValue(parameters, "GtmContainerId", String.class));
        loggerParameters.put("KeyUniversalAnalyticsId", getTypedValue(parameters, "UniversalAnalyticsId", String.class));
        loggerParameters.put("KeyLotameClientId", getTypedValue(parameters, "LotameClientId", String.class));
        loggerParameters.put("ErrorEventApiKey", getTypedValue(parameters, "ErrorEventApiKey", String.class));
        loggerParameters.put("ChainSDN", getTypedValue(parameters, "ChainSDN", String.class));
        loggerParameters.put("KeyPremiumId", getString(parameters, "PremiumPropertyId"));

        // Rebuilt on every start call, so a later call replaces what getAppInfo returns.
        apiData = buildApiData(parameters);
        Logger.getInstance().sendInBackground(loggerParameters);

        // The start-up block runs only while Logger is not running, so later start calls just
        // queue their parameters.
        if (!Logger.getInstance().isRunning()) {
            Logger.getInstance().setDataSource(this);
            VolleyWebServiceManager.getInstance().initialize(appContext);
            Logger.getInstance().start2();
            NetworkManager.getInstance(appContext).setCheckPeriod((String) getTypedValue(parameters, "NetworkStatusCheckPeriod", String.class));
        }
    }

    public static LoggerUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LoggerUtils();
            appContext = context;
            LoggerUtils.lastLocation = null;
            // The new instance is handed to the location client as both its connection and its
            // failure listener.
            GoogleServicesLocationManager.getInstance().buildClient(appContext, instance, instance);
            GoogleServicesLocationManager.getInstance().connect();
        }
        return instance;
    }

    /**
     * Returns an empty string, never null, for a missing or non-string value, so every app info
     * key is always present.
     */
    private String getString(Map parameters, String key) {
        String temp = "";

        if (parameters.get(key) != null && String.class.isInstance(parameters.get(key))) {
            temp = (String) parameters.get(key);
        }

        return temp;
    }

    /**
     * Unlike getString, this fails loudly. A missing or wrongly typed value raises an Exception
     * naming the key, which is rethrown unchecked through sneakyThrow, so any value returned is
     * non-null and an instance of expectedClass.
     */
    private Object getTypedValue(Map parameters, String key, Class expectedClass) {
        Object expectedValue = null;

        try {
            Object value = parameters.get(key);

            if (value != null) {
                if (expectedClass.isInstance(value)) {
                    expectedValue = value;
                }
                else {
                    throw new Exception("Expected type for key: " + key + " is: " + expectedClass.getCanonicalName() + " \n Found type: " + value.getClass().getCanonicalName());
                }
            }
            else {
                throw new Exception("Value for key: " + key + " is missing");
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return expectedValue;
    }

    @Override
    public Map getAppInfo() {
        return this.apiData;
    }

    @Override
    public Map getNetworkInfo() {
        // refresh only re-reads the network once its check period has passed, so this usually
        // returns cached values.
        NetworkManager.getInstance(appContext).refresh();

        Map networkStatusInfo = new HashMap();
        String networkStatus = NetworkManager.getInstance(appContext).getNetworkStatus();

        if (networkStatus != null) {
            networkStatusInfo.put("KeyApiNetworkStatus", networkStatus);
        }

        String ipAddress = NetworkManager.getInstance(appContext).getIpAddress();

        if (ipAddress != null) {
            networkStatusInfo.put("KeyApiNetworkIpAddress", ipAddress);
        }

        String ssid = NetworkManager.getInstance(appContext).getSsid();

        if (ssid != null) {
            networkStatusInfo.put("KeyApiNetworkSsid", ssid);
        }

        // An empty map becomes null, so callers see null when no status, address or SSID is known,
        // as before the first refresh.
        return networkStatusInfo.size() > 0 ? networkStatusInfo : null;
    }

    @Override
    public Map getGpsInfo() {
        // Null until a location has been recorded, and again after a connection failure or a null
        // update has cleared it.
        Map gpsInfo = null;

        if (lastLocation != null) {
            gpsInfo = new HashMap();
            gpsInfo.put("KeyApiGpsLocation", lastLocation);
        }

        return gpsInfo;
    }

    private Map buildApiData(Map parameters) {
        Map apiData = new HashMap();

        apiData.put("KeyApiAppId", getString(parameters, "AppGuid"));
        apiData.put("KeyApiAppName", getString(parameters, "AppName"));
        apiData.put("KeyApiUserId", getString(parameters, "UserGuid"));
        apiData.put("KeyApiChainId", getString(parameters, "ChainID"));
        apiData.put("KeyApiDeviceId", getString(parameters, "DeviceGuid"));
        apiData.put("KeyApiStoreId", getString(parameters, "StoreId"));
        apiData.put("KeyApiStoreGroupId", getString(parameters, "StoreGroupID"));
        apiData.put("KeyApiAIG", getString(parameters, "AIG"));
        apiData.put("KeyApiSessionGUID", getString(parameters, "SessionGUID"));
        // The version name and code come from the installed app through Utils, not from the start
        // parameters.
        apiData.put("KeyApiAppVersion", Utils.getVersionName(appContext));
        apiData.put("KeyApiAppVersionCode", Utils.getVersionCode(appContext));

        return apiData;
    }

    private void updateLocation(Location location) {
        if (location != null) {
            // Six decimals, so 40.7128, -74.006 gives "40.712800, -74.006000". Locale.US is
            // used, so the decimal separator is always a point.
            lastLocation = String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
        }
    }

    private void clearLocation() {
        lastLocation = null;
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
