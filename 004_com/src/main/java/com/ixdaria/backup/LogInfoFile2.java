package com.ixdaria.backup;

/**
 * A log info file entry.
 */

public class LogInfoFile2 
extends BaseInfoLogEntry
{
	/**
	 * Constructor.
	 * 
	 * @param srcName source name
	 * @param src source
	 * @param srcPath source path
	 * @param backupYYYYMMDDHHMM backup time
	 * @param destName destination name
	 * @param config ObcConfig2 object.
	 */
	public LogInfoFile2 (
		String srcName,
		String src,
		String srcPath,
		String backupYYYYMMDDHHMM,
		String destName,
		ObcConfig2 config )
	{
		super(
			srcName,
			src,
			srcPath,
			backupYYYYMMDDHHMM,
			destName,
			config );
	}


	/**
	 * Creates a path for log info file.
	 */
	public final String getLogInfoPath()
	{
		// No separator is inserted after the home path, so the home path must already end with
		// one.
		return ObcConfig2.getInstance().getHomePath() + "LogInfo." + AppConstants.nameSeparator + getEntryName();
	}

}
