/*
 * A backup set task whose local-only status depends on the type given at construction: only
 * "DATABASE" makes isLocalOnly true; other arguments go to the parent.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupSet extends LocalFileListTask {
	private String type;

	public DatabaseBackupSet(BackupSetInfo taskInfo, BackupSetEvent event, String type, boolean flag, boolean otherFlag) throws BackupException {
		super(taskInfo, event, flag, otherFlag);
		this.type = type;
	}

	protected final boolean isLocalOnly() {
		return "DATABASE".equals(type);
	}

}
