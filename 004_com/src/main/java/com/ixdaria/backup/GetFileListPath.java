/*
 * A FileListRequestBase that passes the view and tree ids straight to its parent. It names its log
 * "GetFileList." plus LogFileNames.INFIX and the log suffix, placed under the platform's file-list
 * path.
 */
package com.ixdaria.backup;

public class GetFileListPath
	extends FileListRequestBase
{
	public GetFileListPath( String productName, String productVersion, String templateDir,
		String rdir, int connectTimeout, String viewId, String treeId, ObcConfig config)
	{
		super( productName, productVersion, templateDir, rdir, connectTimeout, viewId, treeId, config );
	}

	public final String buildLogPath()
	{
		StringBuffer logPath = new StringBuffer();
		
		logPath.append( config.getPlatform().getFileListPath() ).append("GetFileList.").append( LogFileNames.INFIX );
		logPath.append( getLogSuffix() );
		return logPath.toString();
	}
}
