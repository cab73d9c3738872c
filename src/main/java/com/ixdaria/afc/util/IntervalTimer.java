package com.ixdaria.afc.util;

/**
 * Calls updateProgress every period on the thread that runs it, until stop(), which calls it once
 * more and waits for the thread to end.
 */
public abstract class IntervalTimer extends PeriodicTask {

    public IntervalTimer(long periodMillis) {
        super(periodMillis);
    }

    protected abstract void updateProgress();

    protected void doAction() {
        updateProgress();
    }
}
