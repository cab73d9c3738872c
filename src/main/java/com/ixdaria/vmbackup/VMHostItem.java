package com.ixdaria.vmbackup;

/**
 * A guest VM registered on a VM host, found there by its name.
 */
public class VMHostItem
{
	private final String name;

	public VMHostItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
