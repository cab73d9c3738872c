package com.ixdaria.encryptedio;

/**
 * A backup job as a tree node value: the job's time as a long. Two ids of the same job are equal.
 */
public class JobId implements NodeLink, SortValue
{
	private final long value;

	public JobId(long value)
	{
		this.value = value;
	}

	public long getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof JobId && ((JobId) o).value == value;
	}

	@Override
	public int hashCode()
	{
		return (int) (value ^ (value >>> 32));
	}
}
