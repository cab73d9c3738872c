package com.ixdaria.backup;

/**
 * Key of an IndexedSet: a text, equal to another key of the same text.
 */
public class IndexedSetKey
{
	private final String value;

	public IndexedSetKey(String value)
	{
		this.value = value;
	}

	public boolean equals(Object o)
	{
		return (o instanceof IndexedSetKey) && value.equals(((IndexedSetKey)o).value);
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
