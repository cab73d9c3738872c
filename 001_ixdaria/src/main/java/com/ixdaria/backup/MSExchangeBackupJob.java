package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.obc.core.JobContext;

/**
 *      This class performs a backup when it is run.
 */
public class MSExchangeBackupJob extends AbstractBackupJob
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
    public MSExchangeBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
    }

    /**
     * A failure to load the library surfaces here, before either task runs. The secondary is then
     * never built.
     */
    protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws MSExchangeExpt.UnableToLoadLibrary
    {
        return new MSExchangePrimaryTask(context, backupSet, bsetName, sourcePath, event);
    }

    /**
     * An MSExchangeExpt thrown here also means the primary task is never run, because runTasks
     * starts only after both tasks are built.
     */
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws MSExchangeExpt
    {
        return new MSExchangeSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
    }
}
