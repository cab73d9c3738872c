package com.ixdaria.obc;

/**
 * An item listed under a backup source: a guest VM of a hypervisor, or a path named by the set's
 * filters. It keeps the item's name, its description, its id, the path of its configuration file
 * and its full path in the source tree.
 */
public class ExplorerItem
{
	protected String name;

	protected String description;

	protected String uuid;

	protected String vmPath;

	protected String fullName;

	protected boolean selected;

	public ExplorerItem(String name, String description, String uuid, String vmPath, String fullName, boolean selected)
	{
		this.name = name;
		this.description = description;
		this.uuid = uuid;
		this.vmPath = vmPath;
		this.fullName = fullName;
		this.selected = selected;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * What a tree shows for the item: its name.
	 */
	public String getTitle()
	{
		return name;
	}

	/**
	 * The item's id: a VM's UUID.
	 */
	public String getId()
	{
		return uuid;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getVmxPath()
	{
		return vmPath;
	}

	public String getFullName()
	{
		return fullName;
	}
}
