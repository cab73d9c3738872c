/*
 * Without a primary override the base returns null, so only a SystemBackupCmd with mode "F" runs.
 * It receives the password through setPassword.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class SystemStateBackupSet extends ObcBackupSet
{
    public SystemStateBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws BackupException2, IOException
    {
        return new SystemBackupCmd(context, backupSetId, backupTime, jobName, event, "F");
    }
}
