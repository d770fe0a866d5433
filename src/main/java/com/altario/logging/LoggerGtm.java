/*
 * Forwards analytics events and screen views to the Google Tag Manager data layer through one
 * shared instance. init must run first. It checks the context, container id and analytics id from
 * the parameter map, and takes the user id from the Logger data source. It then either reuses a
 * cached container holder, refreshing it when it is stale, or starts an asynchronous container
 * load whose successful result is cached in ContainerHolderSingleton. logEvent and openScreen do
 * nothing until init has set tagManager and appProfileId, and clear nulls those again.
 */
package com.altario.logging;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class LoggerGtm {
    /**
     * Created eagerly, and the private constructor leaves it as the only instance, so the fields
     * below are shared by every caller of the logging methods.
     */
    private static LoggerGtm instance = new LoggerGtm();
    private static final String tag = LoggerGtm.class.getSimpleName();
    private TagManager tagManager;
    private String appProfileId;
    private String userId;
    private String premiumPropertyId;
    private LoggerGtm(){}

    static LoggerGtm getInstance() { return instance; }

    void prepare() {}

    /**
     * The checks are nested, so a missing context, a non-string or empty container id, or a
     * non-string or empty analytics id makes the call return without changing any field.
     */
    void init(Map parameters) {
        {
            Object objContext = parameters.get("KeyLoggingContext");

            if (objContext != null && objContext instanceof Context) {
                Context context = ((Context) objContext);

                Object objGtmContainerId = parameters.get("KeyGtmContainerId");

                if (objGtmContainerId != null && objGtmContainerId instanceof String && !objGtmContainerId.equals("")) {
                    String gtmContainerId = (String)objGtmContainerId;

                    Object objUniversalAnalyticsId = parameters.get("KeyUniversalAnalyticsId");

                    if (objUniversalAnalyticsId != null && objUniversalAnalyticsId instanceof String && !objUniversalAnalyticsId.equals("")) {
                        Object objPremiumProperty = parameters.get("KeyPremiumId");

                        // The premium id is optional; when it is absent or empty, the value from
                        // an earlier init is kept rather than cleared.
                        if (objPremiumProperty != null && objPremiumProperty instanceof String && !objPremiumProperty.equals("")) {
                            premiumPropertyId = (String)objPremiumProperty;
                        }

                        // Reset before the lookup so that a data source without app info leaves
                        // userId null instead of holding a value from an earlier init.
                        userId = null;
                        LoggerDataSource ds = Logger.getInstance().getDataSource();

                        if (ds != null && ds.getAppInfo() != null) {
                            // When LoggerUtils is the data source, this value comes from its
                            // getString, so it is an empty string rather than null when no
                            // UserGuid was supplied.
                            userId = (String) ds.getAppInfo().get("KeyApiUserId");
                        }

                        appProfileId = (String)objUniversalAnalyticsId;
                        // tagManager is set before the container check, so logEvent and openScreen
                        // work even when the early returns below are taken.
                        tagManager = TagManager.getInstance(context);
                        // A holder cached by an earlier successful load for the same container id
                        // is reused instead of loading again.
                        ContainerHolder containerHolder = ContainerHolderSingleton.findHolder(gtmContainerId);

                        if (containerHolder != null && containerHolder.getContainer() != null) {
                            // 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes. Within that time
                            // of the getContainer().getLastRefreshTime() value the holder is left untouched; after it, refresh() is
                            // called on the holder.
                            if (((new Date()).getTime() - containerHolder.getContainer().getLastRefreshTime()) <= (1000 * 60 * 30)) {
                                return;
                            }

                            // A stale container is refreshed in place and no new load is started.
                            containerHolder.refresh();
                            return;
                        }

                        // No usable cached holder: load the container, preferring a saved or
                        // network version over the bundled default resource.
                        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(gtmContainerId, R.raw.gtm_default_container);
                        ResultCallback callback = new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                handleContainer((ContainerHolder)result);
                            }

                            public void handleContainer(ContainerHolder holder) {
                                // Only a successful result that has a container is cached; after a
                                // failed load nothing is stored, so the next init call loads
                                // again.
                                if (holder != null && holder.getStatus().isSuccess() && holder.getContainer() != null) {
                                    ContainerHolderSingleton.addHolder(holder);
                                }
                            }
                        };

                        // The callback runs after at most 2 seconds, with a non-success status if
                        // the container has not arrived by then.
                        final long gtmTimeout = 2;
                        pending.setResultCallback(callback, gtmTimeout, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    /**
     * Builds one analyticsEvent push. Category, action and label start as null and value starts as
     * 0 so these keys are always present. Recognised parameter keys then overwrite them, and every
     * other parameter is copied through under its own name.
     */
    void logEvent(Map parameters) {
        if (tagManager != null && appProfileId != null && parameters != null && !parameters.isEmpty()) {
            DataLayer dataLayer = tagManager.getDataLayer();
            Map dataLayerMap = new HashMap();

            dataLayerMap.put("appSpecificProfileId", appProfileId);
            dataLayerMap.put("eventCategory", null);
            dataLayerMap.put("eventAction", null);
            dataLayerMap.put("eventLabel", null);
            dataLayerMap.put("eventValue", 0);

            if (userId != null) {
                dataLayerMap.put("userId", userId);
            }

            if (premiumPropertyId != null) {
                dataLayerMap.put("premiumPropertyId", premiumPropertyId);
            }

            Set keys = parameters.keySet();

            for ( Object key: keys ) {
                Object value = parameters.get(key);
                if (value != null) {
                    if ("KeyEventAction".equals(key)) {
                        dataLayerMap.put("eventAction", value);
                    }
                    else if ("KeyEventCategory".equals(key)) {
                        dataLayerMap.put("eventCategory", value);
                    }
                    else if ("KeyEventLabel".equals(key)) {
                        dataLayerMap.put("eventLabel", value);
                    }
                    else if ("KeyEventValue".equals(key)) {
                        // Integers are used as they are and strings are parsed, so "42" becomes
                        // 42, while "4.5" or "abc" logs a debug message and falls back to 0.
                        int eventValue = 0;

                        if (value instanceof Integer) {
                            eventValue = ((Integer) value);
                        }
                        else {
                            try {
                                eventValue = Integer.parseInt(((String) value));
                            }
                            catch (NumberFormatException ex) {
                                Log.d(tag, "GA event value must be an integer!");
                                eventValue = 0;
                            }
                        }

                        dataLayerMap.put("eventValue", eventValue);
                    }
                    else if ("KeyPageView".equals(key)) {
                        dataLayerMap.put("screenName", value);
                    }
                }
            }

            if (!dataLayerMap.containsKey("eventValue")) {
                dataLayerMap.put("eventValue", 0);
            }

            // The recognised keys are removed from the caller's own map before putAll, so they are
            // not also sent under their raw names; the caller sees its map changed.
            parameters.remove("KeyEventAction");
            parameters.remove("KeyEventCategory");
            parameters.remove("KeyEventLabel");
            parameters.remove("KeyEventValue");
            parameters.remove("KeyEventId");
            parameters.remove("KeyPageView");
            // Because putAll runs last, a leftover parameter whose key matches a data layer key
            // set above, such as userId, replaces that value.
            dataLayerMap.putAll(parameters);
            dataLayer.pushEvent("analyticsEvent", dataLayerMap);
        }
    }

    /**
     * Unlike logEvent, this requires a non-empty screen name rather than a non-empty parameter
     * map, and it uses push with an event key instead of pushEvent.
     */
    void openScreen(String screenName, Map parameters) {
        if (tagManager != null && appProfileId != null && screenName != null && !screenName.equals("")) {
            DataLayer dataLayer = tagManager.getDataLayer();
            Map dataLayerMap = new HashMap();

            dataLayerMap.put("event", "openScreen");
            dataLayerMap.put("appSpecificProfileId", appProfileId);
            dataLayerMap.put("screenName", screenName);

            if (userId != null) {
                dataLayerMap.put("userId", userId);
            }

            if (premiumPropertyId != null) {
                dataLayerMap.put("premiumPropertyId", premiumPropertyId);
            }

            // As in logEvent, these keys are removed from the caller's map itself before the rest
            // is copied in.
            parameters.remove("KeyPageView");
            parameters.remove("KeyEventId");
            dataLayerMap.putAll(parameters);
            dataLayer.push(dataLayerMap);
        }
    }

    void clear() {
        tagManager = null;
        appProfileId = null;
        premiumPropertyId = null;
    }
}
