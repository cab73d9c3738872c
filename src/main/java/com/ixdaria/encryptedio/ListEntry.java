package com.ixdaria.encryptedio;

/**
 * An entry of a folder listed through a FileSystemProxy: its name, and whether it is a folder
 * that can be gone into.
 */
public class ListEntry
{
	private final String name;

	private final boolean valid;

	public ListEntry(String name, boolean valid)
	{
		this.name = name;
		this.valid = valid;
	}

	public String getName()
	{
		return name;
	}

	public boolean isValid()
	{
		return valid;
	}
}
