// Stand-in for Play services' PendingResult: holds a finished result and hands it to callbacks on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /** The result is already there, so the time limit never runs out. */
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units) {
        setResultCallback(callback);
    }
}
