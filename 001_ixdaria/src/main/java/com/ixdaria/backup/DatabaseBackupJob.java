package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

import java.sql.SQLException;

/**
 *      This class performs a backup when it is run.
 */
public class DatabaseBackupJob extends AbstractBackupJob
{

    /**
     * Public constructor.
     * 
     * @param context
     *            job context.
     * @param backupSet
     *            settings of this backup set.
     * @param bsetName
     *            name of this backup set.
     * @param sourcePath
     *            source path.
     * @param jobLabel
     *            label passed to the backup tasks.
     * @param e
     *            event listener handler.
     */
    public DatabaseBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
    }

    /**
     * An SQLException here means the secondary task is never created and nothing runs.
     */
    protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event) throws SQLException
    {
        return new DatabasePrimaryTask(context, backupSet, bsetName, sourcePath, event);
    }


    /**
     * This may also throw SQLException. The primary task is then discarded without running.
     */
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event) throws SQLException
    {
        return new DatabaseSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
    }
}
