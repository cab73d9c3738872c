/*
 * CDP file request for new-file warnings: the same "NewFile." name as NewFileLog, but placed under
 * the platform's warn log directory.
 */
package com.ixdaria.backup;

public class NewFileWarnLog
	extends CdpFileRequest
{
	public NewFileWarnLog(String loginName, String startTime, String endTime, String aliasName, int jobID, ObcConfig config)
	{
		super(loginName, startTime, endTime, aliasName, jobID, config);
	}

	public final String getPath()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(config.getPlatform().getWarnLogPath()).append("NewFile.").append(LogNameConstants.NAME_PART);
		buffer.append(getNameSuffix());
		return buffer.toString();
	}
}
