/*
 * Local change-file processing for differential image backups. It forwards every constructor
 * argument to BackupSetChangeFileLocal and always reports delete checking as on.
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

public class ShadowProtectDiffBackup extends BackupSetChangeFileLocal

{
    public ShadowProtectDiffBackup(AppContext appCtx, BackupSet backupSet, LocalBackupBdb localBdb, BackupSetEvent eventListener, boolean isPrimaryBackup,
                                        boolean hasDiff, FileBackupJob fileBackupJob) throws IOException, ParserConfigurationException, SAXException
    {
        // Passes hasDiff before isPrimaryBackup, the reverse of the order in which this
        // constructor receives them.
        super(appCtx, backupSet, localBdb, eventListener, hasDiff, isPrimaryBackup, fileBackupJob);
    }

    protected boolean isCheckingDeletes()
    {
        return true;
    }
}
