package com.ixdaria.afc.util;

import com.ixdaria.obc.PeriodicAction;

/**
 * Runs doAction2 every period on the thread that runs it; finish() stops it as stop() does.
 */
public abstract class PeriodicWorker extends PeriodicAction {

    public PeriodicWorker(long periodMillis) {
        super(periodMillis);
    }

    public void finish() {
        stop();
    }
}
