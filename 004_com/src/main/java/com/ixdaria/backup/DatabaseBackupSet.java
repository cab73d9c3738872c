/*
 * Backup set that also keeps a type string from its constructor; isDatabase tests it against
 * "DATABASE".
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupSet
	extends BackupSetBase
{
	private String type;
	
	public DatabaseBackupSet(BackupSet backupSet, BackupSetEvent event, String type, boolean primaryFlag, boolean secondaryFlag)
		throws BackupException
	{
		super(backupSet, event, primaryFlag, secondaryFlag);
		this.type = type;
	}
	
	protected final boolean isDatabase()
	{
		// Calling equals on the literal makes a null type give false.
		return "DATABASE".equals(type);
	}
}
