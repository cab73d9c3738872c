/*
 * Backup task for a local backup set that turns on delete tracking and reports no source file as
 * missing, answering false for every job.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class LocalBackupSetTask
        extends BackupTaskBase2 {

    public LocalBackupSetTask(BackupSet backupSet, BackupSetEvent event, boolean isSplitTaskPreBackup, boolean isSplitTaskPostBackup) throws BackupException {
        super(backupSet, event, isSplitTaskPreBackup, isSplitTaskPostBackup);
    }

    @Override
    protected final boolean shouldTrackDeletes() {
        return true;
    }

    protected final boolean isSourceMissing(BackupFile job) {
        return false;
    }

}
