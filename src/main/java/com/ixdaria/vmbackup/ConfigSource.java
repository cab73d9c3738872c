package com.ixdaria.vmbackup;

import java.util.ArrayList;

/**
 * Names the entities an inventory item is built for; the first name is the item's own name.
 */
public class ConfigSource
{
	private final ArrayList names = new ArrayList();

	public static ConfigSource create()
	{
		return new ConfigSource();
	}

	/** The first name, or null when none was given. */
	public String getName()
	{
		return names.isEmpty() ? null : (String) names.get(0);
	}

	/** Replaces all names with this one. */
	public void setName(String name)
	{
		names.clear();
		names.add(name);
	}

	public void addName(String name)
	{
		names.add(name);
	}
}
