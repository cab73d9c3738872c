package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

/**
 * This class performs a backup when it is run.
 */
public class FileSystemBackupJob extends AbstractBackupJob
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
    public FileSystemBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
    }

    /**
     * Neither factory declares checked exceptions. Building the tasks cannot make execute throw a
     * checked exception.
     */
    protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
    {
        return new FileSystemPrimaryTask(context, backupSet, bsetName, sourcePath, event);
    }

    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
    {
        // The "F" argument is the same one every job type here passes.
        return new FileSystemSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
    }
}
