package com.ixdaria.afc.util;

import com.ixdaria.obc.PeriodicAction;

/**
 * Runs doAction every period on the thread that runs it; stop() (or finish()) runs doAction once
 * more, then postStop, and waits for the thread to end. This is PeriodicAction under the hook
 * names its log lines give.
 */
public abstract class PeriodicTask extends PeriodicAction {

    public PeriodicTask(long periodMillis) {
        super(periodMillis);
    }

    protected abstract void doAction();

    protected void preStart() {
    }

    protected void postStop() {
    }

    protected void doAction2() {
        doAction();
    }

    protected void preStart2() {
        preStart();
    }

    protected void postStop2() {
        postStop();
    }

    public void finish() {
        stop();
    }
}
