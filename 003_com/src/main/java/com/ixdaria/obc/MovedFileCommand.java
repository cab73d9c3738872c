/*
 * Builds the moved-file name from the configured moved-file directory, "MovedFile", a dot,
 * ClientInfo.name, and then the query string from buildQueryString.
 */
package com.ixdaria.obc;

public class MovedFileCommand extends MovedFileRecord2
{
	public MovedFileCommand(String lsHost, String lsUser, String lsBackupset, String lsJob, int liMonth, BackupContext foBackup)
	{
		super(lsHost, lsUser, lsBackupset, lsJob, liMonth, foBackup);
	}

	public final String buildFileName()
	{
		StringBuffer lsBuf = new StringBuffer();
		lsBuf.append(context.getConfig().getMovedFileDir()).append("MovedFile").append(".").append(ClientInfo.name);

		String lsKey = lsBuf.toString();
		lsKey += this.buildQueryString();

		return lsKey;
	}
}
