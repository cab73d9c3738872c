package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obcs.RunStatus;

import java.io.File;
import java.io.IOException;

/**
 * Tells whether a backup of one set is running, through the set's ipc files in the user's home
 * (ipc/BackupSet/&lt;id&gt;/running, kept fresh by the running backup), and asks it to stop
 * through the stop file there.
 */
public class BackupLockChecker
{
    private RunStatus status;

    public BackupLockChecker(BackupContext context, String backupSetId)
    {
        status = new RunStatus(new File(context.getSchedulerDir(),
            "ipc" + File.separator + "BackupSet" + File.separator + backupSetId));
    }

    public final boolean isLocked()
    {
        return status.isRunning();
    }

    /**
     * Asks the running backup, if any, to stop.
     */
    public final void cancel()
    {
        try
        {
            if (status.isRunning())
                status.setStop("SCHEDULER");
        }
        catch (IOException e)
        {
            // nothing is running that could be told
        }
    }
}
