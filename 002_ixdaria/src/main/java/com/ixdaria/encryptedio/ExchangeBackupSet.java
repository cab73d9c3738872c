/*
 * Supplies the tasks for a mail server set. An ExchangeBackupJob runs as the primary task and then
 * an MsExchangeBackupCmd, given the mode string "F", runs as the secondary. Construction failures
 * surface as MSExchangeExpt or IOException from runBackup.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

public class ExchangeBackupSet extends ObcBackupSet
{

    public ExchangeBackupSet(BackupContext context, String backupSetId, String backupTime, String jobName, String password, BackupSetEvent event)
    {
        super(context, backupSetId, backupTime, jobName, password, event);
    }

    protected BackupTask createPrimaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws MSExchangeExpt
    {
        return new ExchangeBackupJob(context, backupSetId, backupTime, jobName, event);
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String backupTime, String jobName, BackupSetEvent event) throws MSExchangeExpt, IOException
    {
        return new MsExchangeBackupCmd(context, backupSetId, backupTime, jobName, event, "F");
    }
}
