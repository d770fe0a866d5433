/*
 * Holds a partial wake lock so the CPU keeps running during a beacon scan.
 */
package com.altario.beacon;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake for one BLE scan window.
 */
public class BeaconScanner {
    private final PowerManager.WakeLock wakeLock;

    public BeaconScanner(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beacon:scan");
    }

    public void start() {
        // The lock times out after 10 s, so it ends even when stop is never called.
        wakeLock.acquire(10000L);
    }

    public void stop() {
        // Releasing a lock that is not held throws, so this check also covers a stop that comes
        // after the timeout.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
