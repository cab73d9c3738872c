package com.ixdaria.afc.util;

/**
 * Interface for a task that can detect if it conflicts with another task.
 */
public interface ConflictAwareTask extends ManagedTask
{
    /** Returns the name of the task */
    public String getName2();

    /** Returns true if this task conflicts with the argument task */
    public boolean conflictsWith(ManagedTask task);

}
