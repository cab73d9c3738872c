package com.ixdaria.obc.ui;

import com.ixdaria.encryptedio.BackupSet;

/**
 * The dialog in which the user picks the backup type of a run of a backup set. showDialog returns
 * 1 when the user accepted a type, which getBackupType then gives.
 */
public interface BackupTypeDialog
{
	public void setBackupSet(BackupSet backupSet);

	public int showDialog();

	public String getBackupType();
}
