/*
 * Builds the file name for a moved-file record. It joins the context's moved-file directory, the
 * fixed name "MovedFile." and the log extension, then appends the buildQueryString result with no
 * separator.
 */
package com.ixdaria.obc;

public class MovedFileTask extends MovedFileRecord2
{

	/**
	 * Every argument goes unchanged to MovedFileRecord2.
	 */
	public MovedFileTask(String sRetrieveFileID, String sUserName, String sOriginalPath, String sDestinationPath, int ibStatusFlag, BackupContext a_Context)
	{
		super(sRetrieveFileID, sUserName, sOriginalPath, sDestinationPath, ibStatusFlag, a_Context);
	}

	@Override
	public final String buildFileName()
	{
		StringBuffer fileName = new StringBuffer();
		fileName.append(context.getInstance().getMovedFileDir());
		fileName.append("MovedFile.");
		fileName.append(LogConstants.FILE_EXTENSION);

		return new StringBuffer().append(fileName.toString()).append(buildQueryString()).toString();

	} // public final String buildFileName()

} // public class MovedFileTask extends MovedFileRecord2
