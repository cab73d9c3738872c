/*
 * Local file list task for a backup set that also keeps a backup type string; isDatabaseType is
 * true only when that string equals "DATABASE" exactly, and false when it is null.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupSetHandler extends LocalFileListTask
{

	private String backupType;

	public DatabaseBackupSetHandler(BackupSetInfo backupSet, BackupSetEvent event, String backupType, boolean isLogicDeleteFailed, boolean skipDeletedFileSizeUpdate) throws TaskException
	{
		super(backupSet, event, isLogicDeleteFailed, skipDeletedFileSizeUpdate);
		this.backupType = backupType;
	}

	protected final boolean isDatabaseType()
	{
		return "DATABASE".equals(backupType);
	}
}
