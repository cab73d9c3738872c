package com.ixdaria.vmhost;

/**
 * How a backup file matched the paths of a restore: at all, at the destination path (nested),
 * and at its own source path (exact).
 */
public class MatchResult
{
	private boolean matched;
	private boolean nested;
	private boolean exact;

	public MatchResult(boolean matched, boolean nested, boolean exact)
	{
		this.matched = matched;
		this.nested = nested;
		this.exact = exact;
	}

	public boolean isMatched()
	{
		return matched;
	}

	public void setMatched(boolean matched)
	{
		this.matched = matched;
	}

	public boolean isNested()
	{
		return nested;
	}

	public void setNested(boolean nested)
	{
		this.nested = nested;
	}

	public void setExact(boolean exact)
	{
		this.exact = exact;
	}
}
