package com.ixdaria.encryptedio;

/**
 * The resource monitors of an access manager, one a root folder.
 */
public class ResourceMonitorMap extends ChangeTreeFilter
{
	public ResourceMonitorMap(int capacity)
	{
		super(capacity);
	}
}
