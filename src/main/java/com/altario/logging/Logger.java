/*
 * Single process-wide entry point for SDK logging. logEvent and logError tag a map with level,
 * event id and the caller's class, method and line, then, like the page-view, analytics and
 * raw-data methods, hand it to a new thread built around DispatchRunnable. The data source set
 * here is read back by LoggerApi when it builds log XML. stop clears the running flag and resets
 * the API, Tag Manager and Lotame singletons.
 */
package com.altario.logging;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class Logger {

  public enum ApiLoggingLevel { INFO, ERROR }

  private static Logger instance = new Logger();
  private LoggerDataSource dataSource;
  private FacebookLogger facebookLogger;
  private ActivityTracker activityTracker;

  // private constructor to enforce singleton pattern
  private Logger() {
  }

  public static Logger getInstance() {
    return instance;
  }

  /**
   * Copies extra so the caller's map is not changed; a null extra logs nothing.
   */
  private void logInternal(Map<String, Object> extra, String parameters) {
    if (extra != null) {
      Map<String, Object> hash = new HashMap<>(extra);

      if (parameters != null) {
        hash.put("KeyApiParameters", parameters);
      }

      // retrieve the function and line were the api was called from
      StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
      if (stackTraceElements != null && stackTraceElements.length >= 3) {
        StackTraceElement originatingTraceElement = stackTraceElements[2];
        hash.put("KeyApiSourceFile",
            originatingTraceElement.getClassName() + "." + originatingTraceElement
                .getMethodName());
        hash.put("KeyApiSourceLine", originatingTraceElement.getLineNumber());
      }

      dispatch(hash);
    }
  }

  /**
   * Each call starts its own thread, so dispatched maps are not handled in a guaranteed order; an
   * empty map starts no thread.
   */
  private void dispatch(Map<String, Object> extra) {
    // sanity check
    if (extra != null && extra.size() > 0) {
      Thread thread = new Thread(new DispatchRunnable(this, extra));
      thread.start();
    }
  }

  public void setDataSource(LoggerDataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void logEvent(LoggerEventId eventId, String parameters) {
    if (eventId != null) {
      Map<String, Object> extra = new HashMap<String, Object>();
      extra.put("KeyApiLoggingLevel", ApiLoggingLevel.INFO);
      extra.put("KeyEventId", eventId);
      this.logInternal(extra, parameters);
    }
  }

  public void logError(String message) {
    if (message != null) {
      Map<String, Object> extra = new HashMap<String, Object>();
      extra.put("KeyApiMessage", message);
      extra.put("KeyApiLoggingLevel", ApiLoggingLevel.ERROR);
      extra.put("KeyEventId", LoggerEventId.ERROR);
      this.logInternal(extra, null);
    }
  }

  public void sendInBackground(Map<String, Object> extra) {
    if (extra != null) {
      Thread thread = new Thread(new SendRunnable(this, extra));
      thread.start();
    }
  }

  public LoggerDataSource getDataSource() {
    return dataSource;
  }

  /**
   * Page views skip logInternal, so they carry no logging level and no caller location.
   */
  public void logPageView(String pageView) {
    if (pageView != null) {
      Map<String, Object> extra = new HashMap<String, Object>();
      extra.put("KeyEventId", LoggerEventId.PAGE_VIEW);
      extra.put("KeyPageView", pageView);
      dispatch(extra);
    }
  }

  public void logAnalytics(Map extra) {
    if (extra != null && extra.size() > 0) {
      Map<String, Object> hash = new HashMap<>(extra);
      hash.put("KeyEventId", LoggerEventId.ANALYTICS);
      dispatch(hash);
    }
  }

  /**
   * The caller's map is passed on as is, without copying it or adding an event id.
   */
  public void logData(Map extra) {
    if (extra != null) {
      dispatch(extra);
    }
  }

  /**
   * Static, so it is shared by the whole process; stop clears it, and start2 starts a
   * StartRunnable thread only while it is false.
   */
  static boolean running = false;

  /*
     Returns true if SDK Logger is running.
   */
  public boolean isRunning() {
    return running;
  }

  public void start2() {
    if (!isRunning()) {
      Thread thread = new Thread(new StartRunnable(this));
      thread.start();
    }
  }

  /*
     Stop SDK Logger.
   */
  public void stop() {
    running = false;
    LoggerApi.getInstance().stop();
    LoggerGtm.getInstance().clear();
    LoggerLotame.getInstance().reset();
  }

  public FacebookLogger getFacebookLogger() {
    if (facebookLogger == null) {
      facebookLogger = new FacebookLogger();
    }

    return facebookLogger;
  }

  public Application.ActivityLifecycleCallbacks getActivityTracker() {
    if (activityTracker == null) {
      activityTracker = new ActivityTracker(getFacebookLogger());
    }

    return activityTracker;
  }

}
