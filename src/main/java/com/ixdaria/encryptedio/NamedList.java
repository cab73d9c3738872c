package com.ixdaria.encryptedio;

import java.util.ArrayList;

/**
 * A list kept under a name: the delta files already fetched for one backed-up path (the name),
 * so the restore of the same path can reuse them and the cache is cleared when another path comes.
 */
public class NamedList
{
	private final String name;

	private final ArrayList items = new ArrayList();

	public NamedList(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList getItems()
	{
		return items;
	}
}
