package com.ixdaria.obc;

import java.util.Map;

/**
 * One entry of a LockMap, linked to the entries put before (prev) and after (next) it.
 */
public class MapNode implements Map.Entry
{
	final Object key;
	Object value;
	MapNode next;
	MapNode prev;

	MapNode(Object key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public Object getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}

	public Object setValue(Object value)
	{
		Object old = this.value;
		this.value = value;
		return old;
	}
}
