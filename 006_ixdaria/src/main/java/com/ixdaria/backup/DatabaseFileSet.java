/*
 * Specializes the remote change-file tracking of a backup set so that the deleted-entry check
 * depends on the backup type given at construction. The other behaviour comes from
 * BackupSetChangeFile.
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

public class DatabaseFileSet extends BackupSetChangeFile {
	
	/**
	 * Compared case-sensitively; null or any other value turns the delete check off.
	 */
	private String backupType = null;

	public DatabaseFileSet(AppContext aContext, BackupSet aBackupSet, RemoteBdb aRemoteBdb, BackupSetEvent aBackupSetEvent, String aBackupType, SqlServerReflectiveClasses aReflectiveClasses) throws IOException, ParserConfigurationException, SAXException {
		super(aContext, aBackupSet, aRemoteBdb, aBackupSetEvent, false, aReflectiveClasses);
		backupType = aBackupType;
	}
	
    /**
     * Only "DATABASE" and "COPY" backups check for deleted entries.
     * 
     * @return True if the delete check is to be performed
     */
    @Override
    protected boolean isCheckingDeletes() {
        // Calling equals on the literals keeps a null backupType from throwing.
        return "DATABASE".equals(backupType) || "COPY".equals(backupType);
    }
}
