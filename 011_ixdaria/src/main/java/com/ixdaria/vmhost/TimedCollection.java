/*
 * Pairs a collection with a long timestamp, both set at construction; getItems returns the same
 * collection it was given.
 */
package com.ixdaria.vmhost;

import java.util.Collection;

public class TimedCollection
{

	public TimedCollection(Collection items, long timestamp)
	{
		this.items = items;
		this.timestamp = timestamp;
	}

	public Collection getItems()
	{
		return items;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	private Collection items;
	private long timestamp;
}
