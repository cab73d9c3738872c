/*
 * A change-file backup set that always reports it checks for deletions; its constructor passes the
 * given objects to BackupSetChangeFile along with a fixed false flag and the supplied
 * FileBackupSetBase, and declares the I/O and XML parser exceptions that construction can throw.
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

public class FileBackupSetTypeA
    extends BackupSetChangeFile
{

    public FileBackupSetTypeA
        (AppContext appContext, BackupSet backupSet, RemoteBdb remoteBdb, BackupSetEvent event, FileBackupSetBase fileBackupSetBase)
        throws IOException, ParserConfigurationException, SAXException
    {
        super(appContext, backupSet, remoteBdb, event, false, fileBackupSetBase);
    }

    protected boolean isCheckingDeletes()
    {
        return true;
    }

}
