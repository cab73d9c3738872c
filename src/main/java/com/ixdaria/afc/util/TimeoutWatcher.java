package com.ixdaria.afc.util;

/**
 * Calls onTimeout each time the timeout passes, on the thread that runs it, until
 * onTimeoutStop(), which calls it once more and waits for the thread to end.
 */
public abstract class TimeoutWatcher extends PeriodicTask {

    public TimeoutWatcher(long timeoutMillis) {
        super(timeoutMillis);
    }

    public abstract void onTimeout();

    protected void doAction() {
        onTimeout();
    }

    public void onTimeoutStop() {
        stop();
    }
}
