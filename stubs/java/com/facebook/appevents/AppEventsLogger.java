// Stand-in for the Facebook SDK's AppEventsLogger: logged events are kept in memory, none is sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    private static final List<Bundle> loggedEvents = Collections.synchronizedList(new ArrayList<Bundle>());

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        record("fb_mobile_activate_app", null);
    }

    public static void deactivateApp(Context context) {
        record("fb_mobile_deactivate_app", null);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, parameters);
    }

    /** Stand-in only: the events logged so far, each with its parameters and its name under "_eventName". */
    public static List<Bundle> getLoggedEvents() {
        return loggedEvents;
    }

    private static void record(String eventName, Bundle parameters) {
        Bundle event = parameters != null ? new Bundle(parameters) : new Bundle();
        event.putString("_eventName", eventName);
        loggedEvents.add(event);
    }
}
