package com.ixdaria.afc.util;

/**
 * The periodic task under the name its callers use; see PeriodicTask.
 */
public abstract class PeriodicThread extends PeriodicTask {

    public PeriodicThread(long periodMillis) {
        super(periodMillis);
    }
}
