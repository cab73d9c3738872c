package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.obc.core.JobContext;

/**
 *      This class performs a backup when it is run.
 */
public class ExchangeBackupJob extends AbstractBackupJob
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
    public ExchangeBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
    }

    /**
     * Both tasks get the same context, settings, name, source path and event handler. execute sets
     * the job label on them afterwards.
     */
    protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws LotusExpt
    {
        return new ExchangePrimaryTask(context, backupSet, bsetName, sourcePath, event);
    }

    /**
     * This declares no checked exceptions. The "F" argument is the same one every job type here
     * passes.
     */
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
    {
        return new ExchangeSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
    }
}
