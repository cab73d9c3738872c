/*
 * Warning log request, taking its job ID as a String, whose path joins the platform warn log
 * directory, "LogWarn.", LogNameConstants.NAME_PART and getNameSuffix.
 */
package com.ixdaria.backup;

public class WarnLog
	extends LogWarnRequest
{
	public WarnLog(String loginName, String startTime, String endTime, String aliasName, String jobID, ObcConfig config)
	{
		super(loginName, startTime, endTime, aliasName, jobID, config);
	}

	public final String getPath()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(config.getPlatform().getWarnLogPath()).append("LogWarn.").append(LogNameConstants.NAME_PART);
		buffer.append(getNameSuffix());
		return buffer.toString();
	}
}
