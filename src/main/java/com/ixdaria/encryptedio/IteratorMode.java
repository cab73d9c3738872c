package com.ixdaria.encryptedio;

/**
 * How BdbIndex.openIterator walks the rows.
 */
public final class IteratorMode
{
	/** In key order from the start key. */
	public static final IteratorMode DEFAULT = new IteratorMode("DEFAULT");

	private final String name;

	private IteratorMode(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
