/*
 * Supplies the tasks for a Lotus mail set. A DominoBackupJob runs as the primary task and then a
 * LotusNotesBackupCmd, given the mode string "F", runs as the secondary. A LotusExpt from the
 * primary constructor stops runBackup before the secondary is created.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class LotusMailBackupSet extends ObcBackupSet
{
    public LotusMailBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected BackupTask createPrimaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws LotusExpt
    {
        return new DominoBackupJob(context, backupSetId, backupTime, jobName, event);
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws IOException
    {
        return new LotusNotesBackupCmd(context, backupSetId, backupTime, jobName, event, "F");
    }

}
