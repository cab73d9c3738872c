/*
 * Change generator for a backup set that always allows deletions and never treats a backup file as
 * missing.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;

public class ReadOnlyBackupSet extends BackupSetChangeGenerator
{
	public ReadOnlyBackupSet(final BackupSet bset, final BackupSetEvent event)
		throws ConfigException, IOException
	{
		super(bset, event);
	}

	protected final boolean isDeletionEnabled()
	{
		return true;
	}

	protected final boolean isBackupFileMissing(final FileEntry3 entry)
	{
		return false;
	}
}
