/*
 * Activity lifecycle callbacks that mark the app active in Facebook app events when an activity
 * resumes and inactive when it pauses; the other lifecycle events are ignored. It acts only once
 * it is registered with the Application.
 */
package com.altario.logging;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells the Facebook app events when an activity comes to or leaves the foreground.
 */
class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final FacebookLogger facebookLogger;

    ActivityTracker(FacebookLogger facebookLogger) {
        this.facebookLogger = facebookLogger;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume pairs with the pause before it, so switching activities first deactivates
        // and then activates.
        facebookLogger.activateApp(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        facebookLogger.deactivateApp(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
