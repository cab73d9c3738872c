/*
 * Keeps a lookup of backup file records for one backup set in two on-disk stores: one for the job
 * named "Current" and one for every other job. Missing entries are rebuilt on demand from files
 * kept in the set's storage folders. Lookups, inserts, updates, deletes and listings pick a store
 * by job name. When a lookup, delete or listing finds nothing, the parent client folder is
 * reloaded from a legacy index.dat text file or from each stored file's header, and the operation
 * is tried once more with reloading turned off. Two flags, corrupted and interrupted, stay set
 * once raised, and after that the guarded calls throw. The constructor opens both stores, commit
 * compacts them, and closeIndex syncs them and forgets which folders were already reloaded.
 */
package com.ixdaria.obc;

import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;

public abstract class BackupSetIndex
	implements BackupSetConstants, com.ixdaria.obc.DeltaConfig
{
	/**
	 * Debug tracing is on when the global flag is set or when this system property is "true" in
	 * any letter case.
	 */
	final private static String debugProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.debug");
	final private static boolean debug = GLOBAL_DEBUG || "true".equalsIgnoreCase(debugProperty);
										  
	final private static String infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.info");
	/**
	 * Info messages fire whenever debug is on, or when their own property is "true".
	 */
	final private static boolean info = debug || "true".equalsIgnoreCase(infoProperty);

	/**
	 * Set only through setIndexCorrupted and never cleared, so every guarded call after that
	 * throws CorruptedIndexException.
	 */
	private boolean corrupted = false;

	/**
	 * Set by setInterrupted; guarded calls then throw InterruptedIndexException carrying
	 * interruptMessage.
	 */
	private boolean interrupted = false;

	protected FileStore fileHandler;

	protected EventHandler eventHandler;

	/**
	 * Holds records whose job is "Current"; rIndex holds records of every other job. Both are
	 * assigned in init and used without null checks everywhere except deleteIndex and init's
	 * cleanup.
	 */
	private CacheStore currentIndex; 

	private CacheStore rIndex;

	/**
	 * Set to <backupSetDir>/files/<backupSetId> by resolveSetDir; holds the bdb files and is the
	 * base that IndexFileLocator resolves storage folders from.
	 */
	private File indexDir;

	private File backupSetDir;

	private String interruptMessage = null;

	/* client dirs already refreshed, keyed by client dir and backup job */
	private LockMap pathLocks = new LockMap(16);

	/**
	 * Loaded on the first openBdb and shared by every instance, so later opens skip the class
	 * lookup.
	 */
	static Class keyClass;

	static Class valueClass;

	/**
	 * Resolves the index folder and keeps the collaborators before calling init, because init logs
	 * through eventHandler and deletes files under indexDir before opening both stores. Open
	 * failures propagate as CorruptedIndexException or OpenIndexException.
	 */
	protected BackupSetIndex(String sBackupSetDir, String sBackupSetId, FileStore fileHandler, String sAccessMode, EventHandler eventHandler)
		throws CorruptedIndexException, OpenIndexException
	{
		this.indexDir = resolveSetDir(sBackupSetDir, sBackupSetId);
		this.backupSetDir = new File(sBackupSetDir);
		this.fileHandler = fileHandler;
		this.eventHandler = eventHandler;
		init(sAccessMode);
	}

	/**
	 * Example: ("/bk/J1", "42", "index.bdb") resolves to /bk/J1/files/42/index.bdb.
	 */
	public final static File resolveIndexFile(String sBackupSetDir, String sBackupSetId, String sIndexName)
	{
		File _setDir = resolveSetDir(sBackupSetDir, sBackupSetId);
		File _iFile = new File(_setDir, sIndexName);

		return _iFile;
	}

	public final static File resolveSetDir(String sBackupSetDir, String sBackupSetId)
	{
		File _setsDir = resolveFilesDir(sBackupSetDir);
		File _setDir = new File(_setsDir, sBackupSetId);

		return _setDir;
	}

	public final static File resolveFilesDir(String sBackupSetDir)
	{
		return new File(sBackupSetDir, "files");
	}

	/**
	 * Returns the job folder name for a storage path whose last element is "root" or a
	 * four-character name starting with "0x"; any other path yields "". The job is read by walking
	 * separators back from the end of the path. A path with too few separators throws
	 * IndexException.
	 */
	public final static String getBackupJob(String sFullPath)
		throws IndexException
	{
		File _f = new File(sFullPath);
		String sBackupJob = "";

		final String msg = "[BackupSetIndex.getBackupJob] Unable to get backup job for path='"+sFullPath+"'";

		// && binds tighter than ||, so the length check of 4 applies to the "0x" case only: "0x1f"
		// matches, "0x1ff" does not.
		if (_f.getName().equals("root") || _f.getName().startsWith("0x") && _f.getName().length() == 4)
		{
			int iLastFileSep = sFullPath.lastIndexOf(File.separator);

			if (iLastFileSep == -1) throw new IndexException(msg+" because iLastSep == -1");

			String sLastPathElem = sFullPath.substring(iLastFileSep+1);

			int i2LastFileSep = sFullPath.lastIndexOf(File.separator, iLastFileSep-1);

			if (i2LastFileSep == -1) throw new IndexException(msg+" because i2LastSep== -1");

			// For "/a/JOB/root" the last separator precedes "root" and the one before it precedes
			// "JOB", so the text between them, "JOB", is returned.
			if ("root".equals(sLastPathElem)) return sFullPath.substring(i2LastFileSep+1, iLastFileSep);

			int i3LastFileSep = sFullPath.lastIndexOf(File.separator, i2LastFileSep-1);

			if (i3LastFileSep == -1) throw new IndexException(msg+" because i3LastSep == -1");

			int i4LastFileSep = sFullPath.lastIndexOf(File.separator, i3LastFileSep-1);

			if (i4LastFileSep == -1) throw new IndexException(msg+" because i4LastSep == -1");

			int i5LastFileSep = sFullPath.lastIndexOf(File.separator, i4LastFileSep-1);

			if (i5LastFileSep == -1) throw new IndexException(msg+" because i5LastSep == -1");

			// For "/a/JOB/b/c/d/0x1f" the fifth separator from the end precedes "JOB" and the
			// fourth follows it, so the job is the fourth element above the last.
			sBackupJob = sFullPath.substring(i5LastFileSep+1, i4LastFileSep);
		}

		return sBackupJob;
	}

	/**
	 * CRC-32 of the UTF-8 bytes of a client path; loadPre5530Index uses it to name record files. A
	 * CRC32 value lies in 0..4294967295, so the -1 returned for null or empty input never equals a
	 * real checksum.
	 */
	protected final static long getCrc(String sClientPath)
	{
		if ((sClientPath == null) || ("".equals(sClientPath))) return -1;

		try
		{
			CRC32 _crc = new CRC32();

			byte[] bClientPath = sClientPath.getBytes("UTF8");

			_crc.update(bClientPath);

			return _crc.getValue();
		}
		catch (UnsupportedEncodingException ioce)
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException", ioce);
		}
	}

	public final void updateBdbLockFiles()
		throws InterruptedIndexException, CorruptedIndexException
	{
		// Checks interrupted before corrupted, then closes both stores; both must have been opened
		// by init.
		if (debug) eventHandler.fireInfoEvent("[BackupSetIndex.updateBdbLockFiles]["+indexDir.getPath()+"]");

		if (interrupted) throw new InterruptedIndexException(interruptMessage);
		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.updateBdbLockFiles]"));

		currentIndex.close();
		rIndex.close();
	}

	public final void commit()
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug) eventHandler.fireInfoEvent("[BackupSetIndex.commit]["+indexDir.getPath()+"]");

		if (interrupted) throw new InterruptedIndexException(interruptMessage);
		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.commit]"));

		// Compacts the "Current" store first; the r-index compaction sits in finally so it runs
		// even if the first one fails.
		try
		{
			currentIndex.compact();
		}
		catch (BackupException e)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.commit] Unable to commit "+currentIndex.getKey()), e);
		}
		finally
		{
			try
			{
				rIndex.compact();
			}
			catch (BackupException e)
			{
				// An exception thrown from finally replaces one already in flight, so when both
				// compactions fail the caller sees only the r-index failure; the corrupted flag is
				// raised either way.
				throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.commit] Unable to commit "+rIndex.getKey()), e);
			}
		}
	}

	public final void deleteIndex()
		throws InterruptedIndexException, CorruptedIndexException
	{
		// The corrupted flag is not checked here, which lets init call this method after it has
		// marked the index corrupted.
		if (info) eventHandler.fireInfoEvent("[BackupSetIndex.deleteIndex]["+indexDir.getPath()+"]");

		if (interrupted) throw new InterruptedIndexException(interruptMessage);

		try
		{
			// An opened store is emptied through flush, while a store that never opened is removed
			// by deleting its bdb file; any failure marks the index corrupted.
			if (currentIndex != null)
			{
				currentIndex.flush();
			}
			else // no index opened, remove the bdb file directly
			{
				File f = new File(indexDir, "index.bdb");

				f.delete();
			}

			if (rIndex != null)
			{
				rIndex.flush();
			}
			else // no index opened, remove the bdb file directly
			{
				File f = new File(indexDir, "r-index.bdb");

				f.delete();
			}
		}
		catch (Throwable t)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.delete]"), t);
		}
	}

	public final void closeIndex()
		throws InterruptedIndexException
	{
		if (info) eventHandler.fireInfoEvent("[BackupSetIndex.closeIndex]["+indexDir.getPath()+"]");

		if (interrupted) throw new InterruptedIndexException(interruptMessage);

		// Sync errors on either store are sent to the event handler rather than thrown, so the
		// second store is still synced and the lock map still cleared.
		try
		{
			currentIndex.sync();		
		}
		catch (Throwable t)
		{
			IndexException ie = new IndexException("[BackupSetIndex.closeIndex] Unable to close "+currentIndex.getKey(), t);
		
			eventHandler.fireErrorEvent(ie);
		}

		try
		{
			rIndex.sync();
		}
		catch (Throwable t)
		{
			IndexException ie = new IndexException("[BackupSetIndex.closeIndex] Unable to close "+rIndex.getKey(), t);

			eventHandler.fireErrorEvent(ie);
		}


		// Clearing the refreshed-folder record lets refreshIndex reload folders again after the
		// index is reopened.
		pathLocks.clear();
	}

	public final FileStore getFileHandler()
	{
		return fileHandler;
	}

	public final String getBackupJobName()
	{
		// indexDir is <backupSetDir>/files/<id>, so its grandparent is backupSetDir and this
		// returns that folder's last name element, e.g. "J1" for "/bk/J1".
		return indexDir.getParentFile().getParentFile().getName();
	}

	public final File getIndexDir()
	{
		return indexDir;
	}

	public final File getBackupSetDir()
	{
		return backupSetDir;
	}

	public final EventHandler getEventHandler()
	{
		return eventHandler;
	}

	public final boolean isCorrupted()
	{
		return corrupted;
	}

	public final boolean isInterrupted()
	{
		return interrupted;
	}

	/**
	 * Raises the corrupted flag and builds the exception text. Guarded methods call this each time
	 * they refuse, which changes nothing further because the flag only ever becomes true. The hash
	 * code tells instances apart in logs.
	 */
	public final String setIndexCorrupted(String sMethod)
	{
		if (debug) eventHandler.fireInfoEvent("[BackupSetIndex.setIndexCorrupted]["+indexDir.getPath()+"]");

		corrupted = true;

		return sMethod+"@"+Integer.toHexString(hashCode())+" Index corrupted '"+indexDir.getPath()+"'";
	}

	/**
	 * The first call records the thread and method that stopped the index; a second call throws
	 * with the first call's message instead of overwriting it.
	 */
	public final void setInterrupted(Thread t, String sMethod)
		throws InterruptedIndexException
	{
		if (debug) eventHandler.fireInfoEvent("[BackupSetIndex.setIndexCorrupted]["+indexDir.getPath()+"]");

		if (interrupted) throw new InterruptedIndexException(interruptMessage);

		interrupted = true;

		interruptMessage = "BackupSetIndex has been interrupted by Thread="+t.getName()+" Method="+sMethod; 
	}

	public final boolean isActive()
	{
		if (debug) eventHandler.fireInfoEvent("[BackupSetIndex.isActive]["+indexDir.getPath()+"]");

		return currentIndex.isEmpty() || rIndex.isEmpty();
	}

	public final void setLastActivity()
	{
		if (debug) eventHandler.fireInfoEvent("[BackupSetIndex.setLastActivity]["+indexDir.getPath()+"]");

		currentIndex.open();
		rIndex.open();
	}

	/**
	 * Only the corrupted flag is checked here; the interrupted check happens inside
	 * listBackupFiles. Listing runs with reloading on, so an empty folder triggers one reload
	 * attempt from storage.
	 */
	public final BackupFileIterator listFiles(String sBackupJob, String sFullPath, BackupFileFilter bff)
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}''";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, sFullPath));
		}

		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.listFiles]"));

		return listFilesRefreshed(sBackupJob, sFullPath, bff, true);
	}

	/**
	 * Any failure from the helper, including its InterruptedIndexException, is caught as Throwable
	 * and rethrown as CorruptedIndexException, which also marks the index corrupted.
	 */
	protected final q getFirstBackupFile(String sBackupJob, q bf)
		throws CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}''";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, bf.getClientPath()));
		}

		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.getFirstBackupFile]"));

		try
		{
			return getFirstBackupFileRefreshed(sBackupJob, bf, true);
		}
		catch (Throwable t)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.getFirstBackupFile]"), t);
		}
	}

	/**
	 * A record still missing after the one reload attempt arrives here as DeleteRecordException,
	 * is caught as Throwable, and marks the index corrupted.
	 */
	protected final void deleteBackupFile(String sBackupJob, q bf)
		throws CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.deleteBackupFile][{0}] sBackupJob={1} bf=''{2}'' ";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, bf.getClientPath()));
		}

		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.deleteBackupFile]"));

		try
		{
			deleteBackupFileRefreshed(sBackupJob, bf, true);
		}
		catch (Throwable t)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.deleteBackupFile]"), t);
		}
	}

	/**
	 * Replaces a record in place, passing the record itself as both lookup key and new value; job
	 * "Current" goes to currentIndex and any other job to rIndex.
	 */
	protected final void updateBackupFile(String sBackupJob, q bf)
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.updateBackupFile][{0}] sBackupJob={1} bf=''{2}'' ";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, bf.getClientPath()));
		}

		if (interrupted) throw new InterruptedIndexException(interruptMessage);
		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.updateBackupFile]"));

		try
		{
			if ("Current".equals(sBackupJob))
				currentIndex.replace(bf, bf);
			else
				rIndex.replace(bf, bf);
		}
		catch (Throwable t)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.updateBackupFile]"), t);
		}
	}

	/**
	 * Unlike updateBackupFile, the key is a zd built from the job name and the record, the same
	 * key shape used by lookups and range listings.
	 */
	protected final void insertBackupFile(String sBackupJob, q bf)
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.insertBackupFile][{0}] sBackupJob={1} bf=''{2}''";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, bf.getClientPath()));
		}

		if (interrupted) throw new InterruptedIndexException(interruptMessage);
		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.insertBackupFile]"));

		try
		{
			if ("Current".equals(sBackupJob))
				currentIndex.put(new zd(sBackupJob, bf), bf);
			else
				rIndex.put(new zd(sBackupJob, bf), bf);
		}
		catch (Throwable t)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.insertBackupFile]"), t);
		}
	}

	/**
	 * Iterates keys from bfkMin up to bfkMax in the store chosen by job name, leaving out the
	 * upper bound when bExcludeMax is true. The result applies the filter bff while iterating, and
	 * any store failure marks the index corrupted.
	 */
	protected final BackupFileIterator listBackupFiles(String sBackupJob, zd bfkMin, zd bfkMax, boolean bExcludeMax, BackupFileFilter bff)
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.listBackupFiles][{0}] sBackupJob={1} bfkMin=''{2}'' bfkMax=''{3}'' bExcludeMax=''{4}''";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, bfkMin, bfkMax, new Boolean(bExcludeMax)));
		}

		if (interrupted) throw new InterruptedIndexException(interruptMessage);
		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.listBackupFiles]"));

		try
		{
			Iterator i;
			if ("Current".equals(sBackupJob))
				i = currentIndex.iterate(bfkMin, bfkMax, bExcludeMax);
			else
				i = rIndex.iterate(bfkMin, bfkMax, bExcludeMax);

			return new BackupFileIterator(i, this, bff);
		}
		catch (Throwable t)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.listBackupFiles]"), t);
		}
	}

	/**
	 * Empty hook for subclasses; nothing in this class calls it.
	 */
	protected void onReset()
	{
	}

	/**
	 * Looks the record up by its (job, record) key. On a miss with reloading allowed, it reloads
	 * the record's parent client folder. If rows were loaded, it repeats the lookup once with
	 * reloading off, so the recursion stops after one level. A reload that throws IOException
	 * yields null instead of an error.
	 */
	private final q getFirstBackupFileRefreshed(String sBackupJob, q bf, boolean bRefreshIndex)
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}'' bRefreshIndex={3}";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, bf.getClientPath(), new Boolean(bRefreshIndex)));
		}

		if (interrupted) throw new InterruptedIndexException(interruptMessage);

		try
		{
			q bf2;
			if ("Current".equals(sBackupJob))
				bf2 = (q) currentIndex.get(new zd(sBackupJob, bf));
			else
				bf2 = (q) rIndex.get(new zd(sBackupJob, bf));

			if (bRefreshIndex && bf2 == null)
			{
				String sClientDir = FileUtil.getParentDir(bf.getClientPath());

				try
				{
					boolean bRefreshed = refreshIndex(sBackupJob, sClientDir, true);

					if (bRefreshed) return getFirstBackupFileRefreshed(sBackupJob, bf, false);
				}
				catch (IOException ioe)
				{
					return null;
				}
			}

			// attach the file handler to the record read from the index
			if (bf2 != null)
				bf2.setAccessor(fileHandler);

			return bf2;
		}
		catch (Throwable t)
		{
			throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.getFirstBackupFile]"), t);
		}
	}

	/**
	 * Removes the record from the store chosen by job name. When the store throws
	 * DeleteRecordException and reloading is allowed, it reloads the parent client folder and, if
	 * rows were loaded, retries once with reloading off. If nothing was loaded, or the reload
	 * failed and was reported as an error event, the original DeleteRecordException is rethrown.
	 */
	private final void deleteBackupFileRefreshed(String sBackupJob, q bf, boolean bRefreshIndex)
		throws DeleteRecordException, InterruptedIndexException, CorruptedIndexException
	{
		if (interrupted) throw new InterruptedIndexException(interruptMessage);
		if (corrupted) throw new CorruptedIndexException(setIndexCorrupted("[BackupSetIndex.deleteBackupFile]"));

		try
		{
			if ("Current".equals(sBackupJob))
				currentIndex.remove(bf);
			else
				rIndex.remove(bf);
		}
		catch (DeleteRecordException dre)
		{
			if (bRefreshIndex)
			{
				String sClientDir = FileUtil.getParentDir(bf.getClientPath());

				try
				{
					boolean bRefreshed = refreshIndex(sBackupJob, sClientDir, true);

					if (bRefreshed)
					{
						deleteBackupFileRefreshed(sBackupJob, bf, false);
						return;
					}
					
				}
				catch (IOException ioe)
				{
					String msg = "[BackupSetIndex.deleteBackupFile] Failed to delete backup file";

					msg += ", sBackupJob="+sBackupJob;
					msg += " sClientPath="+bf.getClientPath();

					IndexException ie = new IndexException (msg, ioe);

					eventHandler.fireErrorEvent(ie);
				}
			}
			throw dre;
		}
	}

	/**
	 * Lists the records directly under a folder by querying a key range bounded by the folder
	 * prefix. The range is queried twice, once with "T" and once with "F" as the second argument
	 * to createOldest and createNewest, and the two iterators are chained.
	 */
	private final BackupFileIterator listFilesRefreshed(String sBackupJob, String sFullPath, BackupFileFilter bff, boolean bRefreshIndex)
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug)
		{
			final String msg = "[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}'' bRefreshIndex={3}";

			eventHandler.fireInfoEvent(MessageFormat.format(msg, indexDir.getPath(), sBackupJob, sFullPath, new Boolean(bRefreshIndex)));
		}

		// A null path is treated as "": no separator is appended, the prefix stays empty and the
		// range spans every key from U+0000 to U+FFFF.
		if (sFullPath == null) sFullPath = "";

		String sFolderSep = sFullPath;

		char cSeparator = '\\';

		if (sFullPath.length() > 0)
		{
			cSeparator = FileUtil.getSeparator(sFolderSep);

			// Ensures the prefix ends in its separator, e.g. "/home/u" becomes "/home/u/". The
			// bounds are then that prefix followed by U+0000 and by U+FFFF, so keys from sibling
			// folders such as "/home/user" fall outside.
			if (sFolderSep.length() == 0 || sFolderSep.charAt(sFolderSep.length()-1) != cSeparator) sFolderSep += cSeparator; 
		}

		// include true ones from index
		q bfMin = q.createOldest(sFolderSep+"\0", "T");
		q bfMax = q.createNewest(sFolderSep+"\uffff", "T");

		BackupFileIterator bfIt1;

		bfIt1 = listBackupFiles(sBackupJob, new zd(sBackupJob, bfMin), new zd(sBackupJob, bfMax), true, bff);

		// include false ones from index
		bfMin = q.createOldest(sFolderSep+"\0", "F");
		bfMax = q.createNewest(sFolderSep+"\uffff", "F");

		BackupFileIterator bfIt2 = listBackupFiles(sBackupJob, new zd(sBackupJob, bfMin), new zd(sBackupJob, bfMax), true, bff);

		ArrayList l = new ArrayList(2);

		l.add(bfIt1);
		l.add(bfIt2);

		BackupFileIterator bfIt = new CompositeIterator(l);

		String sFullPath2 = sFullPath;

		if (!bfIt.hasNext())
		{
			// nothing found: list once more, using '/' as separator when the path
			// does not contain the current one

			if (sFullPath2.indexOf(cSeparator) < 0) cSeparator = '/';

			sFolderSep = sFullPath2;

			if (sFolderSep.length() > 0 && sFolderSep.charAt(sFolderSep.length()-1) != cSeparator) sFolderSep += cSeparator; 

			bfMin = q.createOldest(sFolderSep+"\0", "T");
			bfMax = q.createNewest(sFolderSep+"\uffff", "T");

			bfIt1 = listBackupFiles(sBackupJob, new zd(sBackupJob, bfMin), new zd(sBackupJob, bfMax), true, bff);

			bfMin = q.createOldest(sFolderSep+"\0", "F");
			bfMax = q.createNewest(sFolderSep+"\uffff", "F");

			bfIt2 = listBackupFiles(sBackupJob, new zd(sBackupJob, bfMin), new zd(sBackupJob, bfMax), true, bff);

			// The retry iterators are added to the same list the composite was built from, behind
			// the first two.
			l.add(bfIt1);
			l.add(bfIt2);
		}

		// Reloads with bListAgain false because this method has just found the folder empty; the
		// follow-up listing runs with reloading off so it cannot recurse a second time.
		if (bRefreshIndex && !bfIt.hasNext())
		{
			try
			{
				boolean bRefreshed = refreshIndex(sBackupJob, sFullPath2, false);

				if (bRefreshed) bfIt = listFilesRefreshed(sBackupJob, sFullPath2, bff, false);
			}
			catch (IOException ioe){}
		}

		return bfIt;
	}

	private final void init(String sAccessMode)
		throws CorruptedIndexException, OpenIndexException
	{
		if (info) eventHandler.fireInfoEvent(MessageFormat.format("[BackupSetIndex.init][{0}] sAccessMode={1}", indexDir.getPath(), sAccessMode));

		// Leftover map files are removed on every open, before either store is opened.
		new File(indexDir, "map.bdb").delete();
		new File(indexDir, "map.bdb.tmp").delete();

		// A string comparison of the client version against "6.0" decides whether stale .tmp files
		// of both stores are removed.
		if (ProductVersion.clientVersion.compareTo("6.0") < 0)
		{
			new File(indexDir, "index.bdb.tmp").delete();
			new File(indexDir, "r-index.bdb.tmp").delete();
		}

		try
		{
			currentIndex = openBdb("index", false, sAccessMode);
			rIndex = openBdb("r-index", false, sAccessMode);
		}
		catch (OpenIndexException oie)
		{
			try
			{
				// If a store fails to open, whichever store did open is synced, errors ignored,
				// before the OpenIndexException propagates; the corrupted flag is not raised on
				// this path.
				if (currentIndex != null) currentIndex.sync();
			}
			catch (IOException ioee)
			{
			}

			try
			{
				if (rIndex != null) rIndex.sync();
			}
			catch (IOException ioee)
			{
			}

			throw oie;
		}
		catch (Throwable t)
		{
			// Any other failure marks the index corrupted and tries to remove both stores. If that
			// cleanup also fails, the cleanup's exception becomes the cause instead of the
			// original one.
			String msg = setIndexCorrupted("[BackupSetIndex.init]");

			try
			{
				deleteIndex();
			}
			catch (Throwable t2)
			{
				throw new CorruptedIndexException(msg, t2);
			}
			throw new CorruptedIndexException(msg, t);
		}
	}

	private final BdbIndex openBdb(String sBdbName, boolean bReadOnly, String sAccessMode)
		throws OpenIndexException, CorruptedIndexException
	{
		try
		{
			// Both known store names get identical settings apart from the name passed to
			// BdbIndex, and both use the zd key class and q value class.
			boolean transactional = true;
			if("index".equals(sBdbName))
			{
				final int n_nodemax = 128;
				final int cachePercent = 64;
				final short maxElementSize = 64;
				final int fixedSize = 18;
				final byte elementKeyTypeSize = 8;
				final int indexType = 1; 
				final int processSize = 4;
				return new BdbIndex(
					fileHandler,
					indexDir,
					"index",
					keyClass == null ? (keyClass = loadClass("com.ixdaria.obc.zd")) : keyClass,
					valueClass == null ? (valueClass = loadClass("com.ixdaria.obc.q")) : valueClass,
					bReadOnly,
					transactional,
					sAccessMode,
					n_nodemax,
					cachePercent,
					maxElementSize,
					fixedSize,
					elementKeyTypeSize,
					processSize,
					indexType);
			}
			else if ("r-index".equals(sBdbName))
			{
				final int n_nodemax = 128;
				final int cachePercent = 64;
				final short maxElementSize = 64;
				final int fixedSize = 18;
				final byte elementKeyTypeSize = 8;
				final int indexType = 1; 
				final int processSize = 4;
				return new BdbIndex(
					fileHandler,
					indexDir,
					"r-index",
					keyClass == null ? (keyClass = loadClass("com.ixdaria.obc.zd")) : keyClass,
					valueClass == null ? (valueClass = loadClass("com.ixdaria.obc.q")) : valueClass,
					bReadOnly,
					transactional,
					sAccessMode,
					n_nodemax,
					cachePercent,
					maxElementSize,
					fixedSize,
					elementKeyTypeSize,
					processSize,
					indexType);
					
			}
			else
			{
				throw new IndexException("[BackupSetIndex.getBfsBbd] Unknown sBdbName="+sBdbName);
			}
		}
		catch (OpenIndexException oie)
		{
			// OpenIndexException is rewrapped and passed on; every other failure marks the index
			// corrupted.
			throw new OpenIndexException("[BackupSetIndex.getBfsBbd] Unable to open index file", oie);
		}
		catch (Throwable t)
		{
			String msg = setIndexCorrupted("[BackupSetIndex.getBfsBbd] Unable to open index file");

			throw new CorruptedIndexException(msg, t);
		}
	}

	private final boolean refreshIndex(String sBackupJob, String sClientDir, boolean bListAgain)
		throws InterruptedIndexException, CorruptedIndexException
	{
		if (debug) eventHandler.fireInfoEvent(MessageFormat.format("[BackupSetIndex.refreshIndex][{0}] sBJob={1} sClientDir={2} bListAgain={3}", indexDir.getPath(), sBackupJob, sClientDir, new Boolean(bListAgain)));

		String s = (sClientDir == null) ? "" : sClientDir;

		String sPathLock = s+sBackupJob;

		// The key is the client folder concatenated with the job, e.g. "/home/u" + "Current". If
		// the key is already present, this folder was reloaded earlier in the session, so the
		// method returns false and callers do not retry; closeIndex clears the entries.
		Object _lock = pathLocks.getAndTouch(sPathLock);

		if (_lock != null) return false;

		pathLocks.put(sPathLock, "");

		final File _storeDir = IndexFileLocator.resolveStorageDir(indexDir, sBackupJob, sClientDir);
		File _indexFile = new File(_storeDir, "index.dat");
		// A legacy index.dat takes precedence. loadPre5530Index deletes it whether parsing
		// succeeds or not, and if parsing fails the folder's record files are scanned instead.
		if (_indexFile.exists())
		{
			try
			{
				return loadPre5530Index(_indexFile, sClientDir);
			}
			catch (Throwable t)
			{
				return loadBackupFileHeaders(_storeDir, sClientDir);
			}
		}

		if (!_storeDir.exists()) return false;

		// When asked, lists the folder first with reloading off. If it already has entries the
		// method returns false, so callers do not repeat their lookup for a folder already in the
		// index.
		if (bListAgain)
		{
			if (debug)
				eventHandler.fireInfoEvent("[BackupSetIndex.refreshIndex] Listing sBJob='"+sBackupJob+"' sClientDir='"+sClientDir+" again");

			BackupFileIterator bfIt = listFilesRefreshed(sBackupJob, sClientDir, null, false);

			if (bfIt.hasNext()) return false;
		}


		return loadBackupFileHeaders(_storeDir, sClientDir);
	}

	/**
	 * Builds a record from each file in the storage folder, keys it by the record's client id, and
	 * stores "Current" rows in currentIndex and others in rIndex. Files named index.dat or ending
	 * in .att are skipped. A file whose header cannot be read is reported and deleted along with
	 * its .att companion, through fileHandler when one is set. Returns whether any row was added.
	 */
	private final boolean loadBackupFileHeaders(File _storeDir, String sClientDir)
	{
		int n = 0;
		boolean bLoadedRows = false;

		final String storeDirPath = _storeDir.getPath();

		FolderIterator fIt = FolderIterator.getInstance(storeDirPath);

		while (fIt.hasNext())
		{
			// n stays 0 until the first file loads, so this start message repeats for each earlier
			// file that was skipped or failed.
			if (n == 0)
			{
				String msg = "[BackupSetIndex.loadBackupFileHeader]"+Integer.toHexString(hashCode())+" Iterating all backup file headers in '"+_storeDir.getPath()+"' (ClientPath="+sClientDir+")"; 

				eventHandler.fireInfoEvent(msg);
			}

			String fn = (String) fIt.next();

			if ("index.dat".equals(fn) || fn.endsWith(".att")) continue;

			File f = new File(_storeDir, fn);

			zd bfk;
			try
			{
				q bf = new q(f, fileHandler);

				bf.setFile(f);

				bfk = new zd(bf.getClientId(), bf);

				if ("Current".equals(bf.getClientId()))
					currentIndex.put(bfk, bf);
				else
					rIndex.put(bfk, bf);

				bLoadedRows = true;

				n++;

				// n & 0x3fff is zero when n is a multiple of 16384, so without debug one progress
				// line appears per 16384 rows.
				if (debug || (n & 0x3fff) == 0)
				{
					String msg = "[BackupSetIndex.loadBackupFileHeader] Backup file header of '"+f.getPath()+"' has been added to BackupSetIndex (ClientPath="+bf.getClientPath()+")"; 

					eventHandler.fireInfoEvent(msg);
				}

			}
			catch (Throwable t)
			{
				String msg = "[BackupSetIndex.loadBackupFileHeader] Unable to load header information. '"+f.getPath()+"' has been deleted";

				IndexException ie = new IndexException(msg, t);

				eventHandler.fireErrorEvent(ie);

				File attFile = new File(_storeDir, fn+".att");

				if (fileHandler != null)
				{
					fileHandler.delete(f.getPath());

					if (fileHandler.isDeleted(attFile.getPath()))
					{
						fileHandler.delete(attFile.getPath());
					}
				}
				else
				{
					f.delete();
	
					if (attFile.exists()) attFile.delete();
				}
			}
			finally
			{
				// n & 0xfff is zero for multiples of 4096, so both stores are compacted every 4096
				// loaded rows. It is also zero while n is still 0, so each file handled before the
				// first successful load also triggers a compaction and the progress message below.
				if ((n & 0xfff) == 0)
				{
					currentIndex.compact();
					rIndex.compact();
				}

				if ((n & 0x3fff) == 0)
				{
					String msg = "[BackupSetIndex.loadBackupFileHeader]"+"(@"+Integer.toHexString(hashCode())+")"+" There are more than "+n+" rows in '"+storeDirPath+"'"+" to '"+indexDir.getPath()+"'";

					eventHandler.fireInfoEvent(msg);
				}
			}
		}

		// Compacts the rows added since the last multiple of 4096.
		if (n > 0)
		{
			currentIndex.compact();
			rIndex.compact();
		}


		return bLoadedRows;
	}

	/**
	 * Parses a legacy index.dat text file into records. The job comes from the storage folder path
	 * via getBackupJob, and every row is stored in the store chosen by that job, not by the row's
	 * own job field. Returns whether any row was added; any error is reported and rethrown as
	 * IndexException.
	 */
	private final boolean loadPre5530Index(File indexFile, String sClientDir)
		throws Exception
	{
		String sClientPath = "";
		String sType = "";
		String sBackupByJob = "";

		int n = 0;

		boolean bLoadedRows = false;

		File _storeDir = indexFile.getParentFile();

		if (info) eventHandler.fireInfoEvent("[BackupSetIndex.loadPre5530Index]"+Integer.toHexString(hashCode())+" Loading from index.dat ... "+indexFile.getPath()+" (sClientDir="+sClientDir+")"); 

		String sBackupJob = getBackupJob(_storeDir.getPath());

		InputStream fis = null;

		// Reads through fileHandler when one is set, otherwise straight from disk; the text is
		// decoded as UTF-8.
		if (fileHandler == null)
		{
			fis = new FileInputStream(indexFile);
		}
		else
		{
			fis = fileHandler.openInputStream(indexFile.getPath());
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF8"), 8192);

		LineTokenizer idxIt = new LineTokenizer(br, "nrtf", "\n\r\t\f", "#;!");

		String[] fields;

		try
		{
			for (; (fields = idxIt.readRecord()) != null; )
			{
				// Accepted field counts are 10 to 15 and 23 or more; rows with 16 to 22 fields are
				// rejected. Fields after index 9 are optional and take the defaults below when
				// absent.
				if (fields.length < 10)
				{
					throw new Exception(" index fields less than 10");
				}
				else if (fields.length < 23 && fields.length > 15)
				{
					throw new Exception("[BackupSetIndex.loadPre5530Index] Index fields more than 15 but less than 23.");
				}

				sType = fields[0];
				sBackupByJob = fields[1];
				sClientPath = fields[2];

				String sDataRef = fields[3];
				long _ft = Long.parseLong(fields[4]);
				String sEncId = fields[5];
				boolean bFLast = "T".equals(fields[6]);
				String sLastEncId = fields[7];
				String sFHash = fields[8];
				long _fs = Long.parseLong(fields[9]);
				long _ofs = fields.length > 10 ? Long.parseLong(fields[10]) : -1;
				int iDNO = fields.length > 11 ? Integer.parseInt(fields[11]) : -1;

				int zDNO = fields.length > 12 ? Integer.parseInt(fields[12]) : -1;

				String sNote = (fields.length > 13) ? fields[13] : "-1";
				String sFolderFileList = (fields.length > 14) ? fields[14] : "";

				String sCheckSum = (fields.length > 15) ? fields[15] : "";

				String sOrgType = (fields.length > 16) ? fields[16] : "";

				String sEmailInfo = (fields.length > 17) ? fields[17] : "";

				String sBlockSize = (fields.length > 18) ? fields[18] : "";

				String sApplVersion = (fields.length > 19) ? fields[19] : "";

				String comparatorVersion = (fields.length > 20) ? fields[20] : "";

				String negativeDeltaFlag = (fields.length > 21) ? fields[21] : "";

				String sBUSetTimeUsed = (fields.length > 22) ? fields[22] : "0";
				String sConfiguredServer = (fields.length > 23) ? fields[23] : "";

				// A parse error in the two continuation fields or in field 28 leaves the default;
				// a bad number in any other numeric field aborts the whole load.
				long lContinuation = 0;
				try
				{
					lContinuation = fields.length > 24 ? Long.parseLong(fields[24]) : 0;
				}
				catch(NumberFormatException nfe)
				{
				}
				long lAllCont = 0;
				try
				{
					lAllCont = fields.length > 25 ? Long.parseLong(fields[25]) : 0;
				}
				catch(NumberFormatException nfe)
				{
				}

				long lZCompSize = fields.length > 26 ? Long.parseLong(fields[26]) : -1;

				// Compressed sizes below 0 or at or above 10000000000000 are stored as 0, so the
				// missing-field default of -1 also becomes 0.
				if (lZCompSize >= 10000000000000L || lZCompSize < 0) lZCompSize = 0;

				boolean blockMetaRandom = false;
				if (fields.length > 27)
				{
					blockMetaRandom = "T".equals(fields[27]);
				}

				long longWithAttSubDataRef = -1;
				try
				{
					longWithAttSubDataRef = fields.length > 28 ? Long.parseLong(fields[28]) : -1;
				}
				catch(NumberFormatException nfe)
				{
				}

				q bf = new q(
					fileHandler,
					sType,
					sBackupByJob,
					sClientPath,
					sDataRef,
					_ft,
					sEncId,
					bFLast,
					sLastEncId,
					_fs,
					_ofs,
					sBackupJob,
					iDNO,
					zDNO,
					sNote,
					sFolderFileList,
					sCheckSum,
					sOrgType,
					sEmailInfo,
					sBlockSize,
					sApplVersion,
					comparatorVersion,
					negativeDeltaFlag,
					sBUSetTimeUsed,
					sConfiguredServer,
					lContinuation,
					lAllCont,
					lZCompSize,
					blockMetaRandom,
					longWithAttSubDataRef);

				// When isTypeNonZero is true the record points at the file named by the hash
				// field. Otherwise the file is named by the CRC of the client path plus everything
				// from the first period of the hash field: hash "abc.gz" gives "<crc>.gz", and a
				// hash with no period gives just "<crc>".
				if (bf.isTypeNonZero())
				{
					File _f = new File(_storeDir, sFHash);

					bf.setFile(_f);
				}
				else
				{
					String fTitle = Long.toString(getCrc(sClientPath));

					if (sFHash.indexOf(".") == -1)
					{ 
						bf.setFile(new File(indexFile.getParentFile(), fTitle));
					}
					else
					{
						int indexFirstPeriod = sFHash.indexOf(".");
						int indexNextPeriod = sFHash.length();

						String suffixName = sFHash.substring(indexFirstPeriod, indexNextPeriod);

						bf.setFile(new File(indexFile.getParentFile(), fTitle+suffixName));
					} 
				}


				zd bfk;
				if ("Current".equals(sBackupJob))
				{
					bfk = new zd(sBackupJob, bf);

					currentIndex.put(bfk, bf);
				}
				else
				{
					bfk = new zd(sBackupJob, bf);

					rIndex.put(bfk, bf);
				}

				bLoadedRows = true;

				// n is incremented before the mask test, so compaction follows rows 4096, 8192 and
				// so on, and never the first row.
				if ((++n & 0xfff) == 0)
				{
					currentIndex.compact();
					rIndex.compact();
				}

				if (debug || (n & 0x3fff) == 0)
				{
					String msg = "[BackupSetIndex.loadPre5530Index]["+indexDir.getPath()+"] ClientPath='"+sClientPath+"' has been added";

					eventHandler.fireInfoEvent(msg);
				}

				if ((n & 0x3fff) == 0)
				{
					String msg = "[BackupSetIndex.loadPre5530Index]"+"(@"+Integer.toHexString(hashCode())+")"+" There are more than "+n+" rows in '"+indexFile.getPath()+"'";

					eventHandler.fireInfoEvent(msg);
				}
			}
		}
		catch (Throwable t)
		{

			String msg;

			// The client path, type and job named here belong to the most recently read row, and
			// they appear only when all three are non-empty.
			if (sClientPath.length() > 0 && sBackupByJob.length() > 0 && sType.length() > 0)
			{
				msg = "[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}'' ClientPath=''{1}'' type=''{2}'' BackupByJob=''{3}''.";

				msg = MessageFormat.format(msg, indexFile.getAbsolutePath(), sClientPath, sType, sBackupByJob);
			}
			else
			{
				msg = "[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}''";

				msg = MessageFormat.format(msg, indexFile.getPath());
			}

			IndexException ie = new IndexException(msg, t);

			eventHandler.fireErrorEvent(ie);

			throw ie;
		}
		finally
		{
			// The file is closed and deleted even on failure, so the next reload of this folder
			// finds no index.dat and reads file headers instead.
			idxIt.close();
			indexFile.delete();
		}

		if (n > 0)
		{
			currentIndex.compact();
			rIndex.compact();
		}

		return bLoadedRows;
	}

	/**
	 * A missing class surfaces as NoClassDefFoundError, which openBdb's Throwable handler turns
	 * into a corrupted index.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch(ClassNotFoundException cnfe) {
			throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
