/*
 * Builds the path of the deleted-file log for a backup set. It joins the context's deleted-file
 * directory, the fixed name "DeletedFile." and the log extension.
 */
package com.ixdaria.obc;

public class DeletedFileTask extends BackupBlock
{

	public DeletedFileTask(String aLocalBackupSetID, String a_userName, String aRetrieveFileID, String a_deviceID, int a_ibDestinationType, BackupContext a_Context)
	{
		super(aLocalBackupSetID, a_userName, aRetrieveFileID, a_deviceID, a_ibDestinationType, a_Context);
	}

	public String getLogName()
	{
		StringBuffer logFileName = new StringBuffer();
		logFileName.append(context.getInstance().getDeletedFileDir());
		logFileName.append("DeletedFile.");
		logFileName.append(LogConstants.FILE_EXTENSION);

		// The query string from buildQueryString is appended directly after the extension, with no
		// separator added here.
		return new StringBuffer().append(logFileName.toString()).append(buildQueryString()).toString();
	}

}
