/*
 * Builds the updated-file log name for a backup set. It joins the context's updated-file
 * directory, the fixed name "UpdatedFile." and the log extension, followed directly by the
 * buildQueryString result.
 */
package com.ixdaria.obc;

public class UpdatedFileTask extends UpdatedFileLog2
{

	public UpdatedFileTask(String aLocalBackupSetID, String a_userName, String aRetrieveFileID, String a_deviceID, int a_ibDestinationType, BackupContext a_Context)
	{
		// Every argument goes unchanged to UpdatedFileLog2.
		super(aLocalBackupSetID, a_userName, aRetrieveFileID, a_deviceID, a_ibDestinationType, a_Context);
	}

	@Override
	public final String getLogFileName()
	{
		StringBuffer logFileName = new StringBuffer();
		logFileName.append(context.getInstance().getUpdatedFileDir());
		logFileName.append("UpdatedFile.");
		logFileName.append(LogConstants.FILE_EXTENSION);

		return new StringBuffer().append(logFileName.toString()).append(buildQueryString()).toString();
	} // public final String getLogFileName()

} // public class UpdatedFileTask extends UpdatedFileLog2
