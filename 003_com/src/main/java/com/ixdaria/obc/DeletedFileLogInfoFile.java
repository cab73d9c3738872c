package com.ixdaria.obc;

public class DeletedFileLogInfoFile extends DeletedFileTask
{
	public DeletedFileLogInfoFile(String fileDate, String fileItem, String version, 
			String name, int attribute, BackupContext backupContext)
	{
		super(fileDate, fileItem, version, name, attribute, backupContext);
	}
	/**
	 * Request path for the DeletedFile entry, followed by the query string.
	 */
	public final String getLogName()
  {
  	String logName = context.getDefault().getDeletedFilePrefix() + "DeletedFile."+ LogConstants.EXTENSION;
    logName += buildQueryString();
    return logName;
  }
}
