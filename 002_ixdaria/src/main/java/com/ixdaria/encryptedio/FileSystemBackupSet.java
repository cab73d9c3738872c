/*
 * Without a primary override the base returns null, so only a MapiMessageBackupCmd with mode "F"
 * runs. Its constructor takes no job name.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class FileSystemBackupSet extends ObcBackupSet
{

    public FileSystemBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws IOException
    {
        return new MapiMessageBackupCmd(context, backupSetId, backupTime, event, "F");
    }
}
