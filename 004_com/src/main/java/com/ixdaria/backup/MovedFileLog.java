/*
 * Log file request whose path joins the platform's moved-file log directory, "MovedFile.", the
 * shared LogNameConstants.NAME_PART and the inherited getNameSuffix result.
 */
package com.ixdaria.backup;

public class MovedFileLog
	extends FileOperation
{
	public MovedFileLog(String loginName, String startTime, String endTime, String aliasName, int jobID, ObcConfig config)
	{
		super(loginName, startTime, endTime, aliasName, jobID, config);
	}

	public final String getPath()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(config.getPlatform().getMovedFileLogPath()).append("MovedFile.").append(LogNameConstants.NAME_PART);
		buffer.append(getNameSuffix());
		return buffer.toString();
	}
}
