package com.ixdaria.backup;

/**
 * Value of an IndexedSet: the text (a path) kept under a key.
 */
public class dV
{
	private final String value;

	public dV(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}
}
