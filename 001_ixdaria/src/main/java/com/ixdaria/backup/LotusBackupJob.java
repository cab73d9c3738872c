package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.obc.core.JobContext;

/**
 *      This class performs a backup when it is run.
 */
public class LotusBackupJob extends AbstractBackupJob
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
    public LotusBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
    }

    /**
     * A LotusExpt thrown while building the primary task leaves execute before any task runs.
     */
    protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws LotusExpt
    {
        return new LotusPrimaryTask(context, backupSet, bsetName, sourcePath, event);
    }

    /**
     * This gets the same arguments as the primary, plus the fixed "F" argument that every job type
     * here passes. It declares no checked exceptions, so it cannot stop the job before it starts.
     */
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
    {
        return new LotusSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
    }
}
