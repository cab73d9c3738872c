/*
 * A pair of strings usable as a hash key; two pairs are equal when both members are equal, and
 * toString returns only the first string.
 */
package com.ixdaria.backup;

/**
 * A pair of strings; two pairs are equal when both strings are equal.
 **/
public class StringPair
{
	private String first;
	private String second;

	public StringPair(String first, String second)
	{
		this.first = first;
		this.second = second;
	}

	public final String getFirst()
	{
		return this.first;
	}

	public final String getSecond()
	{
		return this.second;
	}

	public final boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		if(!(o instanceof StringPair))
		{
			return false;
		}
		StringPair objst = (StringPair) o;
		// Both members are compared with String.equals, called on this pair's members.
		return this.getFirst().equals(objst.getFirst()) && getSecond().equals(objst.getSecond());
	}

	public final int hashCode()
	{
		// Combines the hashes as 31 times the first hash plus the second, with a null member
		// counting as 0.
		return 31 * (this.first == null ? 0 : this.first.hashCode()) + (this.second == null ? 0 : this.second.hashCode());
	}

	public final String toString()
	{
		return this.first;
	}

}
