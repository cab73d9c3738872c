package com.ixdaria.afc.util;

/**
 * The periodic task under the name its callers use; see PeriodicTask.
 */
public abstract class IntervalTask extends PeriodicTask {

    public IntervalTask(long periodMillis) {
        super(periodMillis);
    }
}
