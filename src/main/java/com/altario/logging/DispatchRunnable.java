package com.altario.logging;

import java.util.Map;

/**
 * Hands one event to the services: leveled logs to the log api, page views and analytics to Tag
 * Manager, Lotame events to Lotame.
 */
class DispatchRunnable implements Runnable {
    private final Logger logger;
    private final Map<String, Object> extra;

    DispatchRunnable(Logger logger, Map<String, Object> extra) {
        this.logger = logger;
        this.extra = extra;
    }

    @Override
    public void run() {
        Object id = extra.get("KeyEventId");
        if (extra.get("KeyApiLoggingLevel") != null) {
            LoggerApi.getInstance().logEvent(extra);
        } else if (id == LoggerEventId.PAGE_VIEW) {
            LoggerGtm.getInstance().openScreen((String) extra.get("KeyPageView"), extra);
        } else if (id instanceof LoggerEventId && ((LoggerEventId) id).name().startsWith("LOTAME_")) {
            LoggerLotame.getInstance().sendEvent(extra);
        } else {
            LoggerGtm.getInstance().logEvent(extra);
        }
    }
}
