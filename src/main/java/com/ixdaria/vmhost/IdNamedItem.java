package com.ixdaria.vmhost;

/**
 * An item known by a numeric id and a name.
 */
public class IdNamedItem
{
	private long id;

	private String name;

	public IdNamedItem(long id, String name)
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
