package com.ixdaria.backup;

/**
 * Value of an IndexedSet: the text (a path) kept under a key.
 */
public class IndexedSetValue
{
	private final String value;

	public IndexedSetValue(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}
}
