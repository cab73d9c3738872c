package com.ixdaria.backup;

/**
 * The extra settings of a backup set. They carry no values of their own yet, so any two are equal.
 */
public class ExtraSettings implements Cloneable
{
	/**
	 * The factor of the space kept for learning beside a backup's estimated size; none is set.
	 */
	public long getMultiplier()
	{
		return 0L;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof ExtraSettings;
	}

	public int hashCode()
	{
		return ExtraSettings.class.hashCode();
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
