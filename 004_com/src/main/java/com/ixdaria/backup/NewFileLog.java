/*
 * CDP file request whose path joins the platform's new-file log directory, "NewFile.", the shared
 * LogNameConstants.NAME_PART and the inherited getNameSuffix result.
 */
package com.ixdaria.backup;

public class NewFileLog
	extends CdpFileRequest
{
	public NewFileLog(String loginName, String startTime, String endTime, String aliasName, int jobID, ObcConfig config)
	{
		super(loginName, startTime, endTime, aliasName, jobID, config);
	}

	public final String getPath()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(config.getPlatform().getNewFileLogPath()).append("NewFile.").append(LogNameConstants.NAME_PART);
		buffer.append(getNameSuffix());
		return buffer.toString();
	}
}
