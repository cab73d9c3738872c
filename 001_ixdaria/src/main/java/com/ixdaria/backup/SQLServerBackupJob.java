package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.JobContext;

/**
 *      This class performs a backup when it is run.
 */
public class SQLServerBackupJob extends AbstractBackupJob
{
    /**
     * Public constructor.
     * @param context job context.
     * @param backupSet settings of this backup set.
     * @param bsetName name of this backup set.
     * @param sourcePath source path.
     * @param jobLabel label passed to the backup tasks.
     * @param e event listener handler.
     */
    public SQLServerBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
    }

    @Override
    protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws SQLServerExpt.UnableToLoadLibrary
    {
        // A library load failure leaves execute before any task runs. When the job is started
        // through run, that failure is only printed.
        return new SQLServerPrimaryTask(context, backupSet, bsetName, sourcePath, event);
    }

    @Override
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws SQLServerExpt.UnableToLoadLibrary
    {
        // This may also throw UnableToLoadLibrary. Even when the primary was built, it still does
        // not run.
        return new SQLServerSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
    }
}
