package com.ixdaria.encryptedio;

/**
 * The outcome of matching a backup file against the include and exclude lists of a restore:
 * whether it is included, whether only part of it (a directory on the way to an included path)
 * matched, and whether it is excluded.
 */
public class MatchResult
{
	private boolean included;

	private boolean partial;

	private boolean excluded;

	public MatchResult(boolean included, boolean partial, boolean excluded)
	{
		this.included = included;
		this.partial = partial;
		this.excluded = excluded;
	}

	public boolean isIncluded()
	{
		return included;
	}

	public void setIncluded(boolean included)
	{
		this.included = included;
	}

	public boolean isPartial()
	{
		return partial;
	}

	/** Same as isPartial: a directory on the way to an included path matched. */
	public boolean isNestedMatch()
	{
		return partial;
	}

	public void setPartial(boolean partial)
	{
		this.partial = partial;
	}

	public void setExcluded(boolean excluded)
	{
		this.excluded = excluded;
	}
}
