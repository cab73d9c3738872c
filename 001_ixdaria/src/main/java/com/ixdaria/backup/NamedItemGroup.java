package com.ixdaria.backup;

import java.util.ArrayList;

/**
 * Named group holding a list of child items.
 */
public class NamedItemGroup
{
	private String name;
	private ArrayList children = new ArrayList();

	public NamedItemGroup(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the list itself, so changes made by callers alter this group.
	 */
	public ArrayList getChildren()
	{
		return children;
	}
}
