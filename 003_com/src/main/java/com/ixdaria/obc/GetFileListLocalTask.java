/*
 * File-list request whose path is in the local file-list log directory, made of GetFileList, the
 * LogBase prefix and the request's query string.
 */
package com.ixdaria.obc;

public class GetFileListLocalTask extends FileListRequest
{
	public GetFileListLocalTask(String userName, String uuid, String module, String volumeId, int sequence, BackupContext context)
	{
		super(userName, uuid, module, volumeId, sequence, context);
	}

	public final String getFileListPath()
	{
		return BackupContext.getLogPaths().getLocalFileListDir() + "GetFileList." + LogBase.PREFIX + buildQueryString();
	}
}
