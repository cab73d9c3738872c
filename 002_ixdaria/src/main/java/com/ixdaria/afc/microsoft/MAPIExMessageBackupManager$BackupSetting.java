/*
 * Strategy deciding which DNs a node listing counts as related; getDefault returns an
 * implementation that accepts every DN.
 */
package com.ixdaria.afc.microsoft;

public abstract class MAPIExMessageBackupManager$BackupSetting {
	public abstract boolean isRelated(String dn);

	public static MAPIExMessageBackupManager$BackupSetting getDefault()
	{
		return new MAPIExMessageBackupManager$BackupSetting$1();
	}
}
