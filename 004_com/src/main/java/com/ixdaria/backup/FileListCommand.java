/*
 * Builds the servlet path for a file-list request by joining the platform base path,
 * "GetFileList.", the servlet directory constant and the suffix supplied by the base class.
 */
package com.ixdaria.backup;

public class FileListCommand extends FileListRequestBase
{
	public FileListCommand(String destInternal, String backupName, String internalName, String backupVersion, int timeout, ObcConfig contxt)
	{
		super(destInternal, backupName, internalName, backupVersion, timeout, contxt);
	}

	public final String getCommand()
	{
		return config.getPlatform().getBasePath() + "GetFileList." + AppConstants.SERVLET_DIR + getSuffix();
	}
}
