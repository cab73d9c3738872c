/*
 * Builds the log name from the configured job directory, "EndBackup", a dot, ClientInfo.name, and
 * then the query string. The constructor only hands its arguments to EndBackupTask.
 */
package com.ixdaria.obc;

public class EndBackupCommand extends EndBackupTask
{
	public EndBackupCommand(String lsHost, String lsUser, String lsBackupset, String lsJob, int liMonth, String fsLogName, BackupContext foBackup)
	{
		super(lsHost, lsUser, lsBackupset, lsJob, liMonth, fsLogName, foBackup);
	}

	public final String getLogName()
	{
		StringBuffer lsBuf = new StringBuffer();
		lsBuf.append(context.getConfig().getJobDir()).append("EndBackup").append(".").append(ClientInfo.name);

		String lsName = lsBuf.toString();
		lsName += this.buildQueryString();

		return lsName;
	}
}
