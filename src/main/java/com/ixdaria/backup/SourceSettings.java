package com.ixdaria.backup;

/**
 * The source settings of a backup set. They carry no values of their own yet, so any two are equal.
 */
public class SourceSettings implements Cloneable
{
	public boolean equals(Object obj)
	{
		return obj instanceof SourceSettings;
	}

	public int hashCode()
	{
		return SourceSettings.class.hashCode();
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
