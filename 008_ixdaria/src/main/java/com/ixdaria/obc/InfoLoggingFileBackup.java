/*
 * Extends FileBackup so that failure logging depends on the writer. When the writer is a
 * RemoteVmWriter in quiet mode, a failure becomes an info event; any other writer keeps the
 * inherited logFailure. The constructor calls init() as soon as the superclass constructor
 * returns.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.file.BackupOptions;
import com.ixdaria.obc.core.bset.file.BsetFile;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupException;

public class InfoLoggingFileBackup extends FileBackup
{
    public InfoLoggingFileBackup(BsetFile bfbset, BackupFileEntry entry, BackupTaskConfig config, BackupOptions options, MAPIExMessageBackupManager mapiexbackupmanager, BackupTaskListener listener)
            throws FileBackupException
    {
        super(bfbset, entry, config, options, mapiexbackupmanager, listener);
        init();
    }

    // A writer in quiet mode gets the message as an info event only
    protected void logFailure(Object auditEvent)
    {
        // The writer is checked at the time of each failure, so a RemoteVmWriter that is not in
        // quiet mode falls through to the inherited handling.
        if (super.writer instanceof RemoteVmWriter && ((RemoteVmWriter)super.writer).isQuietMode())
            super.backupEvent.fireLogInfoEvent(auditEvent);
        else
            super.logFailure(auditEvent);
    }
}
