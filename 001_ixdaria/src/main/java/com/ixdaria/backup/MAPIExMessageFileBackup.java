/*
 * A file backup that runs initialize after the superclass constructor. While its context is an
 * active MessageBackupSession, it sends log messages straight to the info event; otherwise it
 * defers to the superclass.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.file.FileAuditor;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupSet;

public class MAPIExMessageFileBackup extends FileBackup
{

	public MAPIExMessageFileBackup(FileBackupSet set, BackupFile factory, BackupOptions options, FileAuditor monitor, MAPIExMessageBackupManager bksetMgr, ConnectionBase hbConnection)
	{
		super(set, factory, options, monitor, bksetMgr, hbConnection);
		initialize();
	}

	protected void logMessage(Object message)
	{
		if ((context instanceof MessageBackupSession) && (((MessageBackupSession) context).isActive()))
		{
			event.fireLogInfoEvent(message);
		}
		else
		{
			super.logMessage(message);
		}
	}
}
