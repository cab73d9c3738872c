/*
 * A local backup that runs initialize after the superclass constructor. While its context is an
 * enabled MessageBackupContext, it handles both messages itself; otherwise it defers to the
 * superclass.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.file.FileAuditor;
import com.ixdaria.obc.core.bset.file.FileBackupSet;
import com.ixdaria.obc.core.bset.file.LocalBackup;

public class MAPIExMessageLocalBackup extends LocalBackup
{

	public MAPIExMessageLocalBackup(FileBackupSet backupSet, BackupFile incFile, BackupOptions options, FileAuditor fileAuditor, MAPIExMessageBackupManager bksetMgr, com.ixdaria.afc.util.LogHelper lHelper, ConnectionBase hbConnection)
	{
		super(backupSet, incFile, options, fileAuditor, bksetMgr, lHelper, hbConnection);
		initialize();
	}

	protected void logMessage(Object compMessage, Object errLocalMessage)
	{

		// The first argument goes to the local info log and the second to the regular info log.
		if ((context instanceof MessageBackupContext) && (((MessageBackupContext) context).isEnabled()))
		{
			event.fireLogLocalInfoEvent(compMessage);
			event.fireLogInfoEvent(errLocalMessage);
		}
		else
		{
			super.logMessage(compMessage, errLocalMessage);
		}
	}
}
