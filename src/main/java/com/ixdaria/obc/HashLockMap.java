package com.ixdaria.obc;

/**
 * The LockMap the block cache of a RandomAccessStore and the path locks of a BackupSetIndex use.
 */
public class HashLockMap extends LockMap
{
	public HashLockMap(int capacity)
	{
		super(capacity);
	}
}
