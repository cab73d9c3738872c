/*
 * Backup job that keeps the backup type chosen for it. Only "DATABASE" makes isCompleteBackup
 * true, so differential and log runs are not complete backups.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupTask extends BackupJob2
{
    private String backupType;

    public DatabaseBackupTask(BackupSetInfo backupSetInfo, BackupSetEvent bseEvt, String aBackupType) throws BackupException
    {
        super(backupSetInfo, bseEvt);
        backupType = aBackupType;
    }

    protected final boolean isCompleteBackup()
    {
        return "DATABASE".equals(backupType);
    }
}
