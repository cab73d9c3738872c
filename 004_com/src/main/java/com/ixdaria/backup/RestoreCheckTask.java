package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * A check task specifically designed for restore use (different from backup)
 */
public class RestoreCheckTask extends BackupSetBase
{

	public RestoreCheckTask(BackupSet _backupSet, BackupSetEvent _backupSetEvent, boolean _ignoreThrottle, boolean _isLocalOnly) throws BackupException
	{
		super(_backupSet, _backupSetEvent, _ignoreThrottle, _isLocalOnly);
	}

	/**
	 * The check is always skipped.
	 *
	 * @return boolean
	 */
	protected final boolean isSkipCheck()
	{
		// Restore never performs the check, whatever the backup set settings.
		return true;
	}

	/**
	 * @see com.ixdaria.backup.BackupSetBase#shouldSkipFile(com.ixdaria.backup.FileEntry3)
	 */
	protected final boolean shouldSkipFile(FileEntry3 _fileEntry)
	{
		// No file is filtered out during restore.
		return false;
	}

}
