/*
 * Updated-file log request that changes only where its log is written: the platform file path,
 * then "CdpUpdatedFile.", the file suffix and the current date suffix.
 */
package com.ixdaria.backup;

public class CdpUpdatedFileLog extends UpdatedFileLog 
{
	public CdpUpdatedFileLog(String sessionId, String pwd, String host, String root, int limit, ObcConfig ctx)
	{
		super(sessionId, pwd, host, root, limit, ctx);
	}

	public final String getLogFileName()
	{
		StringBuffer filePath = new StringBuffer().append(config.getPlatform().getFilePath()).append("CdpUpdatedFile.").append(AppConstants.FILE_SUFFIX);
		return new StringBuffer().append(filePath).append(getDateSuffix()).toString();
	}
}
