/*
 * Hands the extra map to the API, GTM and Lotame logger singletons, one after another in that
 * order, through each one's init call on whatever thread runs it.
 */
package com.altario.logging;

import java.util.Map;

/**
 * Passes the logger parameters (context, ids, keys) to every service.
 */
class SendRunnable implements Runnable {
    private final Logger logger;
    private final Map<String, Object> extra;

    SendRunnable(Logger logger, Map<String, Object> extra) {
        this.logger = logger;
        this.extra = extra;
    }

    @Override
    public void run() {
        LoggerApi.getInstance().init(extra);
        LoggerGtm.getInstance().init(extra);
        LoggerLotame.getInstance().init(extra);
    }
}
