/*
 * Supplies the tasks for a database set. An OracleBackupTask runs as the primary task and then an
 * OracleDbBackupTask, given the mode string "F", runs as the secondary. Either constructor may
 * throw SQLException, which runBackup passes on.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseBackupSet extends ObcBackupSet
{

    public DatabaseBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected BackupTask createPrimaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws SQLException
    {
        return new OracleBackupTask(context, backupSetId, backupTime, jobName, event);
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws IOException, SQLException
    {
        return new OracleDbBackupTask(context, backupSetId, backupTime, jobName, event, "F");
    }
}
