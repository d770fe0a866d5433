/*
 * Prepares process-wide services in onCreate. It hands itself to DataUtils, builds the static
 * Dagger AppComponent and injects fileManager, then initializes persistence, starts logging with
 * the configuration summary, installs a crash handler, and sets up Crashlytics and the Facebook
 * logger. The component is reachable through getComponent once onCreate has run, and killApp ends
 * the process.
 */
package com.altario.common;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.persistence.FileManager;
import com.altario.common.dagger.AppComponent;
import com.altario.common.dagger.AppModule;
import com.altario.common.dagger.DaggerAppComponent;
import com.altario.logging.Logger;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.business.StartUpManager;
import com.altario.util.DataUtils;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

public class MWGApp extends Application {
    /**
     * Null until initComponent runs in onCreate, so getComponent returns null before that.
     */
    private static AppComponent component;

    FileManager fileManager;
    private boolean debug;

    public static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static AppComponent getComponent() {
        return MWGApp.component;
    }

    private void initLogging() {
    }

    private void initFabric() {
        Fabric.with(this, new Crashlytics());
    }

    private void initDefaults() {
    }

    private void initComponent() {
        MWGApp.component = DaggerAppComponent.builder()
            .appModule(new AppModule(this))
            .build();

        component.inject(this);
    }

    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Chains to the handler that was installed before and then kills the process, even when
        // there was no earlier handler, so an uncaught exception on any thread ends the app.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                if (defaultCrashHandler != null) {
                    defaultCrashHandler.uncaughtException(thread, e);
                }

                killApp();
            }
        });
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return this.debug;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DataUtils.setContext(this);

        // Must precede fileManager.initialize below, since injection is what sets the fileManager
        // field.
        initComponent();

        setDebug(true);

        StartUpManager.getInstance();

        // initialize persistence
        fileManager.initialize();

        // A failure reading the configuration or starting logging is only printed, and startup
        // continues.
        try {
            Map<String, String> summary = ConfigurationManager.getInstance().getSummaryMap();
            LoggerUtils.getInstance(this).start(summary);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // install crash handler
        installCrashHandler();

        // crash reporting
        initFabric();
        Logger.getInstance().getFacebookLogger().setupWithContext(this);
        initLogging();
        initDefaults();
    }
}
