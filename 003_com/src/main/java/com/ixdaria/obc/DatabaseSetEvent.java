/*
 * Backup parameters whose delete tracking depends on the backup type string passed at
 * construction.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseSetEvent extends BackupParams
{
	private String backupType;

	public DatabaseSetEvent(BackupSet backupSet, BackupSetEvent event, String backupType) throws BackupException
	{
		super(backupSet, event);
		this.backupType = backupType;
	}

	protected final boolean shouldTrackDeletes()
	{
		// A null or differently cased type turns tracking off, and the constant-first equals never
		// throws.
		return ("DATABASE".equals(backupType));
	}

}
