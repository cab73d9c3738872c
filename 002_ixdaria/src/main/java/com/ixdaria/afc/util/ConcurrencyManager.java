package com.ixdaria.afc.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Manages a pool of running and pending tasks, executing the maximum number
 * concurrently.
 */
public class ConcurrencyManager
{
    /**
     * Read once when the class loads. Only the value "true", in any case, turns on the debug lines
     * printed to stdout, here and in TaskRunner.
     */
    static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.ConcurrencyManager.debug"));

    /** Tasks currently running */
    ArrayList runningTasks = new ArrayList(16);

    /** Tasks not yet started */
    LinkedList<QueuedTask> pendingTasks = new LinkedList<QueuedTask>();

    /**
     * Number of threads inside submitTask, used to check if more tasks should
     * be launched after a running task completes.
     */
    volatile int activeSubmitters = 0;

    /**
     * Flag indicating if the manager has been shutdown.
     */
    volatile boolean stopped = false;

    /** Thread group to hold the tasks. */
    private ThreadGroup threadGroup;

    /** Maximum number of concurrent tasks. */
    private int maxConcurrent;

    /**
     * Construct with thread pool maximum.
     */
    public ConcurrencyManager(String threadGroupName, int maxConcurrent)
    {
        // Every task thread is created in this group.
        threadGroup = new ThreadGroup(threadGroupName);
        this.maxConcurrent = maxConcurrent;
    }

    /**
     * Returns the number of tasks pending or running.
     */
    public synchronized int getTaskCount()
    {
        // A task counts here while it is queued or running. A task taken off the pending list
        // whose runTask call is still waiting for a slot is in neither list, so it is not counted.
        return runningTasks.size() + pendingTasks.size();
    }

    /**
     * Shutdown all running and pending tasks.
     */
    public synchronized void shutdown(boolean shutdown)
    {
        // Passing false only clears the flag. Tasks cancelled by an earlier shutdown are not
        // restored.
        stopped = shutdown;
        if (!shutdown) return;      // Unshutdown

        // Remove all running tasks
        Iterator it = runningTasks.iterator();
        while (it.hasNext())
        {
            ManagedTask task = (ManagedTask)it.next();
            // cancel only asks the task to stop. Its thread keeps running, and its TaskRunner
            // later removes it from the list cleared below.
            task.cancel();
        }
        runningTasks.clear();

        // Remove all pending tasks
        it = pendingTasks.iterator();
        while (it.hasNext())
        {
            QueuedTask task = (QueuedTask)it.next();
            task.task.cancel();
        }
        pendingTasks.clear();
    }

    /**
     * Inserts a task into the pending list based on its conflict. Must be
     * called from a synchronized block.
     *
     * @param task Task to insert.
     */
    private void insertPending(QueuedTask task)
    {
        // Puts the new task just ahead of the first pending task that reports a conflict with it,
        // or at the end if none does. Example: pending [A, B], and B conflicts with new C, gives
        // [A, C, B].
        ListIterator it = pendingTasks.listIterator();
        while (it.hasNext())
        {
            QueuedTask pendingTask = (QueuedTask)it.next();
            if (pendingTask.task.conflictsWith(task.task))
            {
                // Insert before this task, so it gets processed first.
                it.set(task);
                it.add(pendingTask);
                return;
            }
        }

        // No conflict, add to end
        pendingTasks.add(task);
    }

    /**
     * Submits a task to run, waiting for a free thread if the pool is full.
     */
    public synchronized void submit(ManagedTask task, String taskName)
    {
        submitTask(task, taskName, true);
    }

    /**
     * The restore tasks' name for submit.
     */
    public void execute(ManagedTask task, String taskName)
    {
        submit(task, taskName);
    }

    /**
     * Submit a new task to run. If the pool is full, the task is queued.
     *
     * @param task Task to run.
     * @param waitIfFull If true then this submit will wait for a task to finish
     *  if there are no threads available.
     */
    final synchronized void submitTask(ManagedTask task, String taskName, boolean waitIfFull)
    {
        // After shutdown, submissions are dropped. The task is neither run nor cancelled.
        if (stopped)
        {
            return;
        }

        // Since there can be one or more threads calling submitTask without
        // synchronization (i.e. after the submit synchronized block has
        // completed), the submitTask sleep will not let go until there are no
        // more threads submitting.
        activeSubmitters++;
        try
        {
            // A null task is the rescan request from TaskRunner. Nothing is queued and the pending
            // list is re-examined.
            if (task == null || task instanceof ConflictAwareTask)
            {
                // Task that can 'conflict' with other tasks, either to block
                // a running task, or wait for a running task to complete
                ConflictAwareTask cTask = (ConflictAwareTask)task;

                // Append task to pending list for processing
                if (cTask != null)
                {
                    insertPending(new QueuedTask(cTask, taskName));
                }

                // Run as many tasks as possible given each task's conflict
                // with running tasks and with pending tasks.
                Iterator it = pendingTasks.iterator();
                nextPendingTask:
                while (it.hasNext())
                {
                    QueuedTask pt = (QueuedTask)it.next();

                    // Check conflict with running tasks, if then block for
                    // later execution
                    Iterator runningIt = runningTasks.iterator();
                    while (runningIt.hasNext())
                    {
                        // A pending task stays queued while any running task conflicts with it.
                        if (pt.task.conflictsWith((ManagedTask)runningIt.next()))
                        {
                            continue nextPendingTask;
                        }
                    }

                    // Check conflict with pending tasks, if then run if it
                    // reaches its position in the pending list, else block
                    // for later execution
                    Iterator pendingIt = pendingTasks.iterator();
                    // Only tasks ahead of pt in the queue are compared, so an earlier conflicting
                    // task keeps its turn. Later tasks with no conflict may still start first.
                    while (pendingIt.hasNext())
                    {
                        QueuedTask cmpPt = (QueuedTask)pendingIt.next();
                        if (pt == cmpPt) break;
                        if (pt.task.conflictsWith(cmpPt.task))
                        {
                            continue nextPendingTask;
                        }
                    }

                    // Pending task to be run
                    it.remove();

                    // runTask returns false when stopped, or when the pool is full and waitIfFull
                    // is false. The task goes back through insertPending, which may place it
                    // elsewhere, and the scan ends.
                    if (!runTask(pt.task, pt.name, waitIfFull))
                    {
                        // Failed to execute, add the task back in
                        insertPending(pt);
                        return;
                    }

                    // runTask may wait and release the monitor, letting other threads change the
                    // pending list, so the scan restarts from the head of the list.
                    it = pendingTasks.iterator();
                }
            }
            else
            {
                // Regular ManagedTask, just run
                runTask(task, taskName, true);
            }
        }
        finally
        {
            // Always decremented, even on exceptions. If it stayed raised, TaskRunner would never
            // trigger another rescan.
            activeSubmitters--;
        }
    }

    /**
     * Runs a managed task. Waits until a free thread is available.
     */
    private synchronized boolean runTask(ManagedTask task, String taskName, boolean waitIfFull)
    {
        // Wait until a thread is available
        while (runningTasks.size() >= maxConcurrent)
        {
            // Without waitIfFull the caller gets false at once instead of blocking on a full pool.
            if (stopped || !waitIfFull) return false;
            if (DEBUG) System.out.println(DateFormatter.timestamp() + Thread.currentThread() + "[ConcurrencyManager.runTask] Sleeping " + 5000 + "ms");
            try
            {
                // wait releases the monitor so finishing tasks can free a slot. The 5000 ms limit
                // re-checks the stopped flag and pool size even if no notify arrives.
                wait(5000);
            }
            catch (InterruptedException e)
            {
                // The InterruptedException leaves unchecked through rethrow. wait has already
                // cleared the interrupt status.
                throw rethrow(e);
            }
            if (DEBUG) System.out.println(DateFormatter.timestamp() + Thread.currentThread() + "[ConcurrencyManager.runTask] Woken up");
        }

        // If stopped then don't start new tasks
        if (stopped) return false;

        // Reserve our running slot
        TaskRunner runner = new TaskRunner(this, task, taskName);
        Thread taskThread = new Thread(threadGroup, runner, taskName);
        // The slot is taken under the manager lock. The runner can only remove it after this call
        // releases the monitor, because that removal also synchronizes on the manager.
        runningTasks.add(task);

        // Start task
        if (DEBUG) System.out.println(DateFormatter.timestamp() + " [ConcurrencyManager.runTask] Starting " + taskName);
        taskThread.start();

        return true;
    }

    /**
     * Returns a list of all pending and running tasks.
     */
    public synchronized List getAllTasks()
    {
        // Returns a new list: running tasks first, then pending tasks in queue order.
        List tasks = new LinkedList();
        Iterator it = runningTasks.iterator();
        while (it.hasNext())
        {
            ManagedTask mt = (ManagedTask)it.next();
            tasks.add(mt);
        }
        it = pendingTasks.iterator();
        while (it.hasNext())
        {
            tasks.add(((QueuedTask)it.next()).task);
        }
        return tasks;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception be thrown without declaring it. The
        // RuntimeException return type allows callers to write "throw rethrow(e)".
        throw (T) thrown;
    }
}
