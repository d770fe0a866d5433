/*
 * Wraps the Facebook SDK. setupWithContext must run first, storing a context and initializing the
 * SDK, while activation, event logging and deactivation use the context passed to each call.
 */
package com.altario.logging;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class FacebookLogger {
  
  private Context context;
  
  public FacebookLogger() {
  }
  
  /**
   * Throws if called before setupWithContext has stored a context.
   */
  public void initializeSdk() {
    if (context == null) {
      throw new IllegalStateException("Facebook Analytics Configuration is missing!");
    }
    
    FacebookSdk.sdkInitialize(context);
  }
  
  public void activateApp(Context context) {
    AppEventsLogger.activateApp(context);
  }
  
  /**
   * A null bundle logs the bare event id; a new AppEventsLogger is created on every call.
   */
  public void logEvent(Context context, String eventId, Bundle params) {
    AppEventsLogger logger = AppEventsLogger.newLogger(context);
    if (params == null) {
      logger.logEvent(eventId);
    }
    else {
      logger.logEvent(eventId, params);
    }
  }
  
  public void deactivateApp(Context context) {
    AppEventsLogger.deactivateApp(context);
  }
  
  public void setupWithContext(Context context) {
    this.context = context;
    initializeSdk();
  }

}
