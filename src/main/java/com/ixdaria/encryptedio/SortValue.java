package com.ixdaria.encryptedio;

/**
 * A value by which tree nodes are ordered.
 */
public interface SortValue
{
	public long getValue();
}
