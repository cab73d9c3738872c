package com.ixdaria.encryptedio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.zip.DeflaterInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A table of rows (FileRecord) by key (OrderedKey and BinaryRecord), kept in key order and stored
 * in "&lt;name&gt;.bdb" under the given directory. Rows are held as the bytes their write gives and
 * are made again from the value class on every read, so a row read and changed does not change
 * the table until it is put back. commit writes the whole table to the file (deflated when
 * compressed); the tree geometry arguments of the constructor are not used. Through a
 * FileSystemProxy when one is given, else through java.io.
 */
public class BdbIndex
{
	private static final long ACTIVE_WINDOW = 120000L;

	private final FileSystemProxy lfs;
	private final String name;
	private final File dataFile;
	private final File lockFile;
	private final File frozenFile;
	private final Class keyClass;
	private final Class valueClass;
	private final boolean compressed;
	private final boolean readOnly;
	private TreeMap rows = new TreeMap();
	private boolean dirty;
	private long lastActivity = System.currentTimeMillis();

	public BdbIndex(FileSystemProxy lfs, File dir, String name, Class keyClass, Class valueClass, boolean create,
		boolean compressed, String accessMode, int blockSize, int cacheSize, short rowSize, int maxKeys, byte version,
		int treeOrder, int nodeCache)
	{
		this(lfs, dir, name, keyClass, valueClass, create, compressed, accessMode, blockSize, cacheSize, rowSize, maxKeys,
			version, treeOrder, nodeCache, Integer.MAX_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * Opens the table, or makes it empty when create is set or no file exists. A lock file touched
	 * within the last two minutes beside an existing table means another instance still uses it.
	 */
	public BdbIndex(FileSystemProxy lfs, File dir, String name, Class keyClass, Class valueClass, boolean create,
		boolean compressed, String accessMode, int blockSize, int cacheSize, short rowSize, int maxKeys, byte version,
		int treeOrder, int nodeCache, int maxMemoryRows, int minMemoryRows)
	{
		this.lfs = lfs;
		this.name = name;
		this.dataFile = new File(dir, name + ".bdb");
		this.lockFile = new File(dir, name + ".bdb.lck");
		this.frozenFile = new File(dir, name + ".frz");
		this.keyClass = keyClass;
		this.valueClass = valueClass;
		this.compressed = compressed;
		this.readOnly = "r".equals(accessMode);
		if (exists(dataFile) && lockFile.exists() && lockFile.lastModified() > System.currentTimeMillis() - ACTIVE_WINDOW)
			throw new RuntimeException("[BdbIndex.init] Access to '" + dataFile.getAbsolutePath() + "' denied because '"
				+ lockFile.getAbsolutePath() + "' is still active");
		if (create || !exists(dataFile))
		{
			dirty = true;
			if (exists(dataFile))
				delete(dataFile);
		}
		else
			load();
		// A table opened for writing makes its folder, as a new table may be the first file in it.
		if (!readOnly && !dir.exists())
			dir.mkdirs();
		if (!readOnly)
			updateLockFiles();
	}

	public String getName()
	{
		return name;
	}

	public String describe()
	{
		return "[BdbIndex][" + dataFile.getPath() + "] rows=" + rows.size() + " key=" + keyClass.getName() + " value="
			+ valueClass.getName();
	}

	public synchronized int size()
	{
		return rows.size();
	}

	public synchronized boolean isEmpty()
	{
		return rows.isEmpty();
	}

	/** Stores the row under the key, which the row then keeps as the key it was stored under. */
	public synchronized void put(OrderedKey key, FileRecord value)
	{
		updateLastActivity();
		rows.put(key.clone(), toBytes(value));
		value.setKey((OrderedKey) key.clone());
		dirty = true;
	}

	/**
	 * Stores newRow under the key oldRow was read or stored under.
	 */
	public synchronized void put(FileRecord oldRow, FileRecord newRow)
	{
		put(keyOf(oldRow, "put"), newRow);
	}

	/**
	 * Hands back a row read from the table: it leaves the key it was read under. The change table's
	 * only caller (BackupFileChangeTable.add) gives back each row once its task is submitted, and
	 * the rows a detected move replaces; the generator ends when the table is empty.
	 */
	public synchronized void insert(FileRecord row)
	{
		updateLastActivity();
		if (rows.remove(keyOf(row, "insert")) != null)
			dirty = true;
	}

	/** The row stored under the key, or null. */
	public synchronized FileRecord get(OrderedKey key)
	{
		updateLastActivity();
		byte[] b = (byte[]) rows.get(key);
		return b == null ? null : toRow(key, b);
	}

	public synchronized boolean containsKey(OrderedKey key)
	{
		return rows.containsKey(key);
	}

	/** The first row at or after the key, or null. */
	public synchronized FileRecord findFirst(OrderedKey key)
	{
		Iterator it = lookup(key);
		return it.hasNext() ? (FileRecord) it.next() : null;
	}

	/** The rows from the key on. */
	public Iterator lookup(OrderedKey key)
	{
		return iterate(key, null, false);
	}

	/** Removes the row of the entry; an entry not in the table is an error. */
	public synchronized void remove(FileRecord row) throws IndexEntryNotFoundException
	{
		OrderedKey key = keyOf(row, "remove");
		if (!rows.containsKey(key))
			throw new IndexEntryNotFoundException("not in the index: " + key);
		delete(key);
	}

	public synchronized void delete(OrderedKey key)
	{
		updateLastActivity();
		if (rows.remove(key) != null)
			dirty = true;
	}

	public Iterator iterator()
	{
		return iterate(null, null, false);
	}

	/** Same as iterator(). */
	public Iterator entries()
	{
		return iterator();
	}

	/**
	 * The rows from min to max in key order, without the rows at max when excludeMax is set; a null
	 * bound is open.
	 */
	public synchronized Iterator iterate(OrderedKey min, OrderedKey max, boolean excludeMax)
	{
		NavigableMap range = rows;
		if (min != null)
			range = range.tailMap(min, true);
		if (max != null)
			range = range.headMap(max, !excludeMax);
		return rowIterator(range);
	}

	/** Same as iterate. */
	public Iterator iterator(OrderedKey min, OrderedKey max, boolean excludeMax)
	{
		return iterate(min, max, excludeMax);
	}

	/** Same as iterate. */
	public Iterator search(OrderedKey min, OrderedKey max, boolean excludeMax)
	{
		return iterate(min, max, excludeMax);
	}

	/** The rows from start on (a null start is the first row); DEFAULT is the only mode. */
	public synchronized Iterator openIterator(OrderedKey start, IteratorMode mode, boolean excludeStart)
	{
		return rowIterator(start == null ? rows : rows.tailMap(start, !excludeStart));
	}

	/**
	 * Writes the rows to the file when they changed since the last write.
	 */
	public synchronized void commit()
	{
		if (!dirty || readOnly)
			return;
		save(dataFile, compressed);
		dirty = false;
	}

	/** Same as commit. */
	public void flush()
	{
		commit();
	}

	/** Same as commit. */
	public void sync()
	{
		commit();
	}

	/** Same as commit. */
	public void checkpoint()
	{
		commit();
	}

	/** Same as commit. */
	public void dump()
	{
		commit();
	}

	/** Commits and gives up the lock. */
	public synchronized void close() throws IOException
	{
		commit();
		if (!readOnly)
			lockFile.delete();
	}

	/** Drops the rows held in memory; for after close. */
	public synchronized void dispose()
	{
		rows = new TreeMap();
		dirty = false;
	}

	/** Drops the table with its files. */
	public synchronized void delete()
	{
		dispose();
		delete(dataFile);
		delete(frozenFile);
		lockFile.delete();
	}

	/** Touches the lock file that keeps other instances out. */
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
			throw new RuntimeException("[BdbIndex.updateLockFiles] " + lockFile.getPath() + ": " + e.getMessage(), e);
		}
	}

	/** True when the table was used within the last two minutes. */
	public boolean isActive()
	{
		return lastActivity > System.currentTimeMillis() - ACTIVE_WINDOW;
	}

	public void updateLastActivity()
	{
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Writes the rows as they are now to the frozen copy, which the table then leaves alone until
	 * unfreeze, so it can be read while the table changes.
	 */
	public synchronized void freeze()
	{
		save(frozenFile, false);
	}

	public synchronized void unfreeze()
	{
		delete(frozenFile);
	}

	/** The frozen copy, deflated when deflate is set. */
	public InputStream getFreezedInputStream(boolean deflate)
	{
		try
		{
			InputStream in = lfs == null ? new FileInputStream(frozenFile) : lfs.openInputStream(frozenFile.getPath());
			return deflate ? new DeflaterInputStream(in) : in;
		}
		catch (IOException e)
		{
			throw new RuntimeException("[BdbIndex.getFreezedInputStream] " + frozenFile.getPath() + ": " + e.getMessage(), e);
		}
	}

	// Walks the rows of the range as they are now; remove deletes from the table.
	private Iterator rowIterator(NavigableMap range)
	{
		updateLastActivity();
		final Iterator it = new ArrayList(range.entrySet()).iterator();
		return new Iterator()
		{
			private OrderedKey last;

			public boolean hasNext()
			{
				return it.hasNext();
			}

			public Object next()
			{
				if (!it.hasNext())
					throw new NoSuchElementException();
				Map.Entry e = (Map.Entry) it.next();
				last = (OrderedKey) e.getKey();
				return toRow(last, (byte[]) e.getValue());
			}

			public void remove()
			{
				if (last == null)
					throw new IllegalStateException();
				delete(last);
				last = null;
			}
		};
	}

	private static OrderedKey keyOf(FileRecord row, String op)
	{
		if (row.getKey() == null)
			throw new RuntimeException("[BdbIndex." + op + "] Row has no key: " + row);
		return row.getKey();
	}

	private static byte[] toBytes(FileRecord value)
	{
		byte[] b = new byte[value.getBytesSize()];
		value.write(b, 0, b.length);
		return b;
	}

	private FileRecord toRow(OrderedKey key, byte[] b)
	{
		FileRecord row = (FileRecord) newInstance(valueClass);
		row.parseBytes(b, 0, b.length);
		row.setKey((OrderedKey) key.clone());
		return row;
	}

	private static Object newInstance(Class c)
	{
		try
		{
			return c.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException("[BdbIndex.newInstance] Cannot make " + c.getName() + ": " + e, e);
		}
	}

	// Layout: per row the key length, the key, the row length, the row; the file ends after the last row.
	private void load()
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(open(dataFile)));
			try
			{
				while (true)
				{
					int len;
					try
					{
						len = in.readInt();
					}
					catch (EOFException e)
					{
						break;
					}
					byte[] k = new byte[len];
					in.readFully(k);
					byte[] v = new byte[in.readInt()];
					in.readFully(v);
					BinaryRecord key = (BinaryRecord) newInstance(keyClass);
					key.readBytes(k, 0, k.length);
					rows.put(key, v);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("[BdbIndex.load] Cannot read " + dataFile.getPath() + ": " + e.getMessage(), e);
		}
	}

	private void save(File f, boolean deflate)
	{
		try
		{
			OutputStream os = lfs == null ? new FileOutputStream(f) : lfs.openOutputStream(f.getPath(), false);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(deflate ? new DeflaterOutputStream(os) : os));
			try
			{
				for (Iterator it = rows.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry e = (Map.Entry) it.next();
					BinaryRecord key = (BinaryRecord) e.getKey();
					byte[] k = new byte[key.byteLength()];
					key.write(k, 0, k.length);
					byte[] v = (byte[]) e.getValue();
					out.writeInt(k.length);
					out.write(k);
					out.writeInt(v.length);
					out.write(v);
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("[BdbIndex.save] Cannot write " + f.getPath() + ": " + e.getMessage(), e);
		}
	}

	private InputStream open(File f) throws IOException
	{
		InputStream in = lfs == null ? new FileInputStream(f) : lfs.openInputStream(f.getPath());
		// deflated as getFreezedInputStream hands it on, so a frozen copy opens as a compressed table
		return compressed ? new InflaterInputStream(in) : in;
	}

	private boolean exists(File f)
	{
		return lfs == null ? f.exists() : lfs.exists(f.getPath());
	}

	private void delete(File f)
	{
		if (lfs == null)
			f.delete();
		else
			lfs.delete(f.getPath());
	}
}
