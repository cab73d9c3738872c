/*
 * Does the same as the remote variant, but over the local backup database. Delete checking depends
 * only on whether the record type is exactly "DATABASE". The two mode flags and the backup job are
 * handed on to the local superclass.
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

public class DatabaseFileBackupEx extends BackupSetChangeFileLocal
{
    private String recordType;

    public DatabaseFileBackupEx(AppContext appContext, BackupSet backupSetting, LocalBackupBdb localBdb, BackupSetEvent eventError, String recordType, boolean localMode, boolean parsePermission, FileBackupJob backupJob) throws IOException, ParserConfigurationException, SAXException
    {
        // The superclass receives parsePermission before localMode, which is the reverse of this
        // constructor's parameter order.
        super(appContext, backupSetting, localBdb, eventError, parsePermission, localMode, backupJob);
        
        this.recordType = recordType;
    }

    // deletes are only checked for database records
    protected boolean isCheckingDeletes()
    {
        // Comparing the literal against recordType keeps a null record type safe; it simply
        // returns false.
        if("DATABASE".equals(recordType)) return true;

        return false;
    }

}
