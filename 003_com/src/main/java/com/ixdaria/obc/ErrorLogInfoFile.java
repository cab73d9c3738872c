package com.ixdaria.obc;

public class ErrorLogInfoFile extends LogErrorItem
{
	public ErrorLogInfoFile(String fileDate, String fileItem, String version, 
			String name, String fingerPrint, BackupContext backupContext)
	{
		super(fileDate, fileItem, version, name, fingerPrint, backupContext);
	}
	/**
	 * Request path for the LogError entry, followed by the query string.
	 */
	public final String getLogErrorName()
  {
  	String logErrorName = context.getDefault().getLogErrorPrefix() + "LogError."+ LogConstants.EXTENSION;
    logErrorName += buildQueryString();
    return logErrorName;
  }
}
