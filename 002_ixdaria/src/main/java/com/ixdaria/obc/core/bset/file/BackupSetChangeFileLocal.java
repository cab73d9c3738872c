/*
 * Variant of the change comparator that passes its rebuild task as the file tree and its backup
 * task as the change generator. It never withholds a deletion.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.obc.core.BackupContext;

public class BackupSetChangeFileLocal extends BackupSetChangeFile
{
	protected BackupSetEvent backupSetEvent;

	private boolean initialized = false;

	protected boolean checkEnabled = true;

	public BackupSetChangeFileLocal( BackupContext context, BackupSet config, LocalBdbRebuildTask fileTree, BackupSetEvent eventSource, boolean checkEnabled,
			boolean isSrfsLsrs, BackupToLocalTask task)
	{
		// isSrfsLsrs becomes the isLocal flag, which decides whether FILE sets get permission
		// checks.
		super( context, config, fileTree, eventSource, isSrfsLsrs, task);
		this.backupSetEvent = eventSource;
		this.checkEnabled = checkEnabled;
	}

	/**
	 * Returns false, so CDP and VM selections never keep an entry from deletion here.
	 */
	protected boolean isDeleteExcluded( FileEntry fi)
	{
		// for local backup system , this method shall not work.
		return false;
	}


	protected boolean isDeletionEnabled()
	{
		return true;
	}

	public String toString()
	{
		return "BackupSetChangeFileLocal";
	}
}
