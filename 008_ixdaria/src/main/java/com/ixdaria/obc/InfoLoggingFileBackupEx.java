/*
 * Extends FileBackupEx with the same quiet-mode rule, keyed on a LocalVmWriter. In quiet mode both
 * failure event objects become info events; otherwise the inherited two-argument logFailure runs.
 * The constructor calls init() as soon as the superclass constructor returns.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupOptions;
import com.ixdaria.obc.core.bset.file.BsetFile;
import com.ixdaria.obc.core.bset.file.FileBackupEx;
import com.ixdaria.obc.core.bset.file.FileBackupException;

public class InfoLoggingFileBackupEx extends FileBackupEx
{

    public InfoLoggingFileBackupEx(BsetFile bfbset, BackupFileEntry entry, BackupTaskConfig config, BackupOptions options, MAPIExMessageBackupManager mapiexbackupmanager, BackupContext context, BackupTaskListener listener)
            throws FileBackupException
    {
        super(bfbset, entry, config, options, mapiexbackupmanager, context, listener);
        init();
    }

    // A writer in quiet mode gets the messages as info events only
    protected void logFailure(Object localeventobj, Object auditeventobj)
    {
        // The local object goes to the local info channel and the audit object to the regular info
        // channel, in the same order as the two parameters.
        if (super.writer instanceof LocalVmWriter && ((LocalVmWriter)super.writer).isQuietMode())
        {
            super.backupEvent.fireLogLocalInfoEvent(localeventobj);
            super.backupEvent.fireLogInfoEvent(auditeventobj);
        } else
        {
            super.logFailure(localeventobj, auditeventobj);
        }
    }
}
