package com.ixdaria.backup;

/** This class represents the request sent at the end of a backup. */
public class EndBackupLog3 extends EndBackupCommand
{
	public EndBackupLog3( String backupJobName, String startTime, String endTime,
			String backupMode, int totalFileNo, String backupTaskInfo, ObcConfig backupConfig )
	{
		super(backupJobName, startTime, endTime, backupMode, totalFileNo, backupTaskInfo, backupConfig);
	}

	/**
	 * This function get the end backup log info command name of corresponding platform
	 */
	public final String getCommandName()
	{
		// Builds platform prefix + "EndBackup." + extension, then appends the request parameters.
		return new StringBuffer().append( ObcConfig.getPlatform()
				.getEndBackupPrefix() ).append( "EndBackup." ).append( AppConstants.extension )
				.toString()
				+ getParameters();
	}// end of getCommandName
}
