package com.ixdaria.backup;

/**
 * Interface used by {@link Vm#backup(String, java.util.List, CancelCheck)} to check whether the user has cancelled
 * the backup
 */
public interface CancelCheck
{
    /**
     * Determines whether the backup should be cancelled or ignored
     *
     * @return <code>true</code> if the backup should be cancelled
     */
    public boolean isCancelled();
}
