package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

/**
 *      This class performs a backup when it is run.
 */
public class NativeBackupJob extends AbstractBackupJob
{
    /**
     * Built once in the constructor and handed to the secondary task. It must be set before
     * execute, because createSecondaryTask reads it.
     */
    protected NameResolver resolver = null;

    /**
     * Public constructor.
     * @param context job context.
     * @param backupSet settings of this backup set.
     * @param bsetName name of this backup set.
     * @param sourcePath source path.
     * @param jobLabel label passed to the backup tasks.
     * @param e event listener handler.
     */
    public NativeBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e) throws BackupConfigException
    {
        super(context, backupSet, bsetName, sourcePath, jobLabel, e);
        String resolverName = backupSet.getResolverName();
        // A BackupConfigException from the resolver fails construction, so no job object exists to
        // run.
        resolver = new NameResolver(context, resolverName, backupSet);
    }

    /**
     * Only a secondary task is built. The primary stays null from the base default.
     */
    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, 
                                                      String bsetName, String sourcePath, BackupSetEvent event) throws BackupConfigException
    {
        return new NativeSecondaryTask(context, resolver, backupSet, bsetName, sourcePath, event, "F");
    }
}
