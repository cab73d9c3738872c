package com.ixdaria.vmhost;

/**
 * An extra rule of a RetentionPolicy. A copied policy holds copies of its rules.
 */
public class RetentionEntry implements Cloneable
{
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}
}
