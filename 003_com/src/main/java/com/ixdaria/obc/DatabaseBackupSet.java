/*
 * A backup parameter set that keeps a backup type string, which decides whether deletes are
 * tracked.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupSet extends BackupParams {

	private String backupType;
	
	public DatabaseBackupSet(BackupSet entry, BackupSetEvent eventListener, String backupType) throws BackupException {		
		super(entry, eventListener);		
		this.backupType = backupType;
	}

	/**
	 * True only for the exact, case-sensitive type "DATABASE"; a null type gives false without
	 * throwing.
	 */
	protected final boolean shouldTrackDeletes() {
		return "DATABASE".equals(backupType);
	}
}
