package com.ixdaria.obc;

/**
 * Provides encapsulation for a new file.
 *
 */
public class NewFileRemoteTask extends NewFileItemBase
{
	public NewFileRemoteTask(String userName, String uuid, String module, String volumeId, int sequence, BackupContext context)
	{
		super(userName, uuid, module, volumeId, sequence, context);
	}

	/**
	 * @return the log file path for this new file request
	 */
	public final String getNewFileBaseName()
	{
		// Path is the directory, "NewFile.", LogBase.PREFIX and buildQueryString(), joined with no
		// separator.
		return BackupContext.getLogPaths().getNewFileDir() + "NewFile." + LogBase.PREFIX + buildQueryString();
	}
}
