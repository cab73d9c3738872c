/*
 * Change-file processing for database-type image backups. It hands the file list to
 * BackupSetChangeFile with false as the fifth constructor argument and always reports delete
 * checking as on.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ShadowProtectDatabaseBackup extends BackupSetChangeFile

{
    public ShadowProtectDatabaseBackup(AppContext appCtx, BackupSet backupSet, RemoteBdb bdb, BackupSetEvent eventListener, ShadowProtectFileSet dbFileList)
        throws IOException, ParserConfigurationException, SAXException
    {
        super(appCtx, backupSet, bdb, eventListener, false, dbFileList);
    }

    protected boolean isCheckingDeletes()
    {
        return true;
    }
}
