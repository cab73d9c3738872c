/*
 * Places the error log in the error-log directory, named "LogError." plus the shared name part and
 * this file's suffix.
 */
package com.ixdaria.obc;

public class LogErrorFile extends LogErrorItem
{
	public LogErrorFile( String baseName, String siteKeyString, String keyHashString, String backupSetType, String accountId, BackupContext context )
	{
		super( baseName, siteKeyString, keyHashString, backupSetType, accountId, context );
	}

	public final String getLogName()
	{
		return context.getDirectories().getErrorLogDir() + "LogError." + LogConstants.NAME_PART + getFileSuffix();
	}
}
