package com.ixdaria.afc.util;

/**
 * A task awaiting execution. This keeps the name of the task available
 * for diagnostics.
 */
class QueuedTask
{
    /**
     * Holds the name given at submit, which becomes the thread name when the task runs.
     */
    ConflictAwareTask task;

    String name;

    QueuedTask(ConflictAwareTask task, String name)
    {
        this.task = task;
        this.name = name;
    }
}
