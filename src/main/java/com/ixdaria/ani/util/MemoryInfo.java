package com.ixdaria.ani.util;

/**
 * One memory module as Windows reports it: its slot, type and size in bytes. Two reports of the
 * same slot are equal.
 */
public class MemoryInfo
{
	private final String slotName;
	private final int type;
	private final long size;

	public MemoryInfo(String slotName, int type, long size)
	{
		this.slotName = slotName;
		this.type = type;
		this.size = size;
	}

	public long getSize()
	{
		return size;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof MemoryInfo))
			return false;
		MemoryInfo m = (MemoryInfo) o;
		return String.valueOf(slotName).equals(String.valueOf(m.slotName)) && type == m.type && size == m.size;
	}

	public int hashCode()
	{
		return String.valueOf(slotName).hashCode();
	}
}
