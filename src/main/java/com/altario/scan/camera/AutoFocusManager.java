/*
 * Keeps the camera refocusing in a loop. focus() starts an auto-focus cycle, and onAutoFocus
 * schedules the next one two seconds later on the main-thread handler. A RuntimeException from the
 * camera schedules a retry after the same delay. The stopped flag, read under the instance lock,
 * ends the loop, while stop() also drops any pending run and cancels a cycle in progress. The
 * constructor starts the loop at once.
 */
package com.altario.scan.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Asks the camera to focus again every two seconds while started, when it supports auto focus.
 */
final class AutoFocusManager implements Camera.AutoFocusCallback {

    private static final long INTERVAL_MS = 2000L;

    private final Camera camera;
    private final boolean useAutoFocus;
    /**
     * Bound to the main looper, so every scheduled focusTask runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopped;

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    AutoFocusManager(Context context, Camera camera) {
        this.camera = camera;
        List<String> modes = camera.getParameters() == null ? null : camera.getParameters().getSupportedFocusModes();
        // Decided once; when false, focus() does nothing and stop() skips cancelAutoFocus.
        useAutoFocus = modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        start();
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        if (!stopped) {
            // The success flag is not checked, so a failed focus is retried on the same two-second
            // schedule.
            handler.postDelayed(focusTask, INTERVAL_MS);
        }
    }

    synchronized void start() {
        stopped = false;
        focus();
    }

    private synchronized void focus() {
        if (useAutoFocus && !stopped) {
            try {
                camera.autoFocus(this);
            } catch (RuntimeException re) {
                handler.postDelayed(focusTask, INTERVAL_MS);
            }
        }
    }

    synchronized void stop() {
        stopped = true;
        handler.removeCallbacks(focusTask);
        if (useAutoFocus) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException re) {
                // the camera may already be released
            }
        }
    }
}
