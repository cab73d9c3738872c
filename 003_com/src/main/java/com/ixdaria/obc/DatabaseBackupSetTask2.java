/*
 * Backup task for a backup set that turns on delete tracking only for the database backup type.
 * Everything else comes from `BackupSetFileListTask`.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupSetTask2
    extends BackupSetFileListTask
{

    private String backupType;

    public DatabaseBackupSetTask2( BackupSet backupSet, BackupSetEvent ev, String backupType, boolean isWithinWindow,
        boolean isBackupNow )
        throws BackupException
    {
        super( backupSet, ev, isWithinWindow, isBackupNow );
        this.backupType = backupType;
    }

    protected final boolean shouldTrackDeletes()
    {
        // The match is case-sensitive, and a null `backupType` yields false.
        return "DATABASE".equals( backupType );
    }

}
