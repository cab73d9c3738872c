package com.ixdaria.obc;

/**
 * Takes a name instead of a sequence number, unlike the other request types here.
 */
public class LogErrorRemoteTask extends LogErrorItem
{
	public LogErrorRemoteTask(String userName, String uuid, String module, String volumeId, String name, BackupContext context)
	{
		super(userName, uuid, module, volumeId, name, context);
	}

	/**
	 * @return the name of the log error file associated with this request
	 */
	public final String getLogErrorName()
	{
		// Path is the directory, "LogError.", LogBase.PREFIX and buildQueryString(), joined with
		// no separator.
		return BackupContext.getLogPaths().getLogErrorDir() + "LogError." + LogBase.PREFIX + buildQueryString();
	}
}
