/*
 * Keeps a queue of runs shared under the object's lock: upload appends a run and wakes the worker,
 * next blocks until a run arrives or termination is set, and run waits for each run's spooling
 * before uploading it unless terminated or aborted.
 */
package com.ixdaria.backup;

import java.util.LinkedList;

/**
 * The uploading worker of a database backup set: uploads each queued run once its spooling has
 * ended, in the order the runs came.
 */
class UploadTask implements Runnable
{
    private final DbBackupSetScheduler owner;
    private LinkedList runs = new LinkedList();
    private boolean terminated = false;

    UploadTask(DbBackupSetScheduler owner)
    {
        this.owner = owner;
    }

    final synchronized void upload(BackupRun run)
    {
        runs.addLast(run);
        notifyAll();
    }

    final synchronized void terminate()
    {
        terminated = true;
        notifyAll();
    }

    private final synchronized boolean isTerminated()
    {
        return terminated;
    }

    private final synchronized BackupRun next() throws InterruptedException
    {
        while (runs.isEmpty() && !terminated)
            wait();
        // Termination wins over queued runs: runs still waiting are dropped, and null ends the
        // worker loop.
        return terminated ? null : (BackupRun) runs.removeFirst();
    }

    public final void run()
    {
        try
        {
            BackupRun run;
            while ((run = next()) != null)
            {
                run.waitForSpool();
                // Checked after the spool wait, since terminate or an abort may come while it
                // blocks.
                if (!isTerminated() && !DbBackupSetScheduler.isAborted(owner))
                    DbBackupSetScheduler.uploadDataOf(owner, run.getTimestamp(), run.getBackupType());
            }
        }
        catch (InterruptedException e)
        {
            // ends the worker
        }
    }
}
