package com.ixdaria.backup;

/**
 * Key of an IndexedSet: a text, equal to another key of the same text.
 */
public class dU
{
	private final String value;

	public dU(String value)
	{
		this.value = value;
	}

	public boolean equals(Object o)
	{
		return (o instanceof dU) && value.equals(((dU)o).value);
	}

	public int hashCode()
	{
		return value.hashCode();
	}

	public String toString()
	{
		return value;
	}
}
