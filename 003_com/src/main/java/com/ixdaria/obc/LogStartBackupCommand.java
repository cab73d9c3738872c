/*
 * Builds the start-backup log key from the configured LogStartBackup directory, "LogStartBackup",
 * a dot, ClientInfo.name, and then the query string.
 */
package com.ixdaria.obc;

public class LogStartBackupCommand extends LogStartBackupRequest
{
	public LogStartBackupCommand(String lsHost, String lsUser, String lsBackupSet, String lsJob, int liMonth, BackupContext foBackup)
	{
		super(lsHost, lsUser, lsBackupSet, lsJob, liMonth, foBackup);
	}

	public final String getKeyPrefix()
	{
		StringBuffer lsBuf = new StringBuffer();
		lsBuf.append(context.getConfig().getLogStartBackupDir()).append("LogStartBackup").append(".").append(ClientInfo.name);

		String lsKey = lsBuf.toString();
		lsKey += this.buildQueryString();

		return lsKey;
	}
}
