/*
 * Supplies the two tasks that an ObcBackupSet run uses for this kind of set. A DbBackupJob is the
 * primary task and a MySqlBackupTask, given the fixed mode string "F", is the secondary. Both are
 * built from the same set id, time, job name and event. The base class hands the password to each
 * task and runs the primary before the secondary.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class ApplicationBackupSet  extends ObcBackupSet
{
    public ApplicationBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected BackupTask createPrimaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event)
    {
        return new DbBackupJob(context, backupSetId, backupTime, jobName, event);
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws IOException
    {
        return new MySqlBackupTask(context, backupSetId, backupTime, jobName, event, "F");
    }
}
