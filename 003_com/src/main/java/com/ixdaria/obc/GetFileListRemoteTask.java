/*
 * File-list request whose path is in the file-list log directory, made of GetFileList, the LogBase
 * prefix and the request's query string.
 */
package com.ixdaria.obc;

public class GetFileListRemoteTask extends FileListRequest
{
	public GetFileListRemoteTask(String userName, String uuid, String module, String volumeId, int sequence, BackupContext context)
	{
		super(userName, uuid, module, volumeId, sequence, context);
	}

	public final String getFileListPath()
	{
		return BackupContext.getLogPaths().getFileListDir() + "GetFileList." + LogBase.PREFIX + buildQueryString();
	}
}
