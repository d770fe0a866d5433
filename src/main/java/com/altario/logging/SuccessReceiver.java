package com.altario.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The error-event service accepted a log: the receivers have done their work.
 */
class SuccessReceiver extends BroadcastReceiver {
    private final LoggerApi api;

    SuccessReceiver(LoggerApi api) {
        this.api = api;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        api.unregisterReceivers();
    }
}
