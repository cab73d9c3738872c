/*
 * Records pending file changes in a BerkeleyIndexDatabase keyed by c: each add method builds a key
 * from an operation type and an oX entry, then stores the entry under that key. Added and deleted
 * entries also flag their directory level in addedSlot or deletedSlot and widen the matching
 * min/max bounds. iterateAddedByName and iterateDeletedByName pass those flags and bounds to
 * ChangeRangeIterator, which opens ranges only at flagged levels. open must run first, since most
 * instance methods use table without a null check. The write methods are synchronized and share
 * one change counter that triggers periodic flushes.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.BerkeleyIndexDatabase;
import com.ixdaria.backup.FileOperationType;
import com.ixdaria.backup.oX;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.zip.CRC32;

public class BackupFileChangeTable
{
	public BerkeleyIndexDatabase table;

	private int changeCount = 0;

	/**
	 * volatile so that a key stored by the unsynchronized setEndKey is seen by nextPending on
	 * another thread; together the two keys bound the entries nextPending returns.
	 */
	private volatile c startKey = null;
	private volatile c endKey = null;

	/**
	 * One flag per directory level 0..2047, indexed directly by the key's level; a level outside
	 * that range throws inside the add method, which logs the failure and stores nothing.
	 */
	private boolean addedSlot[] = new boolean[2048];
	private boolean deletedSlot[] = new boolean[2048];

    /**
     * The bounds start crossed (min 2047, max 0) so the first recorded level sets both of them;
     * before any add, min exceeds max.
     */
    private int minADDindex = 2048 - 1;
    private int maxADDindex = 0;
    private int minDELindex = 2048 - 1;
    private int maxDELindex = 0;

	public static final String separator = File.separator;

	public BackupFileChangeTable()
	{
		// By default nextPending covers keys from the start of UPDATE_PERMISSION through the end
		// of UPDATE_FILE; setEndType and setEndKey move only the upper bound.
		startKey = c.rangeStart(FileOperationType.UPDATE_PERMISSION);
		endKey = c.rangeEnd(FileOperationType.UPDATE_FILE);

		for(int i = 0; i < 2048; i++)
		{
			addedSlot[i] = false;
			deletedSlot[i] = false;
		}
	} // BackupFileChangeTable

	public void open(File f, String name)
	{
		// A leftover <name>.bdb in the directory is removed before the database is constructed.
		File btreefile = new File(f, name + ".bdb");
		if(btreefile.exists())
			btreefile.delete();

		// The key and value classes are loaded by name once and cached in the static keyClass and
		// oXClass fields, so later opens reuse them.
		table = new BerkeleyIndexDatabase(
			null,
			f,
			name,
			(keyClass == null ? (keyClass = loadClass("com.ixdaria.obc.core.bset.file.c")) : keyClass),
			(oXClass == null ? (oXClass = loadClass("com.ixdaria.backup.oX")) : oXClass), 
			true,
			true,
			"rw",
			268435584,
			128,
			(short)128,
			320,
			(byte)9,
			12,
			12,
			Integer.MAX_VALUE,
			Integer.MIN_VALUE);
	} // open(File, String)

	public synchronized void close()
	{
		table.close();
	} // close

	public synchronized void insert(oX file)
	{
		table.insert(file);
	} // insert

	public synchronized void deleteTable()
	{
        try
        {
            if(table != null)
                table.delete();
        }catch(Exception e)
        {
            System.out.println("[BackupFileChangeTable]Cannot delete Table reason:" + e.getMessage());
        }
	} // deleteTable

	public synchronized void flush()
	{
		table.flush();
	} // flush

	public synchronized boolean isEmpty()
	{
		return table.isEmpty();
	} // isEmpty

	public synchronized void addNew(oX file)
	{
		try{
			// The counter is shared by all add methods; with mask 0x1fff this call flushes
			// whenever the shared count reaches a multiple of 8192 (8192, 16384, ...).
			if((++changeCount & 0x1fff) == 0)
				flush();

			FileOperationType type;
			// The link flag is tested before the directory flag, so a linked directory gets
			// NEW_LINK_DIRECTORY rather than NEW_DIRECTORY.
			if(file.isLink())
			{
				if(file.isDirectory())
					type = FileOperationType.NEW_LINK_DIRECTORY;
				else
					type = FileOperationType.NEW_LINK_FILE;
			}
			else
			{
				if(file.isDirectory())
					type = FileOperationType.NEW_DIRECTORY;
				else
					type = FileOperationType.NEW_FILE;
			}

			c key = new c(type, file);

			// For new-entry types this is the forward path depth computed in c's constructor.
			int level = key.getDirLevel();

            if(level > maxADDindex)
                maxADDindex = level;
            if(level < minADDindex)
                minADDindex = level;

			// The flag is set before put, so a put that fails can leave a level marked with no
			// entry under it.
			addedSlot[ level ] = true;
			table.put(key, file);

		}catch(Exception e)
		{
            String t = describeError(e);
			System.out.println("[BackupFileChangeTable]Cannot add new to Table reason:" + t);
			e.printStackTrace();
		}
	} // addNew

	public synchronized void addUpdate(oX file)
	{
		try{
			if((++changeCount & 0x1fff) == 0)
				flush();

			// UPDATE_FILE keys mark no level slot, so they are reached through nextPending and not
			// through the by-name iterators.
			c key = new c(FileOperationType.UPDATE_FILE, file);

			table.put(key, file);

		}catch(Exception e)
		{
            String t = describeError(e);
			System.out.println("[BackupFileChangeTable]Cannot add update to Table reason:" + t);
		}
	} // addUpdate

	public synchronized void addUpdatePermission(oX file)
	{
		try{
			if((++changeCount & 0x1fff) == 0)
				flush();

			c key = new c(FileOperationType.UPDATE_PERMISSION, file);

			table.put(key, file);

		}catch(Exception e)
		{
            String t = describeError(e);
			System.out.println("[BackupFileChangeTable]Cannot add updatePermission to Table reason:" + t);
		}
	} // addUpdatePermission

	public synchronized void addCopy(oX file)
	{
		try
		{
			if((++changeCount & 0x1fff) == 0)
				flush();

			c key = new c(FileOperationType.MOVE_FILE, file);

			table.put(key, file);

		}catch(Exception e)
		{
            String t = describeError(e);
			System.out.println("[BackupFileChangeTable]Cannot add Copy to Table reason:" + t);
		}
	} // addCopy

	public synchronized void addDelete(oX file)
	{
		try
		{
			// Only this method uses mask 0xFFF, so its calls flush when the shared count hits a
			// multiple of 4096 rather than 8192.
			if((++changeCount & 0xFFF) == 0)
				flush();

			FileOperationType type;
			if(file.isLink())
			{
				if(file.isDirectory())
					type = FileOperationType.DELETE_LINK_DIRECTORY;
				else
					type = FileOperationType.DELETE_LINK_FILE;
			}
			else
			{
				if(file.isDirectory())
					type = FileOperationType.DELETE_DIRECTORY;
				else
					type = FileOperationType.DELETE_FILE;
			}

			c key = new c(type, file);

			// Delete keys carry the inverted level 2047 - depth, so deeper paths get smaller
			// indexes and sort ahead of their parents; for example, depth 3 gives 2044.
			int level = key.getDirLevel();

            if(level > maxDELindex)
                maxDELindex = level;
            if(level < minDELindex)
                minDELindex = level;

			deletedSlot[ level ] = true;
			table.put(key, file);

		}catch(Exception e)
		{
            String t = describeError(e);
			System.out.println("[BackupFileChangeTable] Cannot add delete to Table reason:" + t);
		}
	} // addDelete

	public synchronized void addCopyEntry(oX file)
	{
		try
		{
			if((++changeCount & 0x1fff) == 0)
				flush();

			// Stored as CHANGE_TYPE, not the MOVE_FILE used by addCopy, and no level slot is
			// marked.
			FileOperationType type = FileOperationType.CHANGE_TYPE;

			c key = new c(type, file);

			table.put(key, file);

		}catch(Exception e)
		{
            String t = describeError(e);
			System.out.println("[BackupFileChangeTable]Cannot add Copy to Table reason:" + t);
		}
	} // addCopyEntry

	public synchronized void setEndType(FileOperationType type)
	{
		endKey = c.rangeEnd(type);
	} // setEndType

	public void setEndKey(c key)
	{
		endKey = key;
	} // setEndKey

	public oX nextPending()
	{
		// The first entry the table returns from startKey is accepted only if its key does not
		// sort after endKey under c.compareTo; an empty result or a key past the bound yields
		// null.
		oX f = (oX)table.getFirst(startKey);

		if(f == null)
			return null;

		c key = (c)f.getKey();
		if(key == null)
			return null;

		if(key.compareTo(endKey) > 0)
			return null;

		return f;
	} // nextPending

	public Iterator iterateAdded()
	{
		c start = c.rangeStart(FileOperationType.NEW_DIRECTORY);
		c end = c.rangeEnd(FileOperationType.NEW_FILE);

		return table.iterate(start, end, true);
	} // iterateAdded

	public Iterator iterateDeleted()
	{
		c start = c.rangeStart(FileOperationType.DELETE_FILE);
		c end = c.rangeEnd(FileOperationType.DELETE_DIRECTORY);

		return table.iterate(start, end, true);
	} // iterateDeleted

	public Iterator iterateDeletedByName(String filename, boolean directory)
	{
		// Upper-cased because c stores file names upper-cased, and the name range matches only
		// that form.
		String name = filename.toUpperCase();

		FileOperationType type;
		if(directory)
			type = FileOperationType.DELETE_DIRECTORY;
		else
			type = FileOperationType.DELETE_FILE;

		// we don't check level and type level. Rather we just check the range
		return new ChangeRangeIterator(this, name, type, deletedSlot, minDELindex, maxDELindex);
	} // iterateDeletedByName

	public Iterator iterateAddedByName(String filename, boolean directory)
	{
		String name = filename.toUpperCase();

		FileOperationType type;
		if(directory)
			type = FileOperationType.NEW_DIRECTORY;
		else
			type = FileOperationType.NEW_FILE;

        return new ChangeRangeIterator(this, name, type, addedSlot, minADDindex, maxADDindex);
	} // iterateAddedByName

    private String describeError(Throwable error)
    {
        // Joins the messages of the whole cause chain, each preceded by a comma and a space, e.g.
        // ", outer, inner"; a null message appears as "null".
        String s = "";
        Throwable e = error;
        while(e != null)
        {
            s = s + ", " + e.getMessage();
            e = e.getCause();
        }
        return s;
    } // describeError

	public static final String crc32Hex(String s)
	{
		StringBuffer dest = new StringBuffer(32);
		long crc = computeCrc32(s);
		// Shift binds tighter than &, so each line extracts one byte of the 32-bit CRC, with b1
		// the highest.
		long b1 = crc >> 24 & 0xFF;
		long b2 = crc >> 16 & 0xFF;
		long b3 = crc >> 8 & 0xFF;
		long b4 = crc & 0xFF;
		// Each byte is written as 0x plus two lowercase hex digits, joined by the platform
		// separator; for example, CRC 0x1A2B3C4D becomes 0x1a/0x2b/0x3c/0x4d where the separator
		// is /.
		dest.append("0x");
		if(b1 < 16L) dest.append("0");
		dest.append(Long.toHexString(b1));
		dest.append(separator);
		dest.append("0x");
		if(b2 < 16L) dest.append("0");
		dest.append(Long.toHexString(b2));
		dest.append(separator);
		dest.append("0x");
		if(b3 < 16L) dest.append("0");
		dest.append(Long.toHexString(b3));
		dest.append(separator);
		dest.append("0x");
		if(b4 < 16L) dest.append("0");
		dest.append(Long.toHexString(b4));
		return dest.toString();
	} // crc32Hex

	protected static final long computeCrc32(String text)
	{
		// Null or empty text returns -1 instead of a checksum, which crc32Hex then renders as four
		// 0xff groups.
		if(text == null || "".equals(text))
			return -1L;

		try
		{
			CRC32 lpcrc = new CRC32();
			lpcrc.update(text.getBytes("UTF8"));
			long result = lpcrc.getValue();
			return result;
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException", e);
		}
	} // computeCrc32

	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(classnotfoundexception);
		}
	} // loadClass

	// gives ChangeRangeIterator the highest deleted slot index
	static int getMaxDeletedIndex(BackupFileChangeTable owner)
	{
		return owner.maxDELindex;
	} // getMaxDeletedIndex

	static Class keyClass;

	static Class oXClass;
} // BackupFileChangeTable
