package com.altario.logging;

/**
 * Marks the logger running and sends the logs stored while it was not.
 */
class StartRunnable implements Runnable {
    private final Logger logger;

    StartRunnable(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        Logger.running = true;
        LoggerApi.getInstance().flushErrors();
    }
}
