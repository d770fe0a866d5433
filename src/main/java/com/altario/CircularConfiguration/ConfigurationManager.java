/*
 * Loads the app's configuration from raw resources into four Properties sets (retailer, web
 * service, app and feature) and serves them through one lazily built instance. The private
 * constructor does all the work in order. It compares the version code saved in its own
 * SharedPreferences file with the current one and loads retailer and feature settings. On a
 * version change it rebuilds app settings from the raw app config and copies a saved state file
 * into app preferences; otherwise it reads app settings from internal storage. It then stores
 * retailer settings, may clear preferences, loads web service settings and applies the content
 * service URL.
 */
package com.altario.CircularConfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import com.altario.util.DataUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationManager {

    /**
     * Retailer settings are read from the raw retailer config on every construction and then
     * stored to internal storage under retailerFileName.
     */
    Properties retailerProps;
    private Properties wsProps;
    /**
     * App settings come either from the raw app config after a version change or from the internal
     * file named appFileName. setAppSetting changes them in memory only, until saveAppProperties
     * writes them.
     */
    private Properties appProps;
    private Properties featureProps;


    private String retailerFileName;
    private String appFileName;
    /**
     * True when no version code had been saved or the saved one is lower than the current one. It
     * gates the app merge, the state copy and the ResetUser clear.
     */
    private boolean versionChanged;
    /**
     * App preferences taken when the instance is built. getSummaryMap reads user, device and store
     * ids from here, and the ResetUser step clears it.
     */
    final SharedPreferences prefs = DataUtils.getAppPreferences();
    private static ConfigurationManager instance = null;


    //prevent creation outside via private constructor
    private ConfigurationManager(){
        // Without a context nothing loads and every set stays null. Since getInstance caches the
        // instance, later calls keep getting that empty one.
        if(DataUtils.getContext() != null) {
            // -1 means no version code has been saved yet.
            int savedVersionCode = getSavedVersionCode();
            try {
                // A failure here is only printed, and loading goes on with retailerFileName null.
                retailerFileName = DataUtils.getContext().getResources().getResourceEntryName(R.raw.retailer_config);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            try {

                // On a first run the current code is stored and treated as a change, so the app
                // settings are built from the raw resource. After this, savedVersionCode equals
                // the current code and the later comparison stays false.
                if (savedVersionCode == -1) {
                    savedVersionCode = DataUtils.getVersionCode();
                    saveVersionCode(savedVersionCode);
                    versionChanged = true;
                }
                appFileName = DataUtils.getContext().getResources().getResourceEntryName(R.raw.app_config);
                // Retailer and feature settings always come fresh from raw resources, whatever the
                // version.
                InputStream rawStream = DataUtils.getContext().getResources().openRawResource(R.raw.retailer_config);
                retailerProps = new Properties();
                retailerProps.load(rawStream);

                rawStream.close();

                featureProps = new Properties();
                rawStream = DataUtils.getContext().getResources().openRawResource(R.raw.feature_config);
                featureProps.load(rawStream);
                rawStream.close();


                int newVersion = DataUtils.getVersionCode();

                // Only an upgrade counts. Saved 41 with current 42 marks a change and stores 42,
                // while saved 43 with current 42 keeps the stored code and falls through to
                // reading the saved app file.
                if (savedVersionCode < newVersion) {
                    versionChanged = true;
                    saveVersionCode(newVersion);
                }

                if (versionChanged) {
                    // mergeProperties returns the raw app config's keys and values and saves them,
                    // or copies the raw file if no internal copy exists yet.
                    appProps = mergeProperties(R.raw.app_config, appFileName);
                    try {
                        // The state file in internal storage is named by the resource entry name
                        // of state_config. If it is absent, the exception is caught here and the
                        // copy is skipped without stopping the rest of the constructor.
                        FileInputStream fis = DataUtils.getContext().openFileInput(DataUtils.getContext().getResources().getResourceEntryName(R.raw.state_config));
                        Properties stateProperties = new Properties();
                        stateProperties.load(fis);

                        fis.close();

                        SharedPreferences.Editor prefsEditor = DataUtils.getAppPreferences().edit();

                        Enumeration<Object> keys = stateProperties.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            String value = stateProperties.getProperty(key);
                            // Blank values are skipped, so they never overwrite a stored
                            // preference. The three named flags are stored as booleans, where only
                            // "true" in any case gives true. The two counters are stored as ints,
                            // and every other key as a string.
                            if (!DataUtils.isBlank(value)) {
                                switch (key) {
                                    case "OnShop2Grow":
                                    case "SignInAlertShown":
                                    case "UserAlreadyAuthenticated":
                                        prefsEditor.putBoolean(key, Boolean.parseBoolean(value));
                                        break;
                                    case "P2GAlertMessageCounter":
                                    case "S2GAlertMessageCounter":
                                        // A non-numeric counter throws here and the catch below
                                        // takes it, so apply is never reached and none of the
                                        // state values are saved.
                                        prefsEditor.putInt(key, Integer.parseInt(value));
                                        break;
                                    default:
                                        prefsEditor.putString(key, stateProperties.getProperty(key));
                                        break;
                                }
                            }
                        }
                        prefsEditor.apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Without a version change, the app settings come only from the internal file.
                    // If that file is missing, the exception ends the whole outer try, so the
                    // retailer store, ResetUser check, web service load and content URL step are
                    // all skipped.
                    FileInputStream fis = DataUtils.getContext().openFileInput(appFileName);
                    appProps = new Properties();
                    appProps.load(fis);

                    fis.close();

                }

                // Written every time, so the internal retailer file mirrors the raw retailer
                // config of the installed version.
                FileOutputStream fos = DataUtils.getContext().openFileOutput(retailerFileName, Context.MODE_PRIVATE);
                retailerProps.store(fos, "");
                fos.close();

                // Preferences are cleared only on a version change and only when ResetUser is
                // exactly "true"; "TRUE" or "yes" leave them alone.
                if (versionChanged && !DataUtils.isBlank(getAppSetting("ResetUser")) && getAppSetting("ResetUser").equals(Boolean.toString(true))) {
                    prefs.edit().clear().apply();
                }

                // Loaded last, so if an earlier step throws, wsProps stays null and getWsSetting
                // returns null.
                wsProps = new Properties();
                InputStream wsStream = DataUtils.getContext().getResources().openRawResource(R.raw.ws_config);
                wsProps.load(wsStream);

                wsStream.close();

                // Needs appProps already set, which is why it runs after the app settings are
                // loaded.
                applyContentServiceUrl();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the instance on the first call and returns the same one afterwards, so all the
     * loading and file writes in the constructor happen once per process.
     */
    public static ConfigurationManager getInstance(){
        if(instance == null){
            instance = new ConfigurationManager();
        }
        return instance;
    }

    /**
     * Reconciles a stored properties file with a raw resource. Stored keys missing from the
     * resource are removed and resource keys missing from storage are added. For the app file,
     * every remaining key also takes the resource value, so stored {A=1, B=2} and raw {B=3, C=4}
     * give {B=3, C=4}; for any other file, existing values stay. The file is rewritten only when
     * something changed. Other errors are printed and return what was loaded so far, possibly
     * null.
     */
    private Properties mergeProperties(int resourceId, String File){
        Properties props = null;
            try {
                FileInputStream fis = DataUtils.getContext().openFileInput(File);
                props = new Properties();
                props.load(fis);

                fis.close();

                InputStream rawStream = DataUtils.getContext().getResources().openRawResource(resourceId);
                Properties newProps = new Properties();
                newProps.load(rawStream);

                rawStream.close();

                String key, value;
                Enumeration<Object> keys = props.keys();
                boolean changed = false;
                // check for keys to be removed from app state
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();

                    if (!newProps.containsKey(key)) {
                        //remove property no longer in app.config
                        props.remove(key);
                        changed = true;
                    }
                }
                keys = newProps.keys();
                // check for keys to be added to state
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    value = newProps.getProperty(key);

                    if (!props.containsKey(key)) {
                        //add new property to existing app config from updated app.config
                        props.setProperty(key, value);
                        changed = true;
                    }
                }
                if (File.equals(appFileName)) {
                    keys = newProps.keys();
                    // check for keys to be updated in state
                    while (keys.hasMoreElements()) {
                        key = (String) keys.nextElement();
                        value = newProps.getProperty(key);

                        if (props.containsKey(key)) {
                            //update property in app config from updated app.config
                            props.setProperty(key, value);
                            changed = true;
                        }
                    }
                }

                if (changed) {
                    FileOutputStream fos = DataUtils.getContext().openFileOutput(File, Context.MODE_PRIVATE);
                    props.store(fos, "");
                    fos.close();
                }

            } catch (FileNotFoundException e) {
                // No internal copy exists yet, so the raw resource is copied to the file and
                // returned as is.
                props = copyRawResourceToFile(resourceId, File);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return props;
    }

    /**
     * commit writes before returning, unlike apply, so the new code is stored before the
     * constructor goes on.
     */
    private void saveVersionCode(int versionCode) {
        SharedPreferences.Editor savedVersionEditor = DataUtils.getContext().getSharedPreferences("version.code.shared.preferences", Context.MODE_PRIVATE).edit();
        savedVersionEditor.putInt("version.code.key.shared.preferences",versionCode);
        savedVersionEditor.commit();

    }

    /**
     * Loads a raw resource and writes it to the named internal file. Returns the loaded set, or
     * null if the resource cannot be opened; a failed write is printed and the loaded set is still
     * returned.
     */
    private Properties copyRawResourceToFile(int resourceId, String fileName){
        Properties props = null;
        try {
            InputStream rawStream = DataUtils.getContext().getResources().openRawResource(resourceId);
            props = new Properties();
            props.load(rawStream);

            rawStream.close();

            FileOutputStream fos = DataUtils.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            props.store(fos, "");
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return props;

    }

    /**
     * Passes ContentServiceURL to DataUtils when the app settings contain that key, then saves the
     * app settings. With no such key, nothing is written.
     */
    private void applyContentServiceUrl() {
        boolean changed = false;
        for(Object key : appProps.keySet()){
               if((key.equals("ContentServiceURL"))){
                   DataUtils.setContentServiceUrl(appProps.getProperty((String)key));
                   changed = true;
               }
        }
        if(changed){
            saveAppProperties();
        }
    }

    private int getSavedVersionCode(){
        SharedPreferences savedVersion = DataUtils.getContext().getSharedPreferences("version.code.shared.preferences", Context.MODE_PRIVATE);
        return savedVersion.getInt("version.code.key.shared.preferences",-1);
    }

    public String getAppSetting(String key){
        return appProps != null ? appProps.getProperty(key) : null;
    }

    /**
     * Only a missing key (null) gives the default; an empty value is returned as is.
     */
    public String getAppSettingOrDefault(String key, String defaultValue){
        String value = getAppSetting(key);
        if(value==null) value = defaultValue;
        return value;
    }

    public String getRetailerSetting(String key){
        return retailerProps != null ? retailerProps.getProperty(key) : null;
    }

    /**
     * Writes every app setting to the internal app file, replacing it. Failures are printed.
     */
    public void saveAppProperties(){
        try {
            FileOutputStream fos = DataUtils.getContext().openFileOutput(appFileName, Context.MODE_PRIVATE);
            appProps.store(fos, "");
            fos.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Only existing keys are changed and null values are ignored, so no new keys can be added. The
     * change is not written until saveAppProperties runs.
     */
    public void setAppSetting(String name, String value){
        if(appProps.containsKey(name) && value != null)
        appProps.setProperty(name,value);
    }

    public boolean isVersionChanged() {
        return versionChanged;
    }

    /**
     * True only when DataUtils.parseIntOrDefault yields a number above zero; false when retailer
     * settings never loaded.
     */
    public boolean hasRetailerNumber(String key){
        return retailerProps != null ? DataUtils.parseIntOrDefault(retailerProps.getProperty(key)) > 0 : false;
    }

    /**
     * Builds a fresh map of selected settings and ids. Preference values default to "", and
     * StoreGroupID defaults to "" when missing and to null when retailer settings never loaded.
     * Other missing keys map to null.
     */
    public Map getSummaryMap(){
        Map forLogging;
        forLogging = new HashMap(){{
            put("GtmContainerId", getInstance().getAppSetting("GtmContainerId"));
            put("UniversalAnalyticsId", getInstance().getAppSetting("UniversalAnalyticsId"));
            put("LotameClientId", getInstance().getAppSetting("LotameClientId"));
            put("NetworkStatusCheckPeriod", getInstance().getAppSetting("NetworkStatusCheckPeriod"));
            put("ChainID", getInstance().getRetailerSetting("ChainID"));
            put("AppGuid", getInstance().getRetailerSetting("AppGuid"));
            put("AppName", getInstance().getRetailerSetting("AppName"));
            put("UserGuid", prefs.getString("UserGuid",""));
            put("DeviceGuid", prefs.getString("DeviceGuid",""));
            put("ErrorEventApiKey", getInstance().getWsSetting("ErrorEventApiKey"));
            put("ChainSDN", getInstance().getAppSetting("ChainSDN"));
            put("StoreGroupID", retailerProps != null ? retailerProps.getProperty("StoreGroupID","") : null);
            put("StoreId", prefs.getString("StoreId",""));
            put("PremiumPropertyId", getInstance().getAppSetting("PremiumPropertyId"));
        }};
        return forLogging;
    }

    public boolean hasAppNumber(String key){
        return appProps != null ? DataUtils.parseIntOrDefault(appProps.getProperty(key)) > 0 : false;
    }

    public boolean isAppSettingNonBlank(String name){
        return appProps != null ? !DataUtils.isBlank(appProps.getProperty(name)) : false;
    }

    public String getWsSetting(String key){
        return wsProps == null ? null : wsProps.getProperty(key);
    }

    /**
     * A missing key or unloaded retailer settings give false; otherwise only "true" in any case
     * gives true.
     */
    public boolean getRetailerFlag(String name){
        return retailerProps != null && retailerProps.containsKey(name)
                ? Boolean.parseBoolean(retailerProps.getProperty(name))
                : false;
    }

    public boolean getFeatureFlag(String name){
        return featureProps != null && featureProps.containsKey(name)
                ? Boolean.parseBoolean(featureProps.getProperty(name)) : false;
    }

    /**
     * Boolean.valueOf treats a missing key (null) like any text other than "true", so absent
     * settings read as false.
     */
    public boolean getAppFlag(String name){
        return appProps != null ?
                Boolean.valueOf(appProps.getProperty(name)) : false;
    }



}
