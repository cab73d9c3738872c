/*
 * Updated-file request whose log name is in the updated-file directory, made of UpdatedFile, the
 * LogBase prefix and the request's query string.
 */
package com.ixdaria.obc;

public class UpdatedFileRemoteTask extends UpdatedFileLog2
{
	public UpdatedFileRemoteTask(String userName, String uuid, String module, String volumeId, int sequence, BackupContext context)
	{
		super(userName, uuid, module, volumeId, sequence, context);
	}	

	public final String getLogFileName()
	{
		return BackupContext.getLogPaths().getUpdatedFileDir() + "UpdatedFile." + LogBase.PREFIX + buildQueryString();
	}

}
