package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.obc.core.JobContext;

/**
 *      This class performs a backup when it is run.
 */
public class HyperVBackupJob extends AbstractBackupJob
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
    public HyperVBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
    }


    /**
     * This is the only task of the job. A missing native DLL or an absent Hyper-V install throws
     * here, so nothing runs.
     */
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws MSVMExpt.FailLoadNativeDll, MSVMExpt.hyperVNotInstalled, AccessException, AccessDeniedException, BackupSetLoadException
    {
        return new HyperVSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
    }
}
