/*
 * Subclass of BackupSetChangeFileLocal that passes its constructor arguments through to the parent
 * and keeps one extra value, the backup type string. Its only behaviour change is
 * isCheckingDeletes, which turns deletion checks on only for the "DATABASE" type.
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

public class LotusNotesDatabaseBackup extends BackupSetChangeFileLocal
{
	private String backupType;

	public LotusNotesDatabaseBackup(AppContext appCtx, BackupSet backupSet, LocalBackupBdb localBdb, BackupSetEvent backupSetEvent,
			String backupType, boolean firstFlag, boolean secondFlag, FileBackupJob backupJob) throws IOException, ParserConfigurationException,
			SAXException
	{
		super(appCtx, backupSet, localBdb, backupSetEvent, firstFlag, secondFlag, backupJob);
		this.backupType = backupType;
	}

	protected boolean isCheckingDeletes()
	{
		// The match is exact and case-sensitive: "DATABASE" gives true, while "Database" or "FILE"
		// gives false. A null backupType also gives false without an exception, because the
		// constant is the receiver of equals.
		return "DATABASE".equals(this.backupType);
	}
}
