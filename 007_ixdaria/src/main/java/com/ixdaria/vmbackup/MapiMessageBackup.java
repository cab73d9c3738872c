package com.ixdaria.vmbackup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.obc.core.bset.file.BackupSetContext;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.bset.file.FolderItem;

/**
 * Folder item whose execute does nothing in a resumable run when the owning task is a
 * FileBackupWriter that reports itself skipped. In every other case it defers to the base item.
 */
public class MapiMessageBackup extends FolderItem {
    /**
     * Makes a new MapiMessageBackup object.
     */
    public MapiMessageBackup(BackupSetContext context, BackupNode inode, BackupOptions options, FileBackupSettings fileSets, MAPIExMessageBackupManager manager) throws BackupFileException {
        super(context, inode, options, fileSets, manager);
        
        initialize();
    }
    
    
    /** {@inheritDoc} */
    public void execute() {
        // In a resumed backup, nothing is done when the owning writer reports this node as skipped.
        
        if (resumable && this.backupTask instanceof FileBackupWriter && ((FileBackupWriter)backupTask).isSkipped()) {
            // Skip this one.
        } else
            super.execute();
    }
}
