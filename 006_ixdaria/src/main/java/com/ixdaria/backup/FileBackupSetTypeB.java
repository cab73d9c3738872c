/*
 * A local change-file backup set that always reports it checks for deletions, with a constructor
 * that forwards its arguments to BackupSetChangeFileLocal.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.FileBackupJob;
import com.ixdaria.obc.core.bset.file.LocalBackupBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FileBackupSetTypeB
    extends BackupSetChangeFileLocal
{
    public FileBackupSetTypeB
        (AppContext appContext, BackupSet backupSet, LocalBackupBdb localBackupBdb, BackupSetEvent event, boolean isProcessRemote, boolean isLocalMode, FileBackupJob fileBackupJob) throws IOException, ParserConfigurationException, SAXException
    {
        // The superclass receives isLocalMode before isProcessRemote, which is the reverse of this
        // constructor's parameter order, so the two flags match by name and not by position.
        super(appContext, backupSet, localBackupBdb, event, isLocalMode, isProcessRemote, fileBackupJob);
    }

    protected boolean isCheckingDeletes()
    {
        return true;
    }

}
