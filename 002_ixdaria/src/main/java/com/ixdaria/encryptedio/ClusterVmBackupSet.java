/*
 * Supplies the tasks for a cluster virtual machine set. No primary task is created, so runTasks
 * skips that step and runs only a HyperVBackupCmd. That command is built with the mode string
 * "FILE" and receives the password through setPassword before it runs.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class ClusterVmBackupSet extends ObcBackupSet
{
    public ClusterVmBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected BackupTask createPrimaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event)
    {
        // A null primary task is allowed: runBackup sets a key only on non-null tasks, and
        // runTasks runs only non-null tasks.
        return null;
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws MSClusterExpt, MSVMExpt, IOException
    {
        HyperVBackupCmd task;
        task = new HyperVBackupCmd(context, backupSetId, backupTime, jobName, event, "FILE");
        return task;
    }
}
