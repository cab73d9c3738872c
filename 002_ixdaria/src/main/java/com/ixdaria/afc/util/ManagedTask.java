package com.ixdaria.afc.util;

/**
 * Interface of tasks run in ConcurrencyManager.
 */
public interface ManagedTask extends Runnable
{
    /** Issued on shutdown to try and stop this task. */
    public void cancel();

}
