package com.ixdaria.backup;

/**
 * The quota a user's group shares and how much of it the group uses, in bytes.
 */
public class GroupQuota
{
	private final long quota;

	private final long usage;

	public GroupQuota(long quota, long usage)
	{
		this.quota = quota;
		this.usage = usage;
	}

	public long getQuota()
	{
		return quota;
	}

	public long getUsage()
	{
		return usage;
	}
}
