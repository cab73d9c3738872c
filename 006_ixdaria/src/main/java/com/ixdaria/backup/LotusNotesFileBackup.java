/*
 * Subclass of BackupSetChangeFile built over a RemoteBdb, with a FileRequestGenerator passed
 * straight to the parent. It stores a label, and its isCheckingDeletes always returns true, so
 * this path checks deletions for every type, unlike LotusNotesDatabaseBackup.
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

public class LotusNotesFileBackup extends BackupSetChangeFile
{
	private String label;

	public LotusNotesFileBackup(AppContext appCtx, BackupSet backupSet, RemoteBdb remoteBdb, BackupSetEvent backupSetEvent, String label,
			FileRequestGenerator requestGenerator) throws IOException, ParserConfigurationException, SAXException
	{
		// The parent's boolean argument is fixed to false here instead of being taken from the
		// caller.
		super(appCtx, backupSet, remoteBdb, backupSetEvent, false, requestGenerator);
		this.label = label;
	}

	protected boolean isCheckingDeletes()
	{
		return true;
	}
}
