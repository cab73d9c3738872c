package com.ixdaria.encryptedio;

/**
 * An entry known by a number and a name.
 */
public class NamedEntry
{
	private long id;
	private String name;

	public NamedEntry(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
