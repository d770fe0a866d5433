package com.altario.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The error-event service refused a log or could not be reached: the stored file stays for the
 * next send.
 */
class ErrorReceiver extends BroadcastReceiver {
    private final LoggerApi api;

    ErrorReceiver(LoggerApi api) {
        this.api = api;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        api.unregisterReceivers();
    }
}
