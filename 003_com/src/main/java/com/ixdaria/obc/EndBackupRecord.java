/*
 * Places the end-of-backup log in the log directory, named "EndBackup." plus the shared name part
 * and this record's file suffix.
 */
package com.ixdaria.obc;

public class EndBackupRecord extends EndBackupTask
{
	public EndBackupRecord( String baseName, String siteKeyString, String keyHashString, String backupSetType, int keyLength, String accountId, BackupContext context )
	{
		super( baseName, siteKeyString, keyHashString, backupSetType, keyLength, accountId, context );
	}

	public final String getLogName()
	{
		return context.getDirectories().getLogDir() + "EndBackup." + LogConstants.NAME_PART + getFileSuffix();
	}
}
