package com.ixdaria.vmbackup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.obc.core.bset.file.BackupSetContext;
import com.ixdaria.obc.core.bset.file.BaseMessageItem;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;

/**
 * Message item that reads and writes skip and processed-path state through the owning
 * ResumableFileBackup. This happens only when resumable is set and the owning task is of that
 * type.
 */
public class ResumableMessageBackup extends BaseMessageItem {
    /**
     * Makes a new ResumableMessageBackup object.
     */
    public ResumableMessageBackup(BackupSetContext context, BackupNode inode, BackupOptions options, FileBackupSettings fileSets, MAPIExMessageBackupManager manager) throws BackupFileException {
        super(context, inode, options, fileSets, manager);
        
        initialize();                
    }
    
    
    /** {@inheritDoc} */
    public void execute() {
        // In a resumed backup, nothing is done when the owning backup set is already marked as completed.
        if (resumable && this.backupTask instanceof ResumableFileBackup && ((ResumableFileBackup)backupTask).isCompleted()) {
            // Skip this one.
        } else
            super.execute();
    }


    /**
     * Checks if the path indicated has been recorded as processed by this task (and set).
     * 
     * @return true if the path was recorded as processed, false otherwise.
     */
    protected boolean isPathProcessed(String path) {
        // False whenever the run is not resumable or the owner is another task type, so every path
        // is then treated as not yet processed.
        return (resumable && this.backupTask instanceof ResumableFileBackup && ((ResumableFileBackup)backupTask).isProcessedPath(path));
    }


    /**
     * Records the fact that the indicated path has been backed up by this task (and
     * set).
     * 
     * @param path - the path that has been backed up.
     */
    protected void markPathProcessed(String path) {
        // Outside a resumable run with a ResumableFileBackup owner, the mark is dropped. Inside
        // one, repeated marks are ignored.
        if (resumable && this.backupTask instanceof ResumableFileBackup)
            ((ResumableFileBackup)backupTask).addProcessedPath(path);
    }
}
