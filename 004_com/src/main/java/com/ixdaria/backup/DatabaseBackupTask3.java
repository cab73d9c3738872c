package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupTask3 extends BackupSetChangeGenerator
{
    private String type;

    public DatabaseBackupTask3(BackupSet backupSet, BackupSetEvent event, String type) throws BackupException
    {
        super(backupSet, event);
        this.type = type;
    }

    /**
     * Deletion is enabled only when the type is exactly "DATABASE", case-sensitive.
     */
    protected final boolean isDeletionEnabled()
    {
        return "DATABASE".equals(this.type);
    }
}
