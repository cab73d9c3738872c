/*
 * Places the info log in the log directory, named "LogInfo." plus the shared name part and this
 * file's suffix.
 */
package com.ixdaria.obc;

public class LogInfoFile2 extends ServerLogInfoFile
{
	public LogInfoFile2( String baseName, String siteKeyString, String keyHashString, String backupSetType, String accountId, BackupContext context )
	{
		super( baseName, siteKeyString, keyHashString, backupSetType, accountId, context );
	}

	public final String getLogName()
	{
		return context.getDirectories().getLogDir() + "LogInfo." + LogConstants.NAME_PART + getFileSuffix();
	}
}
