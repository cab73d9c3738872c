/*
 * Redirects single log messages for a symlink item. When the owning task is a FileBackupWriter
 * reporting quiet mode, the message is fired only as an info event. Any other task falls back to
 * the base class logging.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.obc.core.bset.file.BackupSetContext;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.bset.file.SymlinkItem;

public class LoggingMessageBackup extends SymlinkItem {
    /**
     * Makes a new LoggingMessageBackup object.
     */
    public LoggingMessageBackup(BackupSetContext context, BackupNode inode, BackupOptions options, FileBackupSettings fileSets, MAPIExMessageBackupManager manager, ConnectionBase connection) throws BackupFileException {
        super(context, inode, options, fileSets, manager, connection);
        initialize();
    }
    
    
    /** {@inheritDoc} */
    protected void logMessage(Object msg) {
        // The instanceof test guards the cast, so tasks of any other type take the base path.
        if (backupTask instanceof FileBackupWriter && ((FileBackupWriter)backupTask).isQuiet())
            eventSource.fireLogInfoEvent(msg);
        else
            super.logMessage(msg);
    }
}
