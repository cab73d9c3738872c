package com.ixdaria.encryptedio;

/**
 * The filter a restore, decrypt or delete lists files through: the pattern as typed, how it
 * matches (the match types of JRestoreFilterPanel) and what it is matched against.
 */
public class DecryptOptions
{
	private final String matchPattern;
	private final String matchType;
	private final String matchTarget;

	public DecryptOptions(String matchPattern, String matchType, String matchTarget)
	{
		this.matchPattern = matchPattern;
		this.matchType = matchType;
		this.matchTarget = matchTarget;
	}

	public String getMatchPattern()
	{
		return matchPattern;
	}

	public String getPattern()
	{
		return getMatchPattern();
	}

	public String getMatchType()
	{
		return matchType;
	}

	public String getMatchTarget()
	{
		return matchTarget;
	}
}
