/*
 * A backup-set change generator whose deletion handling is on only when the type given at
 * construction is exactly "DATABASE".
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;

public class DatabaseBackupTask3 extends BackupSetChangeGenerator
{
    private String type;

    public DatabaseBackupTask3(BackupSet backupSet, BackupSetEvent event, String type) throws IOException, ConfigException
    {
        super(backupSet, event);
        this.type = type;
    }

    protected final boolean isDeletionEnabled()
    {
        // The comparison is case-sensitive, and a null type yields false.
        return "DATABASE".equals(this.type);
    }
}
