package com.ixdaria.backup;

/**
 * The file name filter of a restore: a pattern, how it matches ("contains", "exact",
 * "exactMatchCase", "startWith", "startWithMatchCase") and what it applies to ("toFile",
 * "toDir", "toFileDir"). The server is sent the three as matchPattern, matchType and matchTarget.
 */
public class RestoreOptions
{
	private String pattern;
	private String type;
	private String target;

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
}
