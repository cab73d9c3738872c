package com.ixdaria.backup;

/**
 * The file name filter of a restore: a pattern, how it matches ("contains", "exact",
 * "exactMatchCase", "startWith", "startWithMatchCase") and what it applies to ("toFile",
 * "toDir", "toFileDir"). The server is sent the three as matchPattern, matchType and matchTarget.
 * A restore job takes the rest of how it restores from its options too: the versions restored
 * (the last one, or all of the period), the point in time, the file name encoding, how the
 * selection is read and whether checksums are verified, extra files deleted and permissions
 * restored; made without a filter, the options restore the last version of every file.
 */
public class RestoreOptions
{
	public static final String LATEST_VERSION = "LATEST";
	public static final String ALL_VERSIONS = "ALL";

	private String pattern;
	private String type;
	private String target;
	private String restoreMode = LATEST_VERSION;
	private String restoreTime = "";
	private String encoding = "UTF-8";
	private int selectMode = 0;
	private boolean verifyChecksum = false;
	private boolean deleteExtraFiles = false;
	private boolean restorePermission = false;

	public RestoreOptions()
	{
		this("", "contains", "toFileDir");
	}

	public RestoreOptions(String pattern, String type, String target)
	{
		this.pattern = pattern;
		this.type = type;
		this.target = target;
	}

	public String getMatchPattern()
	{
		return pattern;
	}

	public String getFilterPattern()
	{
		return pattern;
	}

	public String getMatchType()
	{
		return type;
	}

	public String getFilterType()
	{
		return type;
	}

	public String getMatchTarget()
	{
		return target;
	}

	public String getFilterMode()
	{
		return target;
	}

	/**
	 * The file name filter the restore lists its files with: these options.
	 */
	public RestoreOptions getFilter()
	{
		return this;
	}

	public String getRestoreMode()
	{
		return restoreMode;
	}

	public String getRestoreTime()
	{
		return restoreTime;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public int getSelectMode()
	{
		return selectMode;
	}

	public boolean isVerifyChecksum()
	{
		return verifyChecksum;
	}

	public boolean isDeleteExtraFiles()
	{
		return deleteExtraFiles;
	}

	public boolean isRestorePermission()
	{
		return restorePermission;
	}
}
