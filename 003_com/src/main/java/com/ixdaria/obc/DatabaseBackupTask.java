/*
 * Holds backup parameters for a backup set and turns on delete tracking only for the "DATABASE"
 * backup type.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupTask extends BackupParams
{
    private String backupType;

    public DatabaseBackupTask(BackupSet backupSet, BackupSetEvent fListEventHandler, String backupType) throws BackupException
    {
        super(backupSet, fListEventHandler);
        this.backupType = backupType;
    }

    protected final boolean shouldTrackDeletes()
    {
        // Putting the constant first gives false instead of throwing when backupType is null.
        return "DATABASE".equals(backupType);
    }
}
