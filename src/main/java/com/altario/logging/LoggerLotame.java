/*
 * Sends audience segment strings to a Lotame CrowdControl client built from the parameter map.
 * init creates the client once, from the context and a numeric client id. sendEvent turns the
 * event id and related parameters into a colon-separated segment through buildSegment, adds it to
 * the client, and starts a repeating main-looper task that calls bcp on the client. reset cancels
 * that task and drops the client, so the next init builds a new one.
 */
package com.altario.logging;

import android.content.Context;
import android.os.Handler;

import com.lotame.android.CrowdControl;

import java.util.Map;

class LoggerLotame {
    private static LoggerLotame instance = new LoggerLotame();
    /**
     * Handler of the current repeating task; sendEvent and reset cancel its pending runs through
     * it.
     */
    private Handler handler;
    private LoggerLotame(){}

    /**
     * Null until init succeeds and again after reset; every method that uses it checks it first.
     */
    CrowdControl crowdControl;

    static LoggerLotame getInstance() { return instance; }

    /**
     * Does nothing while a client exists, so later init calls cannot change the client id.
     */
    void init(Map parameters) {
        if (crowdControl == null) {
            Object objContext = parameters.get("KeyLoggingContext");
            Object objLotameClientId = parameters.get("KeyLotameClientId");

            if (objContext != null && objContext instanceof Context &&
                    objLotameClientId != null && objLotameClientId instanceof String) {
                try {
                    // A client id that is not a plain integer, such as "12a", is silently ignored
                    // and leaves crowdControl null.
                    int clientId = Integer.parseInt((String)objLotameClientId);
                    crowdControl = new CrowdControl(((Context) objContext), clientId, CrowdControl.Protocol.HTTPS);
                }
                catch (NumberFormatException ex) {
                }
            }
        }
    }

    void stop() {
        if (crowdControl != null) {
            crowdControl.startSession();
        }
    }

    void sendEvent(Map parameters) {
        if (crowdControl != null) {
            // Nothing is sent when buildSegment returns null, for example for a sign-in without a
            // chain id or a search without a term.
            String segment = buildSegment(parameters);

            if (segment != null) {
                Object objEventId = parameters.get("KeyEventId");

                if (objEventId != null && objEventId instanceof LoggerEventId) {
                    // The third-party id pair is added only for a sign-in event that also carries
                    // a user id.
                    if (((LoggerEventId) objEventId) == LoggerEventId.LOTAME_SIGNED_IN) {
                        Object objLotameUserId = parameters.get("KeyLotameUserId");

                        if (objLotameUserId != null) {
                            crowdControl.add("tp", "ACME");
                            crowdControl.add("tpid", (String) objLotameUserId);
                        }
                    }
                }

                crowdControl.add("seg", segment);
                // The runnable reposts itself every 6 * 1000 = 6000 ms on the main looper of the
                // client context, until reset clears the handler. Exceptions from bcp() are
                // swallowed so the cycle keeps running.
                if (handler != null) {
                    // Pending runs of the previous loop are removed before a new handler and loop
                    // replace it.
                    handler.removeCallbacksAndMessages(null);
                }
                handler = new Handler(crowdControl.getContext().getMainLooper());
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            crowdControl.bcp();
                        } catch (Exception ex) {
                        }

                        handler.postDelayed(this, 6 * 1000);
                    }
                };
                // Posted without delay, so the first bcp call runs as soon as the main looper is
                // free.
                handler.post(r);
            }
        }
    }

    /**
     * The loop is cancelled before the client is dropped, because its runnable calls bcp on the
     * crowdControl field.
     */
    void reset() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        crowdControl = null;
    }

    /**
     * Returns null for a null or empty map, a missing or non-LoggerEventId event id, or a case
     * whose required value is absent. Category and brand fall back to N/A, so an add-to-cart with
     * only category "Dairy" gives AppAndroid:Cart:Dairy:N/A.
     */
    private String buildSegment(Map parameters) {
        if (parameters != null && parameters.size() > 0) {
            Object objEventId = parameters.get("KeyEventId");

            if (objEventId != null && objEventId instanceof LoggerEventId) {
                String chainId = (String) parameters.get("KeyLotameChainId");
                String categoryId = (String) parameters.get("KeyLotameCategoryId");
                if (categoryId == null || categoryId.equals("")) {
                    categoryId = "N/A";
                }
                String brandId = (String) parameters.get("KeyLotameBrandId");
                if (brandId == null || brandId.equals("")) {
                    brandId = "N/A";
                }
                final String PlatformPrefix = "AppAndroid";

                switch ((LoggerEventId)objEventId) {
                    // Sign-in and registration need a chain id; with chain "12", sign-in gives
                    // AppAndroid:12:SignedIn.
                    case LOTAME_SIGNED_IN:
                        if (chainId != null) {
                            return String.format("%s:%s:%s", PlatformPrefix, chainId, "SignedIn");
                        }
                        break;
                    case LOTAME_REGISTERED:
                        if (chainId != null) {
                            return String.format("%s:%s:%s", PlatformPrefix, chainId, "Registered");
                        }
                        break;
                    // Uses only the category, so with no category it gives AppAndroid:Browse:N/A.
                    case LOTAME_BROWSE_CIRCULAR:
                        return String.format("%s:%s:%s", PlatformPrefix, "Browse", categoryId);
                    // Needs both a screen name and a chain id; chain "12" and screen "Home" give
                    // AppAndroid:12:Browse:Home.
                    case LOTAME_BROWSE_APP: {
                        String screenName = (String) parameters.get("KeyLotameScreenName");

                        if (screenName != null && chainId != null) {
                            return String.format("%s:%s:%s:%s", PlatformPrefix, chainId, "Browse", screenName);
                        }
                    }
                    break;
                    case LOTAME_ADD_TO_CART:
                        return String.format("%s:%s:%s:%s", PlatformPrefix, "Cart", categoryId, brandId);
                    case LOTAME_ADD_TO_LIST:
                        return String.format("%s:%s:%s:%s", PlatformPrefix, "List", categoryId, brandId);
                    case LOTAME_SEARCH: {
                        String searchKeywords = (String) parameters.get("KeyLotameSearchTerm");

                        if (searchKeywords != null) {
                            return String.format("%s:%s:%s", PlatformPrefix, "Search", searchKeywords);
                        }
                    }
                    break;
                }
            }
        }

        return null;
    }
}
