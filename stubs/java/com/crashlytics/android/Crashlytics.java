// Stand-in for Crashlytics' Crashlytics kit: crash reporting that sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
