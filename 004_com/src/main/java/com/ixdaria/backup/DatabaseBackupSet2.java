package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * Backup filter that is given a type, which decides whether it is on a database
 */
public class DatabaseBackupSet2 extends AbstractBackupFilter
{
	private String type;

	public DatabaseBackupSet2(BackupSet backupSet, BackupSetEvent backupSetEvent, String type, boolean loadDB, boolean loadLog)
							throws    ConfigException
	{
		super(backupSet, backupSetEvent, loadDB, loadLog);
		this.type = type;
	}

	/**
	 * @return A boolean denoting whether 'this' filter is on a database or not
	 */
	protected final boolean isDatabase()
	{
		// Exact, case-sensitive match; a null type or any other value, such as "LOG", counts as
		// not a database.
		return "DATABASE".equals( type );
	}
}
