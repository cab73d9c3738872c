/*
 * Builds the start-backup key from the configured StartBackup directory, "StartBackup", a dot,
 * ClientInfo.name, and then the query string. toString returns the fixed label "StartBackup".
 */
package com.ixdaria.obc;

public class StartBackupCommand extends BackupBlock
{
	public StartBackupCommand(String lsHost, String lsUser, String lsBackupset, String lsJob, int liMonth, BackupContext foBackup)
	{
		super(lsHost, lsUser, lsBackupset, lsJob, liMonth, foBackup);
	}

	public final String getKeyPrefix()
	{
		StringBuffer lsBuf = new StringBuffer();
		lsBuf.append(context.getConfig().getStartBackupDir()).append("StartBackup").append(".").append(ClientInfo.name);

		String lsKey = lsBuf.toString();
		lsKey += this.buildQueryString();

		return lsKey;
	}

	public final String toString()
	{
		return "StartBackup";
	}
}
