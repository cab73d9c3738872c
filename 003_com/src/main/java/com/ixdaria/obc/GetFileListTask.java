/*
 * Builds the location used to request a file list for a backup set. It joins the context's
 * file-list directory, the fixed name "GetFileList." and the log extension, then appends the
 * result of buildQueryString.
 */
package com.ixdaria.obc;

public class GetFileListTask extends FileListRequest
{

	public GetFileListTask(String a_backupSetName, String a_computerName, String aRetrieveFileID, String a_deviceID, int a_ibDestinationType, BackupContext a_Context)
	{
		super(a_backupSetName, a_computerName, aRetrieveFileID, a_deviceID, a_ibDestinationType, a_Context);
	}

	@Override
	public final String getFileListPath()
	{
		StringBuffer fileListPath = new StringBuffer();
		fileListPath.append(context.getInstance().getFileListDir());
		fileListPath.append("GetFileList.");
		fileListPath.append(LogConstants.FILE_EXTENSION);

		// No separator is inserted between the file path and the query string; the two are joined
		// exactly as built.
		return new StringBuffer().append(fileListPath.toString()).append(buildQueryString()).toString();
	} // public final String getFileListPath()

} // public class GetFileListTask
