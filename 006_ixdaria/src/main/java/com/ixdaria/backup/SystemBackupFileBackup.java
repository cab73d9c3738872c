/*
 * Specializes the remote change-file backup. The constructor forwards its arguments, a fixed false
 * flag and the class registry to the superclass, and isCheckingDeletes answers true.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SystemBackupFileBackup extends com.ixdaria.obc.core.bset.file.BackupSetChangeFile
{
	public SystemBackupFileBackup(AppContext ac, BackupSet bs,
			RemoteBdb rbdb, BackupSetEvent event, 
			ClassRegistry reg)
			throws IOException, ParserConfigurationException, SAXException {
		super(ac, bs, rbdb, event, false, reg);
	}

    protected boolean isCheckingDeletes()
    {
        return true;
    }
}
