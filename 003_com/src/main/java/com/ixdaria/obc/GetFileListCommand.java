/*
 * Builds the file-list path from the configured job directory, "GetFileList", a dot,
 * ClientInfo.name, and then the query string from buildQueryString.
 */
package com.ixdaria.obc;

public class GetFileListCommand extends FileListRequest
{
	public GetFileListCommand(String lsHost, String lsUser, String lsBackupSet, String lsJob, int liMonth, BackupContext foBackup)
	{
		super(lsHost, lsUser, lsBackupSet, lsJob, liMonth, foBackup);
	}

	public final String getFileListPath()
	{
		StringBuffer lsBuf = new StringBuffer();
		lsBuf.append(context.getConfig().getJobDir()).append("GetFileList").append(".").append(ClientInfo.name);

		String lsPath = lsBuf.toString();
		lsPath += this.buildQueryString();

		return lsPath;
	}
}
