/*
 * Supplies the tasks for a SQL Server set. A SqlServerBackupJob runs as the primary task and then
 * an MsSqlBackupCmd, given the mode string "F", runs as the secondary. A missing server or a
 * library that cannot be loaded surfaces as the matching SQLServerExpt from either factory,
 * through runBackup, before any task runs.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class SqlServerBackupSet extends ObcBackupSet
{

    public SqlServerBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }
    
        protected BackupTask createPrimaryTask(BackupContext context,
            String backupSetId, String backupTime, String jobName,
            BackupSetEvent event) throws SQLServerExpt.SQLServerNotInstalled,
            SQLServerExpt.UnableToLoadLibrary
    {
        return new SqlServerBackupJob(context, backupSetId, backupTime, jobName, event);

    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context,
            String backupSetId, String timestamp, String jobName,
            BackupSetEvent event) throws
            SQLServerExpt.SQLServerNotInstalled,
            SQLServerExpt.UnableToLoadLibrary, IOException
    {

        // The timestamp parameter carries the same backup time that other factories call
        // backupTime.
        return new MsSqlBackupCmd(context, backupSetId, timestamp, jobName, event, "F");
    }
}
