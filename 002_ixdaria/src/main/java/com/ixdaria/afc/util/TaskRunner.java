package com.ixdaria.afc.util;

/**
 * Runs the task, wrapping it with cleanup code in a finally clause.
 */
class TaskRunner implements Runnable
{
    final ManagedTask task;

    final String taskName;

    final ConcurrencyManager manager;

    TaskRunner(ConcurrencyManager manager, ManagedTask task, String taskName)
    {
        this.manager = manager;
        this.task = task;
        this.taskName = taskName;
    }

    /**
     * The slot is freed in finally, so a task that throws still releases it. The exception then
     * reaches the outer catch.
     */
    public void run()
    {
        ManagedTask _task = task;
        try
        {
            try
            {
                _task.run();
            }
            finally
            {
                // Task complete freeing up the thread, remove the assigned task
                synchronized (manager)
                {
                    if (ConcurrencyManager.DEBUG) System.out.println(DateFormatter.timestamp() + " [ConcurrencyManager.runTask] Removing " + taskName);
                    manager.runningTasks.remove(_task);

                    // Rescans only when no submitter is inside submitTask, because an active
                    // submitter scans the pending list itself. The call re-enters the manager lock
                    // this thread already holds.
                    if (!manager.stopped && manager.activeSubmitters == 0 && !manager.pendingTasks.isEmpty())
                    {
                        // Continue running pending tasks after a task completes
                        // ONLY if no thread is in the submit.
                        manager.submitTask(null, null, false);
                    }
                    // Wakes runTask callers waiting for a free slot.
                    manager.notifyAll();
                }
            }
        }
        catch (Throwable e)
        {
            // Anything thrown by the task or the cleanup is only printed, and the thread ends.
            e.printStackTrace();
        }
    }

}
