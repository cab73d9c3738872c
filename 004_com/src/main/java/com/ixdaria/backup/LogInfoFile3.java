/*
 * Builds the log-info request path from the platform's log-info prefix, the name LogInfo, the
 * shared extension and the inherited parameters.
 */
package com.ixdaria.backup;

public class LogInfoFile3 extends BaseInfoLogEntry
{
	public LogInfoFile3( String jobName, String jobType, String startTime,
			String endTime, String logStatus, ObcConfig backupConfig )
	{
		super(jobName, jobType, startTime, endTime, logStatus, backupConfig);
	}

	public final String getLogFilePath()
	{
		return new StringBuffer().append( ObcConfig.getPlatform().getLogInfoPrefix() ).append(
				"LogInfo." ).append( AppConstants.extension ).toString()
			+ getParameters();
	}// end of getLogFilePath
}
