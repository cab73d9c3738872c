package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.JobContext;

/**
 *      This class performs a backup when it is run.
 */
public class MAPIBackupJob extends AbstractBackupJob
{
    /**
     * May be null. It is passed as is to the secondary task.
     */
    protected MAPIExMessageBackupManager mapiManager;

    /**
     * Public constructor.
     * @param context job context.
     * @param backupSet settings of this backup set.
     * @param bsetName name of this backup set.
     * @param sourcePath source path.
     * @param jobLabel label passed to the backup tasks.
     * @param e event listener handler.
     * @param m MAPI message backup manager, may be null.
     */
    public MAPIBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e, MAPIExMessageBackupManager m)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
        mapiManager = m;
    }

    /**
     * This constructor leaves the MAPI manager null.
     */
    public MAPIBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        this(context, backupSet, bsetName, sourcePath, jobLabel, e, null);
    }

    
    /**
     * There is no primary override, so the base returns null and only this secondary task runs.
     * Unlike the other job types, sourcePath is not passed to the task.
     */
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event) 
            throws AccessException, AccessDeniedException, BackupSetLoadException
    {
        return new MAPISecondaryTask(context, backupSet, bsetName, event, "F", mapiManager);
    }
}
