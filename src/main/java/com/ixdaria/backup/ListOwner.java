package com.ixdaria.backup;

/**
 * The filter set of a backup set: for now only how many days removed files are kept.
 */
public class ListOwner implements Cloneable
{
	private int retentionDays = 7;

	public final int getRetentionDays()
	{
		return retentionDays;
	}

	public final void setRetentionDays(int retentionDays)
	{
		this.retentionDays = retentionDays;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof ListOwner && ((ListOwner) obj).retentionDays == retentionDays;
	}

	public int hashCode()
	{
		return retentionDays;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
}
