package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * <b>File list task that keeps the backup type it was created with.</b>
 */
public class DatabaseBackupTask2 extends BackupSetFileListTask {
    /**
     * The backup type used by the <code> shouldTrackDeletes() </code> method.
     */
    private String backupType;

    /**
     * The public constructor provided by this class.
     *
     * @param backupSet
     *            A reference to the backup set.
     * @param event
     *            The backup set event.
     * @param backupType
     *            The backup type checked by the <code> shouldTrackDeletes() </code> method.
     */
    public DatabaseBackupTask2(BackupSet backupSet, BackupSetEvent event, String backupType,
        boolean fullBackup, boolean isBackupTask) throws BackupException {
        super(backupSet, event, fullBackup, isBackupTask);
        // Used only by shouldTrackDeletes; a null value means deletes are never tracked.
        this.backupType = backupType;
    }

    // Deletes are tracked only if the backup type is "DATABASE"
    protected final boolean shouldTrackDeletes() {
        // The comparison is exact and case-sensitive.
        return "DATABASE".equals(backupType);
    }
}
