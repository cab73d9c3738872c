/*
 * BackupSetFileStore subclass that keeps a source path and passes its other arguments to the
 * superclass. The superclass constructor may fail with I/O, parser configuration or SAX errors.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetFileStore;
import com.ixdaria.obc.core.bset.file.FileTable;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Backup file for vmware vm backup.
 * isRemoteBackup returns true.
 */
public class RemoteBackupFile extends BackupSetFileStore
{

    public RemoteBackupFile(BackupContext context0, BackupParams params0, FileTable ft0, BackupSetEvent e0, String sourcePath0, CachedClassBackupFile cbf0)
    throws IOException, ParserConfigurationException, SAXException
    {

	// The superclass always receives false as its fifth argument, and sourcePath is assigned only
	// after super returns.
	super(context0, params0, ft0, e0, false, cbf0);
	sourcePath = sourcePath0;
	
    }

    protected boolean isRemoteBackup()
    {
	return true;
    }
    
    /**
     * This is set once in the constructor and is not given to the superclass.
     */
    private String sourcePath;

    
}
