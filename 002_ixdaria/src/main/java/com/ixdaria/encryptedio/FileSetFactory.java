/*
 * Backup set whose factory methods supply no primary task and, as the secondary task, an
 * UploadVMwareCmd of type "FILE". That task is built from the given context, set name, job name,
 * source and event. The constructor passes every argument straight to ObcBackupSet.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class FileSetFactory extends ObcBackupSet
{

    public FileSetFactory( BackupContext context, String jobName, String backupSetId,
                           String type, String fileModel, BackupSetEvent event  )
    {
        super( context, jobName, backupSetId, type, fileModel, event);
    }
    

    protected BackupTask createPrimaryTask( BackupContext context, String backupSetName,
                                            String jobName, String source, BackupSetEvent event )
    {
        return null;
    }

    protected RollForwardBackupTask createSecondaryTask( BackupContext context, String backupSetName,
                                                         String jobName, String source, BackupSetEvent event )
        throws IOException
    {
        return new UploadVMwareCmd( context, backupSetName, jobName, source, event, "FILE" );
    }
}
