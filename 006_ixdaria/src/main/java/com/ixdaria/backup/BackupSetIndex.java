package com.ixdaria.backup;

import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.event.EventSource;
import com.ixdaria.afc.util.FileOps;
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
import com.ixdaria.encryptedio.BytesException;

public abstract class BackupSetIndex implements BackupFileConstants, DeltaConstants
{

	private static final String debugProperty2 = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.debug");

	private static final boolean debugEnabled2 = debugFlag || "true".equalsIgnoreCase(debugProperty2);

	private static final String infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.info");

	private static final boolean infoEnabled = debugEnabled2 || "true".equalsIgnoreCase(infoProperty);

	protected BackupFileStore fileStore;

	protected EventSource eventSource;

	protected EventListener eventListener;

	private boolean corrupted = false;

	private volatile boolean interrupted = false;

	private IndexDatabase indexDb;

	private IndexDatabase rIndexDb;

	private File rootDir;

	private File bsetHome;

	private String interruptMessage = null;

	private KeyValueCache cache = new HashKeyValueCache(16);

	private IndexLoadListener loadListener = null;

	protected BackupSetIndex(String sRootPath, String sBackupSetName, BackupFileStore fileStore, String accessMode, EventSource eventSource,
														EventListener eventListener)
	throws BackupSetException, OpenIndexException
	{
		bsetHome = getIndexHome(sRootPath, sBackupSetName);
		if (!bsetHome.exists())
		{
			if (fileStore != null)
			{
				try {
					fileStore.createDirectory(bsetHome.getPath());
				}
				catch (IOException ioe) {
					bsetHome.mkdirs();
				}
			}
			else
			{
				bsetHome.mkdirs();
			}
		}
		rootDir = new File(sRootPath);
		this.fileStore = fileStore;
		this.eventSource = eventSource;
		this.eventListener = eventListener;
		initIndex(accessMode);
	}

	public static File resolveIndexFile(String sRootDir, String sBackupSetName, String sMapFileName)
	{
		File fBsetHome = getIndexHome(sRootDir, sBackupSetName);
		return new File(fBsetHome, sMapFileName);
	}

	public static File getIndexHome(String sRootDir, String sBackupSetName)
	{
		File fFilesDir = getFilesDir(sRootDir);
		return new File(fFilesDir, sBackupSetName);
	}

	public static File getFilesDir(String sRootDir)
	{
		return new File(sRootDir, "files");
	}

	public static String getBackupJobFromPath(String sClientPath)
	throws BackupSetIndexException
	{
		File file = new File(sClientPath);
		String sBackupJob = "";
		String sErrorPrefix = "[BackupSetIndex.getBackupJob] Unable to get backup job for path='" + sClientPath + "'";
		if (file.getName().equals("root")
				|| (file.getName().startsWith("0x") && file.getName().length() == 4))
		{
			int iLastSep = sClientPath.lastIndexOf(File.separator);
			if (iLastSep == -1)
			{
				String sMsg = sErrorPrefix + " because iLastSep == -1";
				throw new BackupSetIndexException(sMsg);
			}

			String sLastName = sClientPath.substring(iLastSep + 1);
			int i2LastSep = sClientPath.lastIndexOf(File.separator, iLastSep - 1);
			if (i2LastSep == -1)
			{
				String sMsg = sErrorPrefix + " because i2LastSep== -1";
				throw new BackupSetIndexException(sMsg);
			}
			if ("root".equals(sLastName))
			{
				sBackupJob = sClientPath.substring(i2LastSep + 1, iLastSep);
			}
			else
			{
				int i3LastSep = sClientPath.lastIndexOf(File.separator, i2LastSep - 1);
				if (i3LastSep == -1)
				{
					String sMsg = sErrorPrefix + " because i3LastSep == -1";
					throw new BackupSetIndexException(sMsg);
				}
				int i4LastSep = sClientPath.lastIndexOf(File.separator, i3LastSep - 1);
				if (i4LastSep == -1)
				{
					String sMsg = sErrorPrefix + " because i4LastSep == -1";
					throw new BackupSetIndexException(sMsg);
				}
				int i5LastSep = sClientPath.lastIndexOf(File.separator, i4LastSep - 1);
				if (i5LastSep == -1)
				{
					String sMsg = sErrorPrefix + " because i5LastSep == -1";
					throw new BackupSetIndexException(sMsg);
				}
				sBackupJob = sClientPath.substring(i5LastSep + 1, i4LastSep);
			}
		}
		return sBackupJob;
	}

	protected static final long crc32Of(String s)
	{
		if (s == null || "".equals(s))
			return -1;

		try {
			CRC32 checksum = new CRC32();
			checksum.update(s.getBytes("UTF8"));
			return checksum.getValue();
		}
		catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException", ex);
		}
	}

	public boolean isFilesEmpty()
	throws BackupSetException, IndexInterruptedException
	{
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.isFilesEmpty]"));
		}
		return indexDb.isEmpty() && rIndexDb.isEmpty();
	}

	public void updateBdbLockFiles()
	throws BackupSetException, IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String s = "[BackupSetIndex.updateBdbLockFiles][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.updateBdbLockFiles]"));
		}
		indexDb.updateLockFiles();
		rIndexDb.updateLockFiles();
	}

	public void commit()
	throws BackupSetException, IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String s = "[BackupSetIndex.commit][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.commit]"));
		}
		try {
			indexDb.commit();
		}
		catch (BytesException e) {
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.commit] Unable to commit " + indexDb.getName()), e);
		}
		finally {
			try {
				rIndexDb.commit();
			}
			catch (BytesException e) {
				throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.commit] Unable to commit " + rIndexDb.getName()), e);
			}
		}
	}

	public void freezeCurrentIndex()
	throws IOException
	{
		if (debugEnabled2)
		{
			String s = "[BackupSetIndex.freezeCurrentIndex][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.freezeCurrentIndex]"));
		}

		try {
			indexDb.flush();
		}
		catch(BytesException e) {
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.commit] Unable to commit " + indexDb.getName()), e);
		}
		indexDb.freeze();
	}

	public void unfreezeCurrentIndex()
	throws BackupSetException, IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String s = "[BackupSetIndex.unfreezeCurrentIndex][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.unfreezeCurrentIndex]"));
		}
		indexDb.unfreeze();
	}

	public InputStream openStream(String sBdbName, boolean isFrozen)
	{
		return new BackupFileInputStream(this, sBdbName, isFrozen);
	}

	public InputStream getFreezedInputStream(String sBdbName, boolean isFrozen)
	throws BackupSetException, IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String s = "[BackupSetIndex.getFreezedInputStream][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.getFreezedInputStream]"));
		}
		if ("index".equals(sBdbName))
		{
			return indexDb.openStream(isFrozen);
		}
		else if ("r-index".equals(sBdbName))
		{
			return rIndexDb.openStream(isFrozen);
		}
		else
		{
			throw new RuntimeException("[BackupFileSystem.getFreezedInputStream] sBdbName must be either index or r-index");
		}
	}

	public void deleteIndex()
	throws BackupSetException, IndexInterruptedException
	{
		if (infoEnabled)
		{
			String s = "[BackupSetIndex.deleteIndex][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		try {
			if (indexDb != null)
			{
				indexDb.delete();
			}
			else
			{
				new File(bsetHome, "index.bdb").delete();
			}
			if (rIndexDb != null)
			{
				rIndexDb.delete();
			}
			else
			{
				new File(bsetHome, "r-index.bdb").delete();
			}
		}
		catch (Throwable e) {
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.delete]"), e);
		}
	}

	public void closeIndex()
	throws IndexInterruptedException
	{
		if (infoEnabled)
		{
			String s = "[BackupSetIndex.closeIndex][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		try {
			indexDb.close();
		}
		catch (Throwable e) {
			BackupSetIndexException bsie = new BackupSetIndexException("[BackupSetIndex.closeIndex] Unable to close " + indexDb.getName(), e);
			eventSource.fireSystemErrorEvent(bsie);
		}
		try {
			rIndexDb.close();
		}
		catch (Throwable e) {
			BackupSetIndexException bsie = new BackupSetIndexException("[BackupSetIndex.closeIndex] Unable to close " + rIndexDb.getName(), e);
			eventSource.fireSystemErrorEvent(bsie);
		}
		cache.clear();
	}

	public BackupFileStore getFileStore()
	{
		return fileStore;
	}

	public String getBackupJobName()
	{
		return bsetHome.getParentFile().getParentFile().getName();
	}

	public File getBackupSetHome()
	{
		return bsetHome;
	}

	public File getRootDir()
	{
		return rootDir;
	}

	public EventSource getEventSource()
	{
		return eventSource;
	}

	public boolean isCorrupted()
	{
		return corrupted;
	}

	public boolean isInterrupted()
	{
		return interrupted;
	}

	public String markIndexCorrupted(String sMethod)
	{
		if (debugEnabled2)
		{
			String sMsg = "[BackupSetIndex.setIndexCorrupted][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(sMsg);
		}
		corrupted = true;
		return sMethod + "@" + Integer.toHexString(hashCode()) + " Index corrupted '" + bsetHome.getPath() + "'";
	}

	public void interrupt(Thread thread, String method)
	throws IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String sMsg = "[BackupSetIndex.setIndexCorrupted][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(sMsg);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		interruptMessage = "BackupSetIndex has been interrupted by Thread=" + thread.getName() + " Method=" + method;
		interrupted = true;
	}

	public boolean isActive()
	{
		if (debugEnabled2)
		{
			String s = "[BackupSetIndex.isActive][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		return indexDb.isActive() || rIndexDb.isActive();
	}

	public void updateLastActivity()
	{
		if (debugEnabled2)
		{
			String s = "[BackupSetIndex.setLastActivity][" + bsetHome.getPath() + "]";
			eventSource.fireDebugEvent(s);
		}
		indexDb.updateLastActivity();
		rIndexDb.updateLastActivity();
	}

	public BackupFileIterator2 listFiles(String sBackupJob, String sFullPath, BackupFileFilter filter)
	{
		return listFilesFiltered(sBackupJob, sFullPath, true, filter, true, true);
	}

	public BackupFileIterator2 listFilesFiltered(String sBackupJob, String sFullPath, boolean isPrefixOnly, BackupFileFilter filter,
																							 boolean isIncludeDirs, boolean isIncludeFiles)
	{
		try {
			if (debugEnabled2)
			{
				String s = MessageFormat.format("[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}''",
																				bsetHome.getPath(), sBackupJob, sFullPath);
				eventSource.fireDebugEvent(s);
			}
			if (corrupted)
			{
				throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.listFiles]"));
			}
			return listFilesRefresh(sBackupJob, sFullPath, isPrefixOnly, filter, isIncludeDirs, isIncludeFiles, true);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	protected BackupFile getFirstBackupFile(String sBackupJob, BackupFile bf)
	{
		try {
			if (debugEnabled2)
			{
				String s = MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}''",
																				bsetHome.getPath(), sBackupJob, bf.getClientPath());
				eventSource.fireDebugEvent(s);
			}
			if (corrupted)
			{
				throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.getFirstBackupFile]"));
			}
			try {
				return findBackupFile(sBackupJob, bf, true);
			}
			catch (IndexInterruptedException e) {
				throw e;
			}
			catch (Throwable e) {
				throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.getFirstBackupFile]"), e);
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	protected void deleteBackupFile(String sBackupJob, BackupFile bf)
	throws BackupSetException
	{
		if (debugEnabled2)
		{
			String s = MessageFormat.format("[BackupSetIndex.deleteBackupFile][{0}] sBackupJob={1} bf=''{2}'' ",
																			bsetHome.getPath(), sBackupJob, bf.getClientPath());
			eventSource.fireDebugEvent(s);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.deleteBackupFile]"));
		}
		try {
			deleteBackupFileWithRetry(sBackupJob, bf, true);
		}
		catch (IndexInterruptedException e) {
			throw sneakyThrow(e);
		}
		catch (Throwable t) {
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.deleteBackupFile]"), t);
		}
	}

	protected void updateBackupFile(String sBackupJob, BackupFile bf)
	throws BackupSetException, IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String s = MessageFormat.format("[BackupSetIndex.updateBackupFile][{0}] sBackupJob={1} bf=''{2}'' ",
																			bsetHome.getPath(), sBackupJob, bf.getClientPath());
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.updateBackupFile]"));
		}
		try {
			if ("Current".equals(sBackupJob))
			{
				indexDb.put(bf, bf);
			}
			else
			{
				rIndexDb.put(bf, bf);
			}
		}
		catch (Throwable t) {
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.updateBackupFile]"), t);
		}
	}

	protected void insertBackupFile(String sBackupJob, BackupFile bf)
	throws BackupSetException, IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String s = MessageFormat.format("[BackupSetIndex.insertBackupFile][{0}] sBackupJob={1} bf=''{2}''",
																			bsetHome.getPath(), sBackupJob, bf.getClientPath());
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.insertBackupFile]"));
		}
		try {
			if ("Current".equals(sBackupJob))
			{
				indexDb.put(new BackupFileKey(sBackupJob, bf), bf);
			}
			else
			{
				rIndexDb.put(new BackupFileKey(sBackupJob, bf), bf);
			}
		}
		catch (Throwable t) {
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.insertBackupFile]"), t);
		}
	}

	protected void onLoaded() {}

	private BackupFile findBackupFile(String sBackupJob, BackupFile bfTrimmed, boolean isRefreshIndex)
	throws BackupSetException, IndexInterruptedException
	{
		if (debugEnabled2)
		{
			String s = MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}'' bRefreshIndex={3}",
																			bsetHome.getPath(), sBackupJob, bfTrimmed.getClientPath(), new Boolean(isRefreshIndex));
			eventSource.fireDebugEvent(s);
		}
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		try {
			BackupFile bf;
			if ("Current".equals(sBackupJob))
			{
				bf = (BackupFile) indexDb.get(new BackupFileKey(sBackupJob, bfTrimmed));
			}
			else
			{
				bf = (BackupFile) rIndexDb.get(new BackupFileKey(sBackupJob, bfTrimmed));
			}
			if (isRefreshIndex && bf == null)
			{
				String sClientDir = FileOps.getParentPath(bfTrimmed.getClientPath());
				try {
					if (refreshIndex(sBackupJob, sClientDir, true))
					{
						return findBackupFile(sBackupJob, bfTrimmed, false);
					}
				}
				catch (IOException ioe) {
					String sMsg = "[BackupSetIndex.getFirstBackupFile] Failed to refresh index, sBackupJob=" + sBackupJob
											+ " sClientPath=" + bfTrimmed.getClientPath();
					eventSource.fireSystemErrorEvent(new BackupSetIndexException(sMsg, ioe));
					return null;
				}
			}
			if (bf != null)
			{
				bf.setFileStore(this.fileStore);
			}
			return bf;
		}
		catch (Throwable e) {
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.getFirstBackupFile]"), e);
		}
	}

	private void deleteBackupFileWithRetry(String sBackupJob, BackupFile bfTrimmed, boolean isRetry)
	throws BackupSetException, IndexInterruptedException, DeleteIndexException
	{
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.deleteBackupFile]"));
		}
		try {
			if ("Current".equals(sBackupJob))
			{
				indexDb.remove(bfTrimmed);
			}
			else
			{
				rIndexDb.remove(bfTrimmed);
			}
		}
		catch (DeleteIndexException e) {
			if (isRetry)
			{
				String sClientDir = FileOps.getParentPath(bfTrimmed.getClientPath());
				try {
					if (refreshIndex(sBackupJob, sClientDir, true))
					{
						deleteBackupFileWithRetry(sBackupJob, bfTrimmed, false);
						return;
					}
				}
				catch (IOException ioe) {
					String sMsg = "[BackupSetIndex.deleteBackupFile] Failed to delete backup file, sBackupJob=" + sBackupJob
											+ " sClientPath=" + bfTrimmed.getClientPath();
					BackupSetIndexException ex = new BackupSetIndexException(sMsg, ioe);
					eventSource.fireSystemErrorEvent(ex);
				}
			}
			throw e;
		}
	}

	public BackupFileIterator2 listFilesRefresh(String sForBackupJob, String sClientDir, boolean isPrefixOnly, BackupFileFilter filter,
																						 boolean isInclDirs, boolean isInclFiles, boolean isRefresh)
	{
		return listFilesWithOptions(sForBackupJob, sClientDir, isPrefixOnly, filter, isInclDirs, isInclFiles, isRefresh, true);
	}


	public BackupFileIterator2 listFilesWithOptions(String sForBackupJob, String sClientDir, boolean isPrefixOnly, BackupFileFilter filter,
																							 boolean isInclDirs, boolean isInclFiles, boolean isRefresh, boolean tMax)
	{
		if (debugEnabled2)
		{
			String s = MessageFormat.format("[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}'' bRefreshIndex={3}",
																			bsetHome.getPath(), sForBackupJob, sClientDir, new Boolean(isRefresh));
			eventSource.fireDebugEvent(s);
		}
		if(sClientDir == null)
		{
			sClientDir = "";
		}
		String sPath = sClientDir;
		char cSep = '\\';
		if (sClientDir.length() > 0)
		{
			cSep = FileOps.detectSeparator(sPath);
			if (sPath.length() == 0 || sPath.charAt(sPath.length() - 1) != cSep)
			{
				if (isPrefixOnly)
				{
					sPath += cSep;
				}
			}
		}
		ArrayList iterators = new ArrayList(4);
		if (isInclDirs)
		{
			BackupFile bfMin = BackupFile.lowerBound(sPath + (isPrefixOnly ? "\u0000" : ""), "T");
			BackupFile bfMax = BackupFile.upperBound(sPath + (isPrefixOnly ? "\uFFFF" : ""), "T");
			iterators.add(listBackupFileRange(sForBackupJob, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), tMax, filter));
		}
		if (isInclFiles)
		{
			BackupFile bfMin = BackupFile.lowerBound(sPath + (isPrefixOnly ? "\u0000" : ""), "F");
			BackupFile bfMax = BackupFile.upperBound(sPath + (isPrefixOnly ? "\uFFFF" : ""), "F");
			iterators.add(listBackupFileRange(sForBackupJob, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), tMax, filter));
		}
		if (isPrefixOnly && sClientDir.length() > 0 && sClientDir.indexOf(cSep) < 0)
		{
			sPath = sClientDir;
			if (sPath.indexOf(cSep) < 0)
			{
				cSep = '/';
			}
			if (sPath.length() > 0 && sPath.charAt(sPath.length() - 1) != cSep) {
				if (isPrefixOnly)
					sPath += cSep;
			}
			if (isInclDirs)
			{
				BackupFile bfMin = BackupFile.lowerBound(sPath + (isPrefixOnly ? "\u0000" : ""), "T");
				BackupFile bfMax = BackupFile.upperBound(sPath + (isPrefixOnly ? "\uFFFF" : ""), "T");
				iterators.add(listBackupFileRange(sForBackupJob, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), tMax, filter));
			}
			if (isInclFiles)
			{
				BackupFile bfMin = BackupFile.lowerBound(sPath + (isPrefixOnly ? "\u0000" : ""), "F");
				BackupFile bfMax = BackupFile.upperBound(sPath + (isPrefixOnly ? "\uFFFF" : ""), "F");
				iterators.add(listBackupFileRange(sForBackupJob, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), tMax, filter));
			}
		}
		BackupFileIterator2 iter = new ChainedFileIterator(iterators);
		if (isRefresh && !iter.hasNext())
		{
			try {
				if (refreshIndex(sForBackupJob, sClientDir, false))
				{
					iter = listFilesWithOptions(sForBackupJob, sClientDir, isPrefixOnly, filter, isInclDirs, isInclFiles, false, tMax);
				}
			}
			catch (IOException ioe) {
				String sMsg = "[BackupSetIndex.listFiles] Failed to refresh index, sBackupJob=" + sForBackupJob
										+ " sClientDir=" + sClientDir;
				eventSource.fireSystemErrorEvent(new BackupSetIndexException(sMsg, ioe));
			}
		}
		return iter;
	}

	private BackupFileIterator2 listBackupFileRange(String sBackupJob, BackupFileKey bfkMin, BackupFileKey bfkMax, boolean bExcludeMax, BackupFileFilter filter)
	{
		try {
			if (debugEnabled2)
			{
				String s = MessageFormat.format("[BackupSetIndex.listBackupFiles][{0}] sBackupJob={1} bfkMin=''{2}'' bfkMax=''{3}'' bExcludeMax=''{4}''",
																				bsetHome.getPath(), sBackupJob, bfkMin, bfkMax, new Boolean(bExcludeMax));
				eventSource.fireDebugEvent(s);
			}
			if (interrupted)
			{
				throw new IndexInterruptedException(interruptMessage);
			}
			if (corrupted)
			{
				throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.listBackupFiles]"));
			}
			try {
				Iterator it;
				if ("Current".equals(sBackupJob))
				{
					it = indexDb.iterate(bfkMin, bfkMax, bExcludeMax);
				}
				else
				{
					it = rIndexDb.iterate(bfkMin, bfkMax, bExcludeMax);
				}
				return new BackupFileIterator2(it, this, filter);
			}
			catch (Throwable e) {
				throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.listBackupFiles]"), e);
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public boolean isIndexEmpty()
	throws BackupSetException, IndexInterruptedException
	{
		if (interrupted)
		{
			throw new IndexInterruptedException(interruptMessage);
		}
		if (corrupted)
		{
			throw new BackupSetException(markIndexCorrupted("[BackupSetIndex.isFilesEmpty]"));
		}
		return indexDb.isEmpty();
	}

	protected static BackupFileIterator2 listAllBackupFiles(BerkeleyIndexDatabase indexDb, String sForBackupJob, String sClientDir, BackupFileFilter filter)
	throws BackupSetException
	{
		if(sClientDir == null)
		{
			sClientDir = "";
		}
		String sPath = sClientDir;
		char cSep = '\\';
		if(sClientDir.length() > 0)
		{
			cSep = FileOps.detectSeparator(sPath);
			if (sPath.length() == 0 || sPath.charAt(sPath.length() - 1) != cSep)
			{
				sPath += cSep;
			}
		}

		BackupFile bfMin = BackupFile.lowerBound(sPath + "\u0000", "T");
		BackupFile bfMax = BackupFile.upperBound(sPath + "\uFFFF", "T");
		BackupFileIterator2 iter_dir = listIndexRange(indexDb, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), true, filter);

		bfMin = BackupFile.lowerBound(sPath + "\u0000", "F");
		bfMax = BackupFile.upperBound(sPath + "\uFFFF", "F");
		BackupFileIterator2 iter_file = listIndexRange(indexDb, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), true, filter);

		ArrayList list = new ArrayList(2);
		list.add(iter_dir);
		list.add(iter_file);
		ChainedFileIterator iter = new ChainedFileIterator(list);

		// Also list with '/' as separator when the path lacks the detected one
		if(sClientDir.length() > 0 && sClientDir.indexOf(cSep) < 0)
		{
			sPath = sClientDir;
			if (sPath.indexOf(cSep) < 0)
			{
				cSep = '/';
			}
			if (sPath.length() > 0 && sPath.charAt(sPath.length() - 1) != cSep)
			{
				sPath += cSep;
			}
			bfMin = BackupFile.lowerBound(sPath + "\u0000", "T");
			bfMax = BackupFile.upperBound(sPath + "\uFFFF", "T");
			iter_dir = listIndexRange(indexDb, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), true, filter);

			bfMin = BackupFile.lowerBound(sPath + "\u0000", "F");
			bfMax = BackupFile.upperBound(sPath + "\uFFFF", "F");
			iter_file = listIndexRange(indexDb, new BackupFileKey(sForBackupJob, bfMin), new BackupFileKey(sForBackupJob, bfMax), true, filter);

			list.add(iter_dir);
			list.add(iter_file);
		}
		return iter;
	}

	protected static BackupFileIterator2 listIndexRange(BerkeleyIndexDatabase indexDb, BackupFileKey bfkMin, BackupFileKey bfkMax, boolean bExcludeMax, BackupFileFilter filter)
	throws BackupSetException
	{
		try {
			Iterator it = indexDb.iterate(bfkMin, bfkMax, bExcludeMax);
			return new BackupFileIterator2(it, null, filter);
		}
		catch (Throwable e) {
			throw new BackupSetException("[BackupSetIndex.listBackupFiles] Index corrupted ", e);
		}
	}

	private void initIndex(String sAccessMode)
	throws BackupSetException, OpenIndexException
	{
		if (infoEnabled)
		{
			String s = MessageFormat.format("[BackupSetIndex.init][{0}] sAccessMode={1}", bsetHome.getPath(), sAccessMode);
			eventSource.fireSystemInfoEvent(s);
		}
		new File(bsetHome, "map.bdb").delete();
		new File(bsetHome, "map.bdb.tmp").delete();
		if (BackupVersion.value.compareTo("6") < 0)
		{
			new File(bsetHome, "index.bdb.tmp").delete();
			new File(bsetHome, "r-index.bdb.tmp").delete();
		}

		try {
			indexDb = openBerkeleyDb("index", false, sAccessMode);
			rIndexDb = openBerkeleyDb("r-index", false, sAccessMode);
		}
		catch (OpenIndexException e) {
			try {
				if (indexDb != null)
				{
					indexDb.close();
				}
			}
			catch (IOException ioe) {}
			try {
				if (rIndexDb != null)
				{
					rIndexDb.close();
				}
			}
			catch (IOException ioe) {}
			throw e;
		}
		catch (Throwable t) {
			String sMsg = markIndexCorrupted("[BackupSetIndex.init]");
			try {
				deleteIndex();
			}
			catch (Throwable t2) {
				throw new BackupSetException(sMsg, t2);
			}
			throw new BackupSetException(sMsg, t);
		}
	}

	private BerkeleyIndexDatabase openBerkeleyDb(String sBdbName, boolean isTmp, String sAccessMode)
	throws OpenIndexException
	{
		try {
			boolean isTxnEnabled = true;
			try {
				if ("index".equals(sBdbName))
				{
					return new BerkeleyIndexDatabase(fileStore, bsetHome, "index",
																					 BackupFileKey.class,
																					 BackupFile.class,
																					 isTmp, isTxnEnabled, sAccessMode,
																					 128, 64, (short) 64,
																					 18, (byte) 8, 4, 1);
				}
				else if ("r-index".equals(sBdbName))
				{
					return new BerkeleyIndexDatabase(fileStore, bsetHome, "r-index",
																					 BackupFileKey.class,
																					 BackupFile.class,
																					 isTmp, isTxnEnabled, sAccessMode,
																					 128, 64, (short) 64,
																					 18, (byte) 8, 4, 1);
				}
				else
				{
					throw new BackupSetIndexException("[BackupSetIndex.getBfsBbd] Unknown sBdbName=" + sBdbName);
				}
			}
			catch (OpenIndexException e) {
				throw new OpenIndexException("[BackupSetIndex.getBfsBbd] Unable to open index file", e);
			}
			catch (Throwable t) {
				System.out.println("********************************* Failed to open bdb. fBSetHome exists = " + bsetHome.exists());
				try
				{
					System.out.println("******************************** fBSetHome.getAbsolutePath() " + bsetHome.getAbsolutePath() + " fBSetHome.getCanonicalPath " + bsetHome.getCanonicalPath());
				}
				catch(Exception e)
				{

				}
				String sMsg = markIndexCorrupted("[BackupSetIndex.getBfsBbd] Unable to open index file");
				throw new BackupSetException(sMsg, t);
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	private boolean refreshIndex(String sBJob, String sClientDir, boolean bListAgain)
	throws IOException
	{
		if (debugEnabled2)
		{
			String s = MessageFormat.format("[BackupSetIndex.refreshIndex][{0}] sBJob={1} sClientDir={2} bListAgain={3}",
																			bsetHome.getPath(), sBJob, sClientDir, new Boolean(bListAgain));
			eventSource.fireDebugEvent(s);
		}
		String sNormClientDir = sClientDir == null ? "" : sClientDir;
		String sKey = sNormClientDir + sBJob;
		if (cache.get(sKey) != null)
			return false;

		cache.put(sKey, "");
		File dir = BackupFolderLocator.locate(bsetHome, sBJob, sClientDir);
		File fIndex = new File(dir, "index.dat");
		if (fIndex.exists())
		{
			try {
				return loadPre5530Index(fIndex, sClientDir);
			}
			catch (Throwable t) {
				return loadBackupFileHeaders(dir, sClientDir);
			}
		}
		if (!dir.exists())
		{
			return false;
		}
		if (bListAgain)
		{
			if (debugEnabled2)
			{
				String s = "[BackupSetIndex.refreshIndex] Listing sBJob='" + sBJob + "' sClientDir='" + sClientDir + " again";
				eventSource.fireDebugEvent(s);
			}
			if (listFilesRefresh(sBJob, sClientDir, true, null, true, true, false).hasNext())
			{
				return false;
			}
		}
		return loadBackupFileHeaders(dir, sClientDir);
	}

	private synchronized boolean loadBackupFileHeaders(File fDir, String sClientDir)
	throws IOException
	{
		int iLoadedRows = 0;
		boolean isIndexLoaded = false;
		String sDir = fDir.getPath();
		FolderIterator it = FolderIterator.open(sDir);
		try {
			while (it.hasNext())
			{
				if (iLoadedRows == 0)
				{
					String sMsg = "[BackupSetIndex.loadBackupFileHeader]" + Integer.toHexString(hashCode()) + " Iterating all backup file headers in '" + fDir.getPath() + "' (ClientPath=" + sClientDir + ")";
					eventSource.fireSystemInfoEvent(sMsg);
				}
				String sName = (String) it.next();
				if ("index.dat".equals(sName)
						|| sName.endsWith(".att") || sName.endsWith(".tmp"))
				{
					continue;
				}
				File fBfHeader = new File(fDir, sName);
				try {
					BackupFile bfHeader = new BackupFile(fBfHeader, this.fileStore);
					if (loadListener != null)
					{
						loadListener.onProgress();
					}
					bfHeader.setFile(fBfHeader);
					BackupFileKey key = new BackupFileKey(bfHeader.getLocation(), bfHeader);
					if ("Current".equals(bfHeader.getLocation()))
					{
						indexDb.put(key, bfHeader);
					}
					else
					{
						rIndexDb.put(key, bfHeader);
					}
					isIndexLoaded = true;
					++iLoadedRows;
					if (debugEnabled2 || (iLoadedRows & 0x3FFF) == 0)
					{
						String sMsg = "[BackupSetIndex.loadBackupFileHeader] Backup file header of '" + fBfHeader.getPath() + "' has been added to BackupSetIndex (ClientPath=" + bfHeader.getClientPath() + ")";
						eventSource.fireSystemInfoEvent(sMsg);
					}
				}
				catch (Throwable t) {
					String sMsg = "[BackupSetIndex.loadBackupFileHeader] Unable to load header information. '" + fBfHeader.getPath() + "' has been deleted";
					BackupSetIndexException bsie = new BackupSetIndexException(sMsg, t);
					eventSource.fireSystemErrorEvent(bsie);

					File fAttrs = new File(fDir, sName + ".att");
					if (fileStore != null)
					{
						fileStore.delete(fBfHeader.getPath());
						if (fileStore.exists(fAttrs.getPath()))
						{
							fileStore.delete(fAttrs.getPath());
						}
					}
					else
					{
						fBfHeader.delete();
						if (fAttrs.exists())
						{
							fAttrs.delete();
						}
					}
				}
				finally {
					if ((iLoadedRows & 0xFFF) == 0)
					{
						indexDb.commit();
						rIndexDb.commit();
					}
					if ((iLoadedRows & 0x3FFF) == 0)
					{
						String sMsg = "[BackupSetIndex.loadBackupFileHeader](@"
								+ Integer.toHexString(this.hashCode()) + ")"
								+ " There are more than " + iLoadedRows + " rows in '" + sDir + "'"
								+ " to '" + bsetHome.getPath() + "'";
						eventSource.fireSystemInfoEvent(sMsg);
					}
				}
			}
		}
		finally {
			it.close();
		}
		if (iLoadedRows > 0)
		{
			indexDb.commit();
			rIndexDb.commit();
		}
		return isIndexLoaded;
	}

	private synchronized boolean loadPre5530Index(File fIndex, String sClientDir)
	{
		String sType = "";
		String sName = "";
		String sClientPath = "";
		int iLoadedRows = 0;
		boolean isIndexLoaded = false;
		File fDir = fIndex.getParentFile();
		if (infoEnabled)
		{
			String s = "[BackupSetIndex.loadPre5530Index]" + Integer.toHexString(hashCode()) + " Loading from index.dat ... " + fIndex.getPath() + " (sClientDir=" + sClientDir + ")";
			eventSource.fireSystemInfoEvent(s);
		}
		try {
			String sBackupJob = getBackupJobFromPath(fDir.getPath());
			// initialize reader
			InputStream in = null;
			if (this.fileStore == null)
			{
				in = new FileInputStream(fIndex);
			}
			else
			{
				in = this.fileStore.openInputStream(fIndex.getPath());
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"), 64 * 1024);
			FieldReader fieldReader = new FieldReader(reader, "nrtf", "\n\r\t\f", "#;!");

			try {
				String[] fields;
				while ((fields = fieldReader.readFields()) != null)
				{
					if (fields.length < 10)
					{
						throw new Exception(" index fields less than 10");
					}
					else if (fields.length > 15 && fields.length < 23)
					{
						throw new Exception("[BackupSetIndex.loadPre5530Index] Index fields more than 15 but less than 23.");
					}
					String sType0 = sType = fields[0];
					String sBackupByJob = sName = fields[1];
					String sClientPath0 = sClientPath = fields[2];
					String sRelativePath = fields[3];
					long lSize = Long.parseLong(fields[4]);
					String sCompressed = fields[5];
					boolean isTemporary = "T".equals(fields[6]);
					String sSourceName = fields[7];
					String sHashValue = fields[8];
					long lLastModified = Long.parseLong(fields[9]);
					long lCreated = fields.length > 10 ? Long.parseLong(fields[10]) : -1;
					int iUid = fields.length > 11 ? Integer.parseInt(fields[11]) : -1;
					int iGid = fields.length > 12 ? Integer.parseInt(fields[12]) : -1;
					String sPermissions = fields.length > 13 ? fields[13] : "-1";
					String ownership = fields.length > 14 ? fields[14] : "";
					String sDefectiveInfo = fields.length > 15 ? fields[15] : "";
					String sCompObjType = fields.length > 16 ? fields[16] : "";
					String sCompObjJobIDs = fields.length > 17 ? fields[17] : "";
					String sCompObjTimes = fields.length > 18 ? fields[18] : "";
					String sReserved1 = fields.length > 19 ? fields[19] : "";
					String sReserved2 = fields.length > 20 ? fields[20] : "";
					String sErrorPath = fields.length > 21 ? fields[21] : "";
					String sAccessTime = fields.length > 22 ? fields[22] : "0";
					String sOwnership2 = fields.length > 23 ? fields[23] : "";
					long lSize2 = 0;
					try {
						lSize2 = fields.length > 24 ? Long.parseLong(fields[24]) : 0;
					}
					catch (NumberFormatException nfe) {}
					long lCreated2 = 0;
					try {
						lCreated2 = fields.length > 25 ? Long.parseLong(fields[25]) : 0;
					}
					catch (NumberFormatException nfe) {}
					long ownerACL = fields.length > 26 ? Long.parseLong(fields[26]) : -1;
					if (ownerACL >= 10000000000000L || ownerACL < 0)
					{
						ownerACL = 0;
					}
					boolean isOwnerSid64Bit = false;
					if (fields.length > 27)
					{
						isOwnerSid64Bit = "T".equals(fields[27]);
					}
					long lChecksum = -1;
					try {
						lChecksum = fields.length > 28 ? Long.parseLong(fields[28]) : -1;
					}
					catch (NumberFormatException ne) {}

					BackupFile bfHeader = new BackupFile(this.fileStore, sType0, sBackupByJob, sClientPath0, sRelativePath, lSize, sCompressed, isTemporary, sSourceName, lLastModified, lCreated, sBackupJob, iUid, iGid, sPermissions, ownership, sDefectiveInfo, sCompObjType, sCompObjJobIDs, sCompObjTimes, sReserved1, sReserved2, sErrorPath, sAccessTime, sOwnership2, lSize2, lCreated2, ownerACL, isOwnerSid64Bit, lChecksum);
					bfHeader.setRelativePath("");
					bfHeader.setHashValue("");
					bfHeader.setSourceName("");

					 if (bfHeader.isLegacyPath())
					 {
						 bfHeader.setFile(new File(fDir, sHashValue));
					 }
					 else
					 {
						 String sHashedName = Long.toString(crc32Of(sClientPath0));
						 if (sHashValue.indexOf(".") == -1)
						 {
						 	bfHeader.setFile(new File(fIndex.getParentFile(), sHashedName));
						 }
						 else
					 	 {
							 String sExt = sHashValue.substring(sHashValue.indexOf("."), sHashValue.length());
							 bfHeader.setFile(new File(fIndex.getParentFile(), sHashedName + sExt));
					 	 }

					 }
					 if ("Current".equals(sBackupJob))
					 {
						 BackupFileKey bfKey = new BackupFileKey(sBackupJob, bfHeader);
						 indexDb.put(bfKey, bfHeader);
					 }
					 else
					 {
						 BackupFileKey bfKey = new BackupFileKey(sBackupJob, bfHeader);
						 rIndexDb.put(bfKey, bfHeader);
					 }
					 isIndexLoaded = true;

					 ++iLoadedRows;
					 if ((iLoadedRows & 0xFFF) == 0)
					 {
						 indexDb.commit();
						 rIndexDb.commit();
					 }
					 if (debugEnabled2 || (iLoadedRows & 0x3FFF) == 0)
					 {
						 String s = "[BackupSetIndex.loadPre5530Index][" + bsetHome.getPath() + "] ClientPath='" + sClientPath0 + "' has been added";
						 eventSource.fireSystemInfoEvent(s);
					 }
					 if ((iLoadedRows & 0x3FFF) == 0)
					 {
						 String sMsg = "[BackupSetIndex.loadPre5530Index](@"
								 + Integer.toHexString(this.hashCode()) + ")"
								 + " There are more than " + iLoadedRows + " rows in '" + fIndex.getPath() + "'";
						 eventSource.fireSystemInfoEvent(sMsg);
					 }
				 }
			 }
			 catch (Throwable t) {
				 String sMsg;
				 if (sClientPath.length() > 0 && sName.length() > 0 && sType.length() > 0)
				 {
					 sMsg = MessageFormat.format("[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}'' ClientPath=''{1}'' type=''{2}'' BackupByJob=''{3}''.", new Object[]
							 { fIndex.getAbsolutePath(), sClientPath, sType, sName });
				}
				else
				{
					sMsg = MessageFormat.format("[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}''", new Object[]
							{ fIndex.getPath() });
				}
				BackupSetIndexException bsie = new BackupSetIndexException(sMsg, t);
				eventSource.fireSystemErrorEvent(bsie);
				throw bsie;
			}
			finally {
				fieldReader.close();
				fIndex.delete();
			}

			if (iLoadedRows > 0)
			{
				indexDb.commit();
				rIndexDb.commit();
			}
			return isIndexLoaded;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	protected void setLoadListener(IndexLoadListener ls)
	{
		this.loadListener = ls;
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
	throws T
	{
		throw (T) thrown;
	}


}
