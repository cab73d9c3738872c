package com.ixdaria.backup;

import java.io.File;

/**
 * A BerkeleyIndexDatabase for the rows of one scan or restore, which its callers fill, read back in
 * key order and drain.
 */
public class TempStore extends BerkeleyIndexDatabase
{
	public TempStore(BackupFileStore store, File dir, String name, Class keyClass, Class valueClass, boolean create,
		boolean transactional, String accessMode, int blockSize, int cacheSize, short rowSize, int maxKeys, byte version,
		int treeOrder, int nodeCache, int maxMemoryRows, int minMemoryRows)
	{
		super(store, dir, name, keyClass, valueClass, create, transactional, accessMode, blockSize, cacheSize, rowSize,
			maxKeys, version, treeOrder, nodeCache, maxMemoryRows, minMemoryRows);
	}

	public void add(Object key, Object value)
	{
		put(key, value);
	}

	/** The first row whose key is not less than the given key, or null when there is none. */
	public Object getNext(Object key)
	{
		return getFirst(key);
	}

	/** Called every few thousand rows of a long scan; the rows are kept in memory, so nothing is written. */
	public void checkAbort()
	{
		flush();
	}

	/** Called every thousand rows of a long parse. */
	public void compact()
	{
		flush();
	}
}
