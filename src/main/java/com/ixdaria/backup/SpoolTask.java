package com.ixdaria.backup;

import java.util.LinkedList;

/**
 * The spooling worker of a database backup set: spools the queued runs one after another.
 */
class SpoolTask implements Runnable
{
    private final DbBackupSetScheduler owner;
    private LinkedList runs = new LinkedList();
    private boolean terminated = false;

    SpoolTask(DbBackupSetScheduler owner)
    {
        this.owner = owner;
    }

    final synchronized void spool(BackupRun run)
    {
        runs.addLast(run);
        notifyAll();
    }

    /**
     * Ends the worker; the runs still queued are let go to their uploads, which then end too.
     */
    final synchronized void terminate()
    {
        terminated = true;
        while (!runs.isEmpty())
            ((BackupRun) runs.removeFirst()).spoolFinished();
        notifyAll();
    }

    private final synchronized BackupRun next() throws InterruptedException
    {
        while (runs.isEmpty() && !terminated)
            wait();
        return terminated ? null : (BackupRun) runs.removeFirst();
    }

    public final void run()
    {
        try
        {
            BackupRun run;
            while ((run = next()) != null)
            {
                try
                {
                    if (!DbBackupSetScheduler.isAborted(owner))
                        DbBackupSetScheduler.spoolDataOf(owner, run.getTimestamp(), run.getBackupType());
                }
                finally
                {
                    // the upload of the run waits for this, whatever the spooling gave
                    run.spoolFinished();
                }
            }
        }
        catch (InterruptedException e)
        {
            // ends the worker
        }
    }
}
