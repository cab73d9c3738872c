/*
 * Builds the updated-file log path by joining the platform's updated-file prefix, the name
 * UpdatedFile and the shared extension, then appending the inherited parameters.
 */
package com.ixdaria.backup;

public class UpdatedFileLog2 extends UpdatedFileLog
{
	public UpdatedFileLog2( String backupJobName, String startTime,
			String endTime, String backupMode, int totalUpdatedFile,
			ObcConfig backupConfig )
	{
		super(backupJobName, startTime, endTime, backupMode, totalUpdatedFile, backupConfig);
	}

	/**
	 * This function return the logFileName
	 */
	public final String getLogFileName()
	{
		return new StringBuffer().append( ObcConfig.getPlatform().getUpdatedFilePrefix() )
				.append( "UpdatedFile." ).append( AppConstants.extension )
				.toString() + getParameters();
	}// end of getLogFileName
}
