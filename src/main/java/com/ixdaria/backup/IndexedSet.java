package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * A keyed set a restore keeps per job (the entries already queued, a directory's permissions),
 * named by id under the parent folder. The key and value classes, the access mode and the tuning
 * numbers the callers give are those of the disk store the set stands for; the entries are kept
 * in memory until the set is closed.
 */
public class IndexedSet
{
	private final File parent;
	private final String id;
	private HashMap entries = new HashMap();

	public IndexedSet(Object owner, File parent, String id, Class keyClass, Class valueClass,
		boolean create, boolean truncate, String mode, int flags, int pageSize, short nodeSize,
		int fillPercent, byte keyBits, int cacheBits, int lockCount, int maxEntries, int flushEntries)
	{
		this.parent = parent;
		this.id = id;
	}

	public synchronized boolean contains(Object key) throws IOException
	{
		checkOpen();
		return entries.containsKey(key);
	}

	public synchronized void put(Object key, Object value) throws IOException
	{
		checkOpen();
		entries.put(key, value);
	}

	public synchronized Object get(Object key) throws IOException
	{
		checkOpen();
		return entries.get(key);
	}

	public synchronized void commit() throws IOException
	{
		checkOpen();
	}

	public synchronized void close() throws IOException
	{
		entries = null;
	}

	private void checkOpen() throws IOException
	{
		if (entries == null)
			throw new IOException("[IndexedSet] Set '" + id + "' under \"" + parent + "\" is closed");
	}
}
