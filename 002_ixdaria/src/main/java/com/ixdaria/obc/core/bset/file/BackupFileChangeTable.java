package com.ixdaria.obc.core.bset.file;

import com.ixdaria.encryptedio.BackupFileBdb;
import com.ixdaria.encryptedio.FileTaskType;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.obc.core.ObcLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * <b>Class BackupFileChangeTable<b><br>
 * Description: The internal bdb table that will catalog all the various changes uploading into the Backup Server.
 */
public class BackupFileChangeTable
{

	/** File separator character */
	public final static String fileSeparator = File.separator;

	/**
	 * Counts every add call. maybeCommit commits on each 8192nd one.
	 */
	private int commitCounter = 0;

	/**
	 * next() only returns rows whose key lies between these two bounds. By default they run from
	 * the low key of PERMISSION_UPDATE to the high key of UPDATE.
	 */
	private volatile BackupFileChangeKey startKey = null;
	private volatile BackupFileChangeKey endKey = null;
	/**
	 * One flag per directory level, for levels 0 to 2047. A deeper level throws before table.put,
	 * so the row is not stored.
	 */
	private boolean[] addedKeyIndex = new boolean[2048];
	private boolean[] deletedKeyIndex = new boolean[2048];
	/**
	 * Min starts at the top and max at zero, so the first add sets both. With no entries, min
	 * (2047) stays above max (0).
	 */
	private int minAddedKeyIndex = 2047;
	private int maxAddedKeyIndex = 0;
	private int minDeletedKeyIndex = 2047;
	private int maxDeletedKeyIndex = 0;

	public BackupFileBdb table;

	/**
	 * Constructor - create an object.
	 */
	public BackupFileChangeTable()
	{
		startKey = BackupFileChangeKey.lowKey(FileTaskType.PERMISSION_UPDATE);
		endKey = BackupFileChangeKey.highKey(FileTaskType.UPDATE);
		// Java already initialises boolean arrays to false, so this loop changes nothing.
		for (int i = 0; i < 2048; i++)
		{
			addedKeyIndex[i] = false;
			deletedKeyIndex[i] = false;
		}
	}

	/**
	 * Create a new table named tableName, deleting an existing &lt;tableName&gt;.bdb file first.
	 * @param dir
	 * @param tableName 
	 */
	public void createTable(File dir, String tableName)
	{
		// delete old if exists
		File f = new File(dir, tableName + ".bdb");
		// The result of delete() is not checked, so an old file that cannot be deleted stays in
		// place.
		if (f.exists())
		{
			f.delete();
		}
		 
		// The key and row classes are looked up once and cached in static fields.
		table = new BackupFileBdb(null, dir, tableName, keyClass == null ? (keyClass = classForName("com.ixdaria.obc.core.bset.file.BackupFileChangeKey")) : keyClass, backupFileClass == null ? (backupFileClass = classForName("com.ixdaria.encryptedio.BackupFile")) : backupFileClass, true, true, "rw", 268435584, 128,
				(short) 128, 320, (byte) 9, 12, 12, Integer.MAX_VALUE, Integer.MIN_VALUE);
	}

	public synchronized void flush()
	{
		table.sync();
	}

	/**
	 * Add a new BackupFile object to the table.
	 * 
	 * @param aBackupFile object
	 */
	public synchronized void add(BackupFile aBackupFile)
	{
		// Unlike the categorised add methods, this uses insert with no change key and never fails
		// silently in a catch.
		maybeCommit();
		table.insert(aBackupFile);
	}

	/**
	 * Close the table.
	 */
	public synchronized void close()
	{
		try
		{
			if (table != null)
			{
				table.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("[BackupFileChangeTable]Cannot delete Table reason:" + e.getMessage());
		}

	}

	/**
	 * Perform a commit on every 8192nd call.
	 */
	public synchronized void maybeCommit()
	{
		commitCounter++;
		// The mask 0x1fff is 8191, so commit runs when the counter is 8192, 16384 and so on.
		// Because 2^31 is a multiple of 8192, this still holds after the int wraps. The commit
		// runs before the current row is stored.
		if ((commitCounter & 0x1fff) != 0)
		{
			return;
		}
        table.commit();
	}

	/**
	 * Check if the new table is empty
	 * @return boolean true if empty
	 */
	public synchronized boolean isEmpty()
	{
		return table.isEmpty();
	}

	/**
	 * This method add a new file to the change table.
	 *
	 * @param aBackupFile new file
	 */
	public synchronized void addNew(BackupFile aBackupFile)
	{
		try
		{
			maybeCommit();
			FileTaskType category;
			// Four categories: file-system object or not, crossed with directory or file.
			if (aBackupFile.isFileSystemObject())
			{
				if (aBackupFile.isDir())
				{
					category = FileTaskType.ADDED_FS_DIR;
				}
				else
				{
					category = FileTaskType.ADDED_FS_FILE;
				}

			}
			else
			{
				if (aBackupFile.isDir())
				{
					category = FileTaskType.ADDED_DIR;
				}
				else
				{
					category = FileTaskType.ADDED_FILE;
				}

			}
			BackupFileChangeKey key = new BackupFileChangeKey(category, aBackupFile);
			// The level is recorded before the put, so a failed put still leaves its flag and the
			// min/max range widened.
			int dirLevel = key.getDirLevel();
			if (dirLevel > maxAddedKeyIndex)
				maxAddedKeyIndex = dirLevel;
			if (dirLevel < minAddedKeyIndex)
				minAddedKeyIndex = dirLevel;
			addedKeyIndex[dirLevel] = true;
			table.put(key, aBackupFile);
		}
		catch (Exception e)
		{
			String exceptionMsg = getMessageChain(e);
			System.out.println("[BackupFileChangeTable]Cannot add new to Table reason:" + exceptionMsg);
			e.printStackTrace();
			throw new RuntimeException("[BackupFileChangeTable]Cannot add new to Table reason:" + exceptionMsg, e);
		}
	}

	/**
	 * This method add a uploaded file to the change table.
	 *
	 * @param aBackupFile uploaded file
	 */
	public synchronized void addUpdate(BackupFile aBackupFile)
	{
		try
		{
			maybeCommit();
			FileTaskType category = FileTaskType.UPDATE;
			BackupFileChangeKey key = new BackupFileChangeKey(category, aBackupFile);
			ObcLog.log("BackupFileChangeTable", "BackupFileChangeKey =" + key.toString() + " add to=" + table.getName());
			table.put(key, aBackupFile);
			ObcLog.log("BackupFileChangeTable", "BackupFileChangeKey =" + key.toString() + " add to=" + table.getName() + " Finish");
		}
		catch (Exception e)
		{
			String exceptionMsg = getMessageChain(e);
			System.out.println("[BackupFileChangeTable]Cannot add update to Table reason:" + exceptionMsg);
			throw new RuntimeException("[BackupFileChangeTable]Cannot add update to Table reason:" + exceptionMsg, e);
		}
	}

	/**
	 * This method add a file with updated permission to the change table.
	 *
	 * @param aBackupFile uploaded file
	 */
	public synchronized void addPermissionUpdate(BackupFile aBackupFile)
	{
		try
		{
			maybeCommit();
			FileTaskType category = FileTaskType.PERMISSION_UPDATE;
			BackupFileChangeKey key = new BackupFileChangeKey(category, aBackupFile);
			table.put(key, aBackupFile);
		}
		catch (Exception e)
		{
			String exceptionMsg = getMessageChain(e);
			System.out.println("[BackupFileChangeTable]Cannot add updatePermission to Table reason:" + exceptionMsg);

		}
	}

	/**
	 * This method add a copied file to the change table.
	 *
	 * @param aBackupFile copied file
	 */
	public synchronized void addCopy(BackupFile aBackupFile)
	{
		try
		{
			maybeCommit();
			FileTaskType category = FileTaskType.COPY;
			BackupFileChangeKey key = new BackupFileChangeKey(category, aBackupFile);
			table.put(key, aBackupFile);
		}
		catch (Exception e)
		{
			String exceptionMsg = getMessageChain(e);
			System.out.println("[BackupFileChangeTable]Cannot add Copy to Table reason:" + exceptionMsg);
		}
	}

	/**
	 * This method add a deleted file to the change table.
	 *
	 * @param aBackupFile deleted file
	 */
	public synchronized void addDelete(BackupFile aBackupFile)
	{
		try
		{
			maybeCommit();
			FileTaskType category;
			if (aBackupFile.isFileSystemObject())
			{
				if (aBackupFile.isDir())
				{
					category = FileTaskType.DELETED_FS_DIR;
				}
				else
				{
					category = FileTaskType.DELETED_FS_FILE;
				}

			}
			else
			{
				if (aBackupFile.isDir())
				{
					category = FileTaskType.DELETED_DIR;
				}
				else
				{
					category = FileTaskType.DELETED_FILE;
				}
			}

			BackupFileChangeKey key = new BackupFileChangeKey(category, aBackupFile);
			int dirLevel = key.getDirLevel();
			if (dirLevel > maxDeletedKeyIndex)
				maxDeletedKeyIndex = dirLevel;
			if (dirLevel < minDeletedKeyIndex)
				minDeletedKeyIndex = dirLevel;
			deletedKeyIndex[dirLevel] = true;
			table.put(key, aBackupFile);
		}
		catch (Exception e)
		{
			String exceptionMsg = getMessageChain(e);
			System.out.println("[BackupFileChangeTable] Cannot add delete to Table reason:" + exceptionMsg);
		}
	}

	/**
	 * This method add a copied file to the change table.
	 *
	 * @param aBackupFile copied file
	 */
	public synchronized void addCopyIndexed(BackupFile aBackupFile)
	{
		try
		{
			maybeCommit();
			FileTaskType category = FileTaskType.COPY_INDEXED;
			BackupFileChangeKey key = new BackupFileChangeKey(category, aBackupFile);
			table.put(key, aBackupFile);
		}
		catch (Exception e)
		{
			String exceptionMsg = getMessageChain(e);
			System.out.println("[BackupFileChangeTable]Cannot add Copy to Table reason:" + exceptionMsg);
		}
	}

	/**
	 * Set the last to be process component in the uploading to 
	 * the Backup Server sequence.
	 * @param endCategory FileTaskType
	 */
	public synchronized void setEndCategory(FileTaskType endCategory)
	{
		// Narrows the range next() returns so that it ends after the given category.
		endKey = BackupFileChangeKey.highKey(endCategory);
	}

	/**
	 * Set the last to be process component in the uploading to 
	 * the Backup Server sequence.
	 * @param endKey key
	 */
	public synchronized void setEndKey(BackupFileChangeKey endKey)
	{
		this.endKey = endKey;
	}

	/**
	 * return the next BackupFile object from the change set.
	 *  
	 * @return BackupFile object
	 */
	public synchronized BackupFile next()
	{
		// Nothing here moves startKey forward. Unless the table changes, repeated calls return the
		// same first row.
		BackupFile r = (BackupFile) table.findFirst(startKey);
		if (r == null)
		{
			return null;
		}
		BackupFileChangeKey k = (BackupFileChangeKey) r.getKey();
		if (k == null)
		{
			return null;
		}
		// A row past endKey gives null, the same result as an empty table.
		if (k.compareTo(endKey) > 0)
		{
			return null;
		}
		return r;
	}

	/**
	 * Iterate through this index to list each BackupFile object row
	 * corresponding to an added key.
	 * 
	 * @return Iterator object
	 */
	public Iterator iterateAdded()
	{
		// This method is not synchronized. Any category whose keys sort between these bounds is
		// included too.
		BackupFileChangeKey startKey = BackupFileChangeKey.lowKey(FileTaskType.ADDED_DIR);
		BackupFileChangeKey endKey = BackupFileChangeKey.highKey(FileTaskType.ADDED_FILE);
		return table.iterate(startKey, endKey, true);
	}

	/**
	 * Iterate through this index to list each BackupFile object row
	 * corresponding to a deleted key.
	 * 
	 * @return Iterator object
	 */
	public Iterator iterateDeleted()
	{
		// The bounds run from DELETED_FILE to DELETED_DIR, the reverse of the added range, because
		// of how the keys sort.
		BackupFileChangeKey startKey = BackupFileChangeKey.lowKey(FileTaskType.DELETED_FILE);
		BackupFileChangeKey endKey = BackupFileChangeKey.highKey(FileTaskType.DELETED_DIR);
		return table.iterate(startKey, endKey, true);
	}

	/**
	 * Iterate through this index to list each BackupFile object row
	 * corresponding to the file name specified.
	 * 
	 * @return Iterator object
	 */
	public Iterator searchDeleted(String file, boolean isDir)
	{
		// The name is upper-cased before the lookup. The iterator gets the live flag array but
		// only a snapshot of the current min and max levels.
		file = file.toUpperCase();
		FileTaskType category = (isDir ? FileTaskType.DELETED_DIR : FileTaskType.DELETED_FILE);
		return new BackupFileIterator(this, file, category, deletedKeyIndex, minDeletedKeyIndex, maxDeletedKeyIndex);
	}

	/**
	 * Iterate through this index to list each BackupFile object row
	 * corresponding to the file name specified.
	 * 
	 * @return Iterator object
	 */
	public Iterator searchAdded(String file, boolean isDir)
	{
		file = file.toUpperCase();
		FileTaskType category = (isDir ? FileTaskType.ADDED_DIR : FileTaskType.ADDED_FILE);
		return new BackupFileIterator(this, file, category, addedKeyIndex, minAddedKeyIndex, maxAddedKeyIndex);
	}

	/**
	 * The result starts with ", " and includes "null" for any exception in the chain that has no
	 * message.
	 */
	private String getMessageChain(Throwable e)
	{
		String msg = "";
		Throwable t = e;
		while (t != null)
		{
			msg += ", " + t.getMessage();
			t = t.getCause();
		}
		return msg;
	}

	protected final static long crc32(String pathName)
	{
		// Returns -1 for null or empty input. A CRC32 value is always between 0 and 2^32-1, so -1
		// can never be a real checksum.
		if (pathName == null || "".equals(pathName))
		{
			return -1;
		}
		try
		{
			CRC32 crc = new CRC32();
			crc.update(pathName.getBytes("UTF8"));
			return crc.getValue();
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException", uee);
		}
	}
	
	/** Cached key class. */
	static Class keyClass;
	
	/** Cached backup file class. */
	static Class backupFileClass;
	
	/**
	 * Returns a <code>Class</code> object representing the class with the name
	 * specified as a parameter.
	 * 
	 * @param s - The name of the desired <code>Class</code>
	 *          instance.
	 * 
	 * @return A <code>Class</code> object representing the class with the
	 *         name specified.
	*/
	static Class classForName(String s)
	{
		 
		try
		{
			try
			{
				// A missing class becomes a NoClassDefFoundError, which is then rethrown
				// unchecked.
				return Class.forName(s);
			}
			catch (ClassNotFoundException e)
			{	
				throw (NoClassDefFoundError) new NoClassDefFoundError ( ) .initCause( e );
			}
		}
		catch (Throwable $ex)
		{
			 throw sneakyRethrow($ex);
		}
	}
	
	/**
	 * Accessor for the maxDeletedKeyIndex field.
	 * 
	 * @return The maxDeletedKeyIndex field.
	*/
	static int getMaxDeletedIndex(BackupFileChangeTable table)
	{	
		return table.maxDeletedKeyIndex;
	}
	
	/**
	 * The cast to T is erased at runtime, so any Throwable is rethrown without being declared. The
	 * return type lets callers write "throw sneakyRethrow(e)".
	 */
	private static <T extends Throwable> RuntimeException sneakyRethrow( Throwable $ex)
    throws T
   {

    throw (T) $ex;
   
  } 
	 
	/**
	 * Adds a renamed file under the key of its own task type.
	 */
	public synchronized void putRenamed(BackupFile aBackupFile)
	{
		putMoved(aBackupFile);
	}

	/**
	 * Adds one side of a moved file under the key of its own task type.
	 */
	public synchronized void putMoved(BackupFile aBackupFile)
	{
		maybeCommit();
		table.put(new BackupFileChangeKey(aBackupFile.getTaskType(), aBackupFile), aBackupFile);
	}

	public synchronized void commit()
	{
		table.commit();
	}

	public void dump()
	{
		table.dump();
	}

	/**
	 * Removes the rows of the given category, or every row for FileTaskType.ALL.
	 */
	public synchronized void clear(FileTaskType category)
	{
		Iterator rows = category == FileTaskType.ALL ? table.iterator()
			: table.iterate(BackupFileChangeKey.lowKey(category), BackupFileChangeKey.highKey(category), false);
		java.util.ArrayList found = new java.util.ArrayList();
		while (rows.hasNext())
		{
			found.add(rows.next());
		}
		for (int i = 0; i < found.size(); i++)
		{
			table.remove((BackupFile) found.get(i));
		}
	}
}
