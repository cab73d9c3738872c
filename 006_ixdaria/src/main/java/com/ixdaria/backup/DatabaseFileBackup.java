/*
 * Specializes the remote file-change backup so that deletes are checked only when the record type
 * given to the constructor is exactly "DATABASE". The other constructor arguments go straight to
 * the superclass.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DatabaseFileBackup extends BackupSetChangeFile
{
    private String recordType;

    public DatabaseFileBackup(AppContext appContext, BackupSet backupSetting, RemoteBdb remoteBdb, BackupSetEvent eventError, String recordType, FileRequestGenerator fileRequestGenerator) throws IOException, ParserConfigurationException, SAXException
    {
        // The fifth argument is fixed at false for every instance. The rest are handed on
        // unchanged.
        super(appContext, backupSetting, remoteBdb, eventError, false, fileRequestGenerator);

        this.recordType = recordType;
    }

    // deletes are only checked for database records
    protected boolean isCheckingDeletes()
    {
        // The constant is the receiver, so a null recordType gives false rather than an exception.
        // The match is case-sensitive, so "database" also turns delete checking off.
        if("DATABASE".equals(recordType)) return true;

        return false;
    }

}
