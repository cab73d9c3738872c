/*
 * Specializes the local change-file backup only by answering true from isCheckingDeletes; the
 * constructor forwards its arguments to the superclass and adds no state.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileBackupJob;
import com.ixdaria.obc.core.bset.file.LocalBackupBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FlaggedFileBackup extends com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal
{
	public FlaggedFileBackup(AppContext ac, BackupSet bs,
			LocalBackupBdb rbdb, BackupSetEvent event, 
			boolean isEncrypted, boolean isCompressed, 
			FileBackupJob job)
			throws IOException, ParserConfigurationException, SAXException {
		super(ac, bs, rbdb, event, isCompressed, isEncrypted, job);
	}

    /**
     * A constant true, so whatever the superclass gates on this check is switched on for every
     * instance.
     */
    protected boolean isCheckingDeletes()
    {
        return true;
    }
}
