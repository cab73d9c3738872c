/*
 * Supplies the tasks for a Lotus set. A LotusBackupJob runs as the primary task and then a
 * LotusDominoBackupTask, given the mode string "F", runs as the secondary. A LotusExpt from the
 * primary constructor stops runBackup before the secondary is created.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class LotusBackupSet extends ObcBackupSet
{
    public LotusBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected BackupTask createPrimaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws LotusExpt
    {
        return new LotusBackupJob(context, backupSetId, backupTime, jobName, event);
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws IOException
    {
        return new LotusDominoBackupTask(context, backupSetId, backupTime, jobName, event, "F");
    }
}
