/*
 * Routes paired log messages for a file item. When the owning task is a ResumableFileBackup whose
 * suspendBackupSet returns true, both messages are fired straight to the event source, one as a
 * local info event and one as an info event. Every other case goes to the base class.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.BackupLogger;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.obc.core.bset.file.BackupSetContext;
import com.ixdaria.obc.core.bset.file.BaseLoggingFileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;

public class LoggingFileBackup extends BaseLoggingFileBackup {
    /**
     * Makes a new LoggingFileBackup object.
     */
    public LoggingFileBackup(BackupSetContext context, BackupNode inode, BackupOptions options, FileBackupSettings fileSets, MAPIExMessageBackupManager manager, BackupLogger logger, ConnectionBase connection) throws BackupFileException {
        super(context, inode, options, fileSets, manager, logger, connection);
        initialize();
    }
    
    
    /** {@inheritDoc} */
    protected void logMessagePair(Object localMsg, Object eventMsg) {
        // The check is not read-only. On a vCenter connection with a token set, suspendBackupSet
        // marks the set suspended and can also mark it completed.
        if (backupTask instanceof ResumableFileBackup && ((ResumableFileBackup)backupTask).suspendBackupSet()) {
            eventSource.fireLogLocalInfoEvent(localMsg);
            eventSource.fireLogInfoEvent(eventMsg);
        } else
            super.logMessagePair(localMsg, eventMsg);
    }  
}
