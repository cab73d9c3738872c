package com.ixdaria.backup;

/**
 * The timed folder of com.ixdaria.afc.util.FileScanner (see DirectoryCleaner) under the name and
 * with the member names the backup classes use.
 */
public class FileScanner extends com.ixdaria.afc.util.FileScanner
{
	/**
	 * The suffix a copy made at the time gets, ".yyyy-MM-dd-HH-mm-ss-SSS.ADD".
	 */
	public final String getSuffix(long time)
	{
		return getAddSuffix(time);
	}

	public final String getDateTimeSuffix(long time)
	{
		return getAddSuffix(time);
	}
}
