package com.ixdaria.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A table of rows by key, kept in key order, named "&lt;name&gt;.bdb" under the given directory.
 * Keys are compared by their natural order. A row put with insert or removed with remove(row) is
 * its own key. The rows live in memory for the life of the table: the file is only created (empty)
 * so that callers looking for it find it, and the tree geometry arguments of the constructor are
 * not used.
 */
public class BerkeleyIndexDatabase
{
	private static final long ACTIVE_WINDOW = 120000L;

	private final String name;
	private final File dataFile;
	private final File lockFile;
	private final boolean readOnly;
	private TreeMap rows = new TreeMap();
	private boolean open = true;
	private boolean frozen;
	private long lastActivity = System.currentTimeMillis();

	public BerkeleyIndexDatabase(BackupFileStore store, File dir, String name, Class keyClass, Class valueClass,
		boolean create, boolean transactional, String accessMode, int blockSize, int cacheSize, short rowSize,
		int maxKeys, byte version, int treeOrder, int nodeCache)
	{
		this(store, dir, name, keyClass, valueClass, create, transactional, accessMode, blockSize, cacheSize, rowSize,
			maxKeys, version, treeOrder, nodeCache, Integer.MAX_VALUE, Integer.MIN_VALUE);
	}

	public BerkeleyIndexDatabase(BackupFileStore store, File dir, String name, Class keyClass, Class valueClass,
		boolean create, boolean transactional, String accessMode, int blockSize, int cacheSize, short rowSize,
		int maxKeys, byte version, int treeOrder, int nodeCache, int maxMemoryRows, int minMemoryRows)
	{
		this.name = name;
		this.dataFile = new File(dir, name + ".bdb");
		this.lockFile = new File(dir, name + ".bdb.lck");
		this.readOnly = "r".equals(accessMode);
		if (!readOnly)
		{
			dir.mkdirs();
			try
			{
				dataFile.createNewFile();
			}
			catch (IOException e)
			{
				throw new RuntimeException("[BerkeleyIndexDatabase.init] Cannot create '" + dataFile.getAbsolutePath()
					+ "': " + e.getMessage());
			}
			updateLockFiles();
		}
	}

	public String getName()
	{
		return name;
	}

	public String describe()
	{
		return "[BerkeleyIndexDatabase] name=" + name + " file=" + dataFile.getAbsolutePath() + " rows=" + rows.size();
	}

	public synchronized boolean isOpen()
	{
		return open;
	}

	public synchronized int size()
	{
		return rows.size();
	}

	public synchronized boolean isEmpty()
	{
		return rows.isEmpty();
	}

	public synchronized void put(Object key, Object value)
	{
		rows.put(key, value);
		updateLastActivity();
	}

	/** Puts the row under itself. */
	public void insert(Object row)
	{
		put(row, row);
	}

	public synchronized Object get(Object key)
	{
		return rows.get(key);
	}

	public synchronized boolean containsKey(Object key)
	{
		return rows.containsKey(key);
	}

	/** Removes the row kept under the given key, or the given row itself. */
	public synchronized void remove(Object keyOrRow)
	{
		if (rows.remove(keyOrRow) == null)
			rows.values().remove(keyOrRow);
		updateLastActivity();
	}

	/** The first row whose key is not less than the given key, or null. */
	public synchronized Object getFirst(Object key)
	{
		Object first = rows.ceilingKey(key);
		return first == null ? null : rows.get(first);
	}

	/** The rows from the given key on, in key order. */
	public synchronized Iterator find(Object key)
	{
		return rows.tailMap(key, true).values().iterator();
	}

	/** The rows with keys from min to max, max left out when excludeMax is set. */
	public synchronized Iterator iterate(Object min, Object max, boolean excludeMax)
	{
		return rows.subMap(min, true, max, !excludeMax).values().iterator();
	}

	public synchronized Iterator iterator()
	{
		return rows.values().iterator();
	}

	public Iterator valueIterator()
	{
		return iterator();
	}

	public Iterator getIterator()
	{
		return iterator();
	}

	public void commit()
	{
		updateLastActivity();
	}

	public void flush()
	{
		updateLastActivity();
	}

	public void sync()
	{
		updateLastActivity();
	}

	/** The table's file as it stands. */
	public InputStream openStream(boolean frozen) throws IOException
	{
		return new FileInputStream(dataFile);
	}

	public synchronized void close()
	{
		open = false;
		lockFile.delete();
	}

	/** Empties the table and deletes its files. */
	public synchronized void delete()
	{
		rows.clear();
		close();
		dataFile.delete();
	}

	/** Touches the lock file, which tells other instances that the table is in use. */
	public void updateLockFiles()
	{
		try
		{
			if (!lockFile.exists())
				lockFile.createNewFile();
			lockFile.setLastModified(System.currentTimeMillis());
		}
		catch (IOException e)
		{
			// the lock is advisory
		}
	}

	public boolean isActive()
	{
		return System.currentTimeMillis() - lastActivity < ACTIVE_WINDOW;
	}

	public void updateLastActivity()
	{
		lastActivity = System.currentTimeMillis();
	}

	public synchronized void freeze()
	{
		frozen = true;
	}

	public synchronized void unfreeze()
	{
		frozen = false;
	}
}
