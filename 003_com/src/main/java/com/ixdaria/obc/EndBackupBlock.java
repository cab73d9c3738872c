/*
 * Builds the end-backup request URL from the configured end-backup path, "EndBackup.", the client
 * URL suffix and the inherited buildQueryString.
 */
package com.ixdaria.obc;

public class EndBackupBlock extends EndBackupTask
{
	public EndBackupBlock(String blockId, String param, String user, String param2, int param3, String param4, BackupContext param5)
	{
		super(blockId, param, user, param2, param3, param4, param5);
	}

	public final String getUrl()
	{
		return new StringBuffer().append(BackupContext.getUrlConfig().getEndBackupPath()).append("EndBackup.").append(ClientInfo.urlSuffix).append(buildQueryString()).toString();
	}
}
