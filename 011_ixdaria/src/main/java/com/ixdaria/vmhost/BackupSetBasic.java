/*
 * Stores backup data files, lists and pages entries merged across job folders, and keeps full,
 * delta, checksum and link entries consistent as files are moved, copied, re-permissioned or aged
 * out. Many operations follow one pattern: look up an entry in the index by run-in job, full path,
 * type and backup job, change it, write its on-disk header with writeBackupFileHeader, then
 * persist it with saveBackupFileIndex. Link files and their targets are kept paired. A link's
 * target string names the referenced entry, and that entry's reverse-link list names each link, so
 * a move either calls updateLinkInfo or rewrites both sides itself. Physical I/O goes through the
 * ClientContext when getLocalFs returns one, and through FileOps on the local disk otherwise. The
 * volatile cancelled flag set by cancel makes the long operations stop at their next check.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.ixdaria.afc.util.FileOps;

import lombok.SneakyThrows;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupLimiter;
import com.ixdaria.encryptedio.BlockingLogQueue;
import com.ixdaria.encryptedio.ByteCounter;
import com.ixdaria.encryptedio.DeltaEventSource;
import com.ixdaria.encryptedio.ListEntry;
import com.ixdaria.encryptedio.PathStack;
import com.ixdaria.encryptedio.PathStackImpl;

/**
 * <p>Basic operations of the backup file system of a backup set.</p>
 */
public class BackupSetBasic extends BackupSetSystem implements BackupSetInterface
{
	/**
	 * Chunk size in KB: 16 when AppFlags.LOW_MEMORY is set, otherwise 32.
	 */
	private static final int CHUNK_SIZE_KB = AppFlags.LOW_MEMORY ? 16 : 32;

	/**
	 * Read once when the class loads. The debug switch is on only when the property equals "true"
	 * ignoring case, so a missing property leaves it off.
	 */
	private static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.bfs.BackupSetBasic.debug");
	private static final boolean DEBUG_ENABLED = "true".equalsIgnoreCase(DEBUG_PROPERTY);

	// Indicates whether the file system is working in cancel mode
	protected volatile boolean cancelled = false;

	protected DeltaEventSource fileSystemHandler = null;

	/**
	 * Pending close or delete requests for BlockRandomAccessFile handles. processDeleteQueue
	 * drains it and reads each entry back as a BrafQueueEntry.
	 */
	private BackupLimiter deleteQueue = new BlockingLogQueue();

	// Tells whether the backupset is verbose
	private boolean verbose = false;

	/**
	 * Delegates to the full constructor with no external file event listener.
	 */
	public BackupSetBasic(String userName, String backupSetName, String backupSetId, boolean isCDP, ConfigBundle configBundle, String backupSetPath,
												com.ixdaria.afc.event.EventSource eventSource) throws BfsChecksumException, IndexOpenException
	{
		this(userName, backupSetName, backupSetId, isCDP, configBundle, backupSetPath, eventSource, null);

	}

	/**
	 * The body only calls the superclass constructor, so the declared checksum and index-open
	 * exceptions can only come from there.
	 */
	public BackupSetBasic(String userName, String backupSetName, String backupSetId, boolean isCDP, ConfigBundle configBundle, String backupSetPath,
												com.ixdaria.afc.event.EventSource eventSource, com.ixdaria.afc.event.ExternalFileEventListener externalFileEventListener)
		throws BfsChecksumException, IndexOpenException
	{
		super(userName, backupSetName, backupSetId, isCDP, configBundle, backupSetPath, eventSource, externalFileEventListener);
	}

	/**
	 * <p>Cancel the current file system operation</p>
	 */
	public void cancel()
	{
		// Volatile write, so an operation running on another thread sees it at its next
		// isCancelled check. Nothing in this class clears the flag, so the instance stays in
		// cancel mode afterwards.
		cancelled = true;
	}

	/**
	 * <p>Test if the current file system operation has been cancelled</p>
	 * @return true if it is cancelled, false otherwise
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * <p>Create backup file on backup set</p>
	 */
	public void storeBackupFile(String runInBackupJob, String sFullPath, BackupFile backup, ByteCounter in, String sParentFilePermission, String sParentType,
															String sParentLinkInfo, com.ixdaria.afc.event.ProgressInfoEvent listener) throws IOException
	{
		// A cancelled set stores nothing: the index is unchanged and no file is created.
		if(isCancelled())
			return;

		if(backup == null && verboseLogging)
		{
			eventSource.fireDebugEvent("BackupFile is null path = " + sFullPath);
		}

		// Taken once, before the transfer, so the backup start time and the last CRC check time
		// recorded at end of stream are the same value.
		long timeNow = System.currentTimeMillis();

		// Parent path of the entry, used below to make sure the directory entry exists in the
		// index before the file entry is added under it.
		String sSrcPath = BackupFile.getParent(sFullPath);
		// Remove any existing index for the file
		BackupFile toBeRemoved = findBackupFile(runInBackupJob, sFullPath, sParentType, backup.getBackupJob());
		// An entry already indexed for this job, path, parent type and the new backup's job is
		// removed first, so the add below does not leave a second entry for the same key.
		if(toBeRemoved != null)
		{
			deleteBackupFileEntry(runInBackupJob, toBeRemoved, new FileLists(), false);
		}
		// Creates or updates the parent directory entry from the parent permission and the new
		// file's permission, extended type and size, before the file entry is indexed under it.
		getOrCreateFileWithOptions(runInBackupJob, sSrcPath, sParentFilePermission, backup.getFilePermission(), backup.getExtType(), backup.getActualOrgFileSize());

		// The entry is indexed before any data is written. If the transfer is cancelled, the
		// finally block undoes it with deleteBackupFileData.
		addBackupFile(runInBackupJob, backup);
		File file = backup.getFile();
		File parent = file.getParentFile();
		ClientContext clientContext = getLocalFs();
		// Creates the folder for the physical file through the client context when there is one,
		// or through FileOps on the local disk.
		if(clientContext != null ? !clientContext.exists(parent.getPath()) : !FileOps.exists(parent))
		{
			if(clientContext != null)
			{
				clientContext.mkdirs(parent.getPath());
			}
			else
			{
				FileOps.mkdirs(parent);
			}
		}

		// Progress is reported about every tenth of the expected size: the original size for types
		// other than D and I, the stored size for D and I. For a 50,000,000-byte original the step
		// is 5,000,000 bytes. For larger files the 10 MiB cap checked below fires first. A size
		// under 10 gives a step of 0, so every read reports.
		long iLastNotificationSize = (!"D".equals(backup.getType()) && !"I".equals(backup.getType())) ? backup.getOriginalFileSize() / 10 : backup.getFileSize() / 10;

		long iCurrentRead = 0;
		int iLastPercentage = 0;
		long iLastTotal = 0;
		// Zero-filled placeholder of 1536 bytes written ahead of the data. The real header is
		// written over it at offset 0 after the stream ends.
		byte tmpBuf[] = new byte[1536];

		// A physical file left at this name is removed so the new output starts empty.
		if(file.exists())
		{
			file.delete();
		}

		// The output is opened before the try, so a failure to open leaves the entry indexed but
		// skips the finally cleanup.
		OutputStream out = FileOutputOpener.open(file.getAbsolutePath());
		try
		{
			// A null stream stores a header-only entry: no data is copied, and the listener
			// receives a percentage of -1.
			if(in != null)
			{
				// temporarily write at the beginning to reserve space for the header
				out.write(tmpBuf);

				// 64 KB read buffer, separate from the header placeholder.
				byte bytes[] = new byte[1024 * 64];
				int readLength = 0;
				boolean eof = false;

				while(true)
				{
					// Cancellation is checked before every read. Returning here still runs the
					// finally block, which removes the partial data and file.
					if(isCancelled())
						return;

					// Read from stream
					readLength = in.read(bytes);

					if(readLength == -1)
					{
						// End of stream
						eof = true;
					}

					// Reports when the bytes counted since the last report reach the step, reach
					// 10 MiB (10,485,760 bytes), or the stream has ended. The check runs before
					// the current block is counted, so it only sees bytes from earlier reads.
					if(eof || (iCurrentRead >= iLastNotificationSize || iCurrentRead >= (1024*1024*10)))
					{
						iCurrentRead = 0;

						// A percentage event is sent only when the value changed, so reads that
						// stay at the same percentage raise no percentage event.
						int percentDone = in.getProgress();
						if(percentDone != iLastPercentage)
						{
							if(listener != null)
							{
								listener.percentage = percentDone;
								eventSource.fireSystemInfoEvent(listener);
							}
							iLastPercentage = percentDone;
						}

						// The transferred-bytes event carries the difference from the previous
						// report. Totals of 3,000,000 and then 5,500,000 give events of 3,000,000
						// and 2,500,000.
						long bytesRead = in.getBytesRead();
						long deltaBytesRead = bytesRead - iLastTotal;
						iLastTotal = bytesRead;

						com.ixdaria.afc.event.TransferredBytesEvent bfsEvent = new com.ixdaria.afc.event.TransferredBytesEvent();
						bfsEvent.bytes = deltaBytesRead;

						eventSource.fireSystemInfoEvent(bfsEvent);
					}
					if(eof)
					{
						// The stored size includes the reserved header: a stream total of 100,000
						// gives a file size of 101,536. Exist-after becomes the run-in job.
						backup.setFileSize(in.getTotal() + tmpBuf.length);
						backup.setCheckSum(in.getChecksum());
						backup.setBackupStartTime(timeNow);
						backup.setLastCrcCheck(timeNow);
						backup.setExistAfter(runInBackupJob);
						break;
					}

					// Write to stream
					out.write(bytes, 0, readLength);
					// Counted only after the block is written, so the next notification check
					// includes it.
					iCurrentRead += readLength;
				}
			}
			else
			{
				if(listener != null)
				{
					listener.percentage = -1;
					eventSource.fireSystemInfoEvent(listener);
				}
			}
			// Set for both the streamed and the header-only case. A cancellation inside the loop
			// returns before reaching this line.
			backup.setCompleted(true);

		}

		finally
		{
			// The stream is closed before any cleanup so the file can be deleted. On cancellation
			// the entry's data and the file are removed, and the method returns before the header
			// is written.
			out.close();
			if(isCancelled())
			{
				deleteBackupFileData(backup, runInBackupJob);
				FileOps.delete(file);
				return;
			}
		}

		// The header is written in place over the 1536-byte placeholder, leaving the data after it
		// unchanged. Only then is the index entry saved with its final size and checksum.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try
		{
			raf.seek(0);
			backup.writeHeader(false, raf);
		}
		finally
		{
			raf.close();
		}
		saveBackupFileIndex(backup);

	}

	/**
	 * <p>Iterate all backup jobs until at least one file is found.</p>
	 */
	public Iterator listFilesFrom(String sStartBackupJob, NameFilter nameFilter, String sStartPattern, String sOrgPattern)
	{
		// Builds one iterator per job folder over the same path and merges them through
		// BackupFileListIterator, with no job bound and type ALL. sStartBackupJob is passed as the
		// path to list in every job.
		Collection jobNames = listJobNames();
		// Sorted in place with JOB_ORDER, so the merged iterator receives the job iterators in
		// that order.
		Collections.sort((List) jobNames, JOB_ORDER);

		StringBuffer sbParentPath = new StringBuffer();
		ArrayList flists = new ArrayList();

		for(Iterator it = jobNames.iterator(); it.hasNext();)
		{
			String jobName = (String) it.next();
			Iterator listIter = listFilesByPath(jobName, sStartBackupJob, nameFilter, sStartPattern);
			flists.add(listIter);

		}

		BackupFileListIterator bfli = new BackupFileListIterator(flists, this, "", "ALL", false);

		// When nothing matches and an original pattern is given, the path may pass through a
		// linked directory. resolvePath maps it to the link target and the listing is repeated
		// there. An empty or unchanged resolved path returns the empty result as it is.
		if(!bfli.hasNext())
		{
			String sPath = "";
			if(sOrgPattern.length() > 0)
			{
				// Get the parent path of the original pattern
				sPath = resolvePath(sStartBackupJob, sOrgPattern, new ArrayList(jobNames), new ArrayList());
				if(sPath.length() == 0 || sPath.equals(sStartBackupJob))
					return bfli;
			}
			else
			{
				if(sbParentPath.length() == 0 || sbParentPath.toString().equals(sStartBackupJob))
					return bfli;
			}

			if(sPath.length() > 0)
			{
				sStartBackupJob = sPath;
			}
			else
			{
				sStartBackupJob = sbParentPath.toString();
			}

			// The new iterators are appended to flists after those of the first round, and a fresh
			// merged iterator is built over all of them.
			for(Iterator it = jobNames.iterator(); it.hasNext();)
			{
				String jobName = (String) it.next();
				Iterator listIter = listFilesByPath(jobName, sStartBackupJob, nameFilter, sStartPattern);
				flists.add(listIter);

			}

			bfli = new BackupFileListIterator(flists, this, "", "ALL", false);
		}
		return bfli;
	}

	/**
	 * Defaults: no most-recent job bound and no original pattern.
	 */
	public TimedCollection pageFiles(String backupJob, NameFilter nameFilter, long offset, long pageSize, String sPattern, boolean bIsListDir)
	{
		return pageFiles(backupJob, nameFilter, offset, pageSize, sPattern, bIsListDir, "", "");
	}

	public TimedCollection pageFiles(String backupJob, NameFilter nameFilter, long offset, long pageSize, String sPattern, boolean bIsListDir,
																	 String mostRecentBackupJob, String sOrgPattern)
	{
		return pageFiles(backupJob, nameFilter, offset, pageSize, sPattern, bIsListDir, mostRecentBackupJob, sOrgPattern, false);
	}

	public TimedCollection pageFiles(String backupJob, NameFilter nameFilter, long offset, long pageSize, String sPattern, boolean bIsListDir,
																	 String mostRecentBackupJob, String sOrgPattern, boolean bTreeView)
	{
		// DIR restricts the page to directory entries, and buildPage stops at the first
		// non-directory it meets. ALL takes every type.
		if(bIsListDir)
			return pageFilesOfType(backupJob, nameFilter, offset, pageSize, sPattern, "DIR", mostRecentBackupJob, sOrgPattern, "", bTreeView);
		else
			return pageFilesOfType(backupJob, nameFilter, offset, pageSize, sPattern, "ALL", mostRecentBackupJob, sOrgPattern, "", bTreeView);
	}

	/**
	 * Chains to the next overload with an empty backup job.
	 */
	public TimedCollection pageFilesOfType(String backupJob, NameFilter nameFilter, long offset, long pageSize, String sPattern, String sFileType,
																				 String mostRecentBackupJob, String sOrgPattern)
	{
		return pageFilesOfType(backupJob, nameFilter, offset, pageSize, sPattern, sFileType, mostRecentBackupJob, sOrgPattern, "");
	}

	/**
	 * Chains to the full overload with tree view off.
	 */
	public TimedCollection pageFilesOfType(String sTargetFullPath, NameFilter nameFilter, long offset, long pageSize, String sPattern, String sFileType,
																				 String mostRecentBackupJob, String sOrgPattern, String backupJob)
	{
		return pageFilesOfType(sTargetFullPath, nameFilter, offset, pageSize, sPattern, sFileType, mostRecentBackupJob, sOrgPattern, backupJob, false);

	}

	/**
	 * @param offset backup file offset in collection
	 */
	public TimedCollection pageFilesOfType(String sTargetFullPath, NameFilter nameFilter, long offset, long pageSize, String sPattern, String sFileType,
																				 String mostRecentBackupJob, String sOrgPattern, String backupJob, boolean bTreeView)
	{
		// Job folders are visited in ASCENDING_JOB_ORDER, so the merged iterator receives them in
		// that order.
		Collection jobNames = listJobNames();
		Collections.sort((List) jobNames, ASCENDING_JOB_ORDER);

		ArrayList listIters = new ArrayList();
		ArrayList jobs = new ArrayList();
		boolean bIsLastJobPath = false;

		StringBuffer sbParentPath = new StringBuffer();

		// With an original pattern, the target path may be reached through a directory link. The
		// directory entry (type T) is looked up in Current when no job is given, and kept only if
		// its backup job equals sOrgPattern. Otherwise it is looked up in the given job, where a
		// hit that is not a directory link marks the path as final.
		if(sOrgPattern.length() > 0)
		{
			BackupFile backupFile = null;

			if(backupJob.length() == 0)
			{
				// Start of All jobs
				backupFile = findBackupFile("Current", sTargetFullPath, "T", sOrgPattern);
				if(backupFile == null || !backupFile.getBackupJob().equals(sOrgPattern))
				{
					backupFile = null;
				}

			}
			else
			{
				backupFile = findBackupFile(backupJob, sTargetFullPath, "T", sOrgPattern);
				if(backupFile != null && !backupFile.isFileSystemObjectToDir())
				{
					bIsLastJobPath = true;
				}
			}

			// Falls back to the job named by sOrgPattern itself.
			if(backupFile == null)
			{
				// Check within the same job
				backupFile = findBackupFile(sOrgPattern, sTargetFullPath, "T", sOrgPattern);
			}

			// Verify if the original pattern is a link path
			if(backupFile == null || backupFile.isFileSystemObjectToDir())
			{
				// A missing entry or a directory link rewrites the target through resolvePath. The
				// rewritten path is marked final, so an empty page returns without a second
				// resolution.
				sTargetFullPath = resolvePath(sTargetFullPath, sOrgPattern, new ArrayList(jobNames), new ArrayList());
				bIsLastJobPath = true;
			}
		}

		for(Iterator it = jobNames.iterator(); it.hasNext();)
		{
			String jobName = (String) it.next();

			// Jobs named after mostRecentBackupJob are left out, except Current. Job names
			// matching the fixed-width digit pattern used in findBackupFile2 compare as strings in
			// the order of their digits.
			if(mostRecentBackupJob.length() > 0 && !"Current".equals(jobName) && jobName.compareTo(mostRecentBackupJob) > 0)
			{
				// ignore any job after the most recent backup job
				continue;
			}

			jobs.add(jobName);
			Iterator listIter = listFilesByPath(jobName, sTargetFullPath, nameFilter, sPattern);
			// listFilesByPath may return null here, and such results are dropped rather than
			// merged.
			if(listIter != null)
				listIters.add(listIter);

		}

		// The page is cut from the merged stream; see buildPage for the offset and size rules.
		BackupFileListIterator bfli = new BackupFileListIterator(listIters, this, mostRecentBackupJob, sFileType, false, bTreeView);
		TimedCollection tc = buildPage(bfli, offset, pageSize, sFileType);

		// Nothing in the page
		if(tc.getTimestamp() == 0 && sTargetFullPath.length() > 0)
		{
			// An empty page triggers one retry on a resolved path, unless the path is already
			// final from the pattern handling above.
			if(bIsLastJobPath)
			{
				// It is at the last leading path, return directly
				return tc;
			}

			String sPath = "";
			if(sOrgPattern.length() > 0)
			{
				// Get the parent path of the original pattern
				sPath = resolvePath(sTargetFullPath, sOrgPattern, new ArrayList(jobNames), new ArrayList());
				if(sPath.length() == 0 || sPath.equals(sTargetFullPath))
					return tc;
			}
			else
			{
				if(sbParentPath.length() == 0 || sbParentPath.toString().equals(sTargetFullPath))
					return tc;
			}

			if(sPath.length() > 0)
			{
				sTargetFullPath = sPath;
			}
			else
			{
				sTargetFullPath = sbParentPath.toString();
			}

			// The second round appends iterators for the resolved path to listIters and jobs,
			// still skipping jobs after the bound, and the page is rebuilt from the combined list.
			for(Iterator it = jobNames.iterator(); it.hasNext();)
			{
				String jobName = (String) it.next();

				if(mostRecentBackupJob.length() > 0 && !"Current".equals(jobName) && jobName.compareTo(mostRecentBackupJob) > 0)
				{
					// ignore any job after the most recent backup job
					continue;
				}

				jobs.add(jobName);
				Iterator listIter = listFilesByPath(jobName, sTargetFullPath, nameFilter, sPattern);
				if(listIter != null)
					listIters.add(listIter);

			}

			bfli = new BackupFileListIterator(listIters, this, mostRecentBackupJob, sFileType, false, bTreeView);
			tc = buildPage(bfli, offset, pageSize, sFileType);
		}

		return tc;
	}

	/**
	 * @param sPath the oldest backup job, exclusive
	 * @param destCheckDue the path to list
	 */
	public Iterator listFilesBefore(String sPath, String destCheckDue, NameFilter sPattern, String ds)
	{
		// Newest first by DESCENDING_JOB_ORDER. The loop stops at the first non-Current job named
		// at or before sPath, so sPath works as an exclusive lower bound.
		Collection jobNames = listJobNames();
		Collections.sort((List) jobNames, DESCENDING_JOB_ORDER);

		ArrayList listIters = new ArrayList();

		for(Iterator it = jobNames.iterator(); it.hasNext();)
		{
			String jobName = (String) it.next();

			if(!"Current".equals(jobName) && jobName.compareTo(sPath) <= 0)
			{
				break;
			}

			Iterator listIter = listFilesByPath(jobName, destCheckDue, sPattern, ds);
			listIters.add(listIter);
		}

		BackupFileListIterator bfli = new BackupFileListIterator(listIters, this, sPath, "ALL", true);

		// Nothing found: the path is resolved through directory links with sPath as the earliest
		// job, and an unchanged result ends the search with the empty iterator.
		if(!bfli.hasNext())
		{
			String sPath2Search = resolvePath(destCheckDue, sPath, new ArrayList(jobNames), new ArrayList());

			if(sPath2Search.equals(destCheckDue))
				return bfli;

			for(Iterator it = jobNames.iterator(); it.hasNext();)
			{
				String jobName = (String) it.next();

				if(!"Current".equals(jobName) && jobName.compareTo(sPath) <= 0)
				{
					break;
				}

				Iterator listIter = listFilesByPath(jobName, sPath2Search, sPattern, ds);
				if(listIter != null)
					listIters.add(listIter);

			}

			bfli = new BackupFileListIterator(listIters, this, sPath, "ALL", true);
		}

		return bfli;
	}

	public TimedCollection pageFilesAfter(String mostRecentBackupJob, String sTargetFullPath, NameFilter nameFilter, long offset, long pageSize,
				String sPattern, boolean bIsListDir)
	{
		if(bIsListDir)
			return pageFilesAfterOfType(mostRecentBackupJob, sTargetFullPath, nameFilter, offset, pageSize, sPattern, "DIR");
		else
			return pageFilesAfterOfType(mostRecentBackupJob, sTargetFullPath, nameFilter, offset, pageSize, sPattern, "ALL");
	}

	/**
	 * Get list of files of the jobs after the mostRecentBackupJob date
	 *
	 * @param offset backup file offset in each backup job
	 */
	public TimedCollection pageFilesAfterOfType(String mostRecentBackupJob, String sTargetFullPath, NameFilter nameFilter, long offset, long pageSize,
				String sPattern, String sFileType)
	{
		// Newest first. Collects Current and every job named after mostRecentBackupJob, and stops
		// at the first job that is neither.
		Collection jobNames = listJobNames();
		Collections.sort((List) jobNames, DESCENDING_JOB_ORDER);

		ArrayList jobs = new ArrayList();
		ArrayList listIters = new ArrayList();
		String previousBackupJob = mostRecentBackupJob;

		for(Iterator it = jobNames.iterator(); it.hasNext();)
		{
			String jobName = (String) it.next();

			if("Current".equals(jobName) || jobName.compareTo(mostRecentBackupJob) > 0)
			{
				jobs.add(jobName);
				Iterator listIter = listFilesByPath(jobName, sTargetFullPath, nameFilter, sPattern);
				if(listIter != null)
					listIters.add(listIter);

			}
			else
			{
				// For a bound ending in 24-00-00, link resolution below starts from the first job
				// at or before the bound, rather than from the bound itself.
				if(mostRecentBackupJob.endsWith("24-00-00"))
				{
					// This is a day restore
					previousBackupJob = jobName;
				}
				break;
			}
		}

		BackupFileListIterator bfli = new BackupFileListIterator(listIters, this, mostRecentBackupJob, sFileType, true);
		TimedCollection tc = buildPage(bfli, offset, pageSize, sFileType);
		// listIters is cleared, so the retry below merges only iterators for the resolved path.
		// pageFilesOfType keeps the first round's iterators instead.
		listIters.clear();

		// Nothing in the page
		if(tc.getTimestamp() == 0 && sTargetFullPath.length() > 0)
		{
			// Resolution is limited to the jobs collected above. An unchanged path returns the
			// empty page.
			String sPath = resolvePath(sTargetFullPath, previousBackupJob, new ArrayList(jobs), new ArrayList());

			if(sPath.equals(sTargetFullPath))
				return tc;
			else
				sTargetFullPath = sPath;

			for(Iterator it = jobs.iterator(); it.hasNext();)
			{
				String jobName = (String) it.next();

				Iterator listIter = listFilesByPath(jobName, sTargetFullPath, nameFilter, sPattern);
				if(listIter != null)
					listIters.add(listIter);

			}

			bfli = new BackupFileListIterator(listIters, this, mostRecentBackupJob, sFileType, true);
			tc = buildPage(bfli, offset, pageSize, sFileType);
		}

		return tc;
	}

	/**
	 * @param clientContext NULL for legacy mode
	 */
	public static Collection listBackupFileNamesAt(ClientContext clientContext, String fileArchiveBackupSetPath, String onlineUserHomePrefix)
	{
		// Resolves the files folder from the archive path and home prefix, then lists the names
		// found there, through the client context when it is non-null.
		return listBackupFileNames(clientContext, resolveFilesDir(fileArchiveBackupSetPath, onlineUserHomePrefix));
	}

	/**
	 * List the names of the job folders, excluding the current job.
	 */
	public static Collection collectFileNames(ClientContext clientContext, File backupSetPath)
	{
		// Two modes: the client context returns ListEntry objects, the local disk returns File
		// objects. A local folder that does not exist makes listFiles return null, and the result
		// is empty.
		Collection collectJobs = new ArrayList();
		if(clientContext != null)
			collectJobs = clientContext.listEntries(backupSetPath.getPath());
		else if(backupSetPath != null)
		{
			File[] listFiles = backupSetPath.listFiles();
			if(listFiles != null)
				collectJobs = Arrays.asList(listFiles);
		}

		if(collectJobs.isEmpty())
		{
			return new ArrayList(1);
		}

		Iterator iter = collectJobs.iterator();
		ArrayList names = new ArrayList(collectJobs.size());
		while(iter.hasNext())
		{
			ListEntry entry = null;
			File entryFile = null;

			// Objects of any other type are skipped.
			Object test = iter.next();
			if(test instanceof ListEntry)
				entry = (ListEntry) test;
			else if(test instanceof File)
				entryFile = (File) test;

			if(entry != null)
			{
				// Only valid entries, or local directories, count as job folders. Current is
				// excluded by name.
				if(entry.isValid() && !entry.getName().equals("Current"))
				{
					names.add(entry.getName());
				}
			}
			else if(entryFile != null)
			{
				if(FileOps.isDirectory(entryFile) && !entryFile.getName().equals("Current"))
				{
					names.add(entryFile.getName());
				}
			}
		}
		return names;
	}

	/**
	 * <p>Set if the backupset is verbose.
	 * @param verbose true if the backupset is verbose, false otherwise
	 */
	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	/**
	 * <p>Reset the number of deltas made of the full file to 0</p>
	 */
	public void removeFile(String runInBackupJob, String sFilename) throws IOException
	{
		// Resets the delta count of the file's full backup to zero through resetNumDeltaMade.
		resetNumDeltaMade(runInBackupJob, sFilename, 0);

	}

	/**
	 * <p>Reset numOfDeltaMade of a full file</p>
	 *
	 * @param sFullPath the full qualified filename
	 * @param chkChain the number of delta that have been made
	 */
	protected void resetNumDeltaMade(String backupJob, String sFullPath, int chkChain) throws IOException
	{
		if(isCancelled()) return;

		ClientContext clientContext = getLocalFs();
		// Looks for the full entry (type F) in the job first, then across the whole listing
		// through findFullBackupFile, which also follows links to deltas. With neither, an
		// IOException names the job and file.
		BackupFile bf = findBackupFile(backupJob, sFullPath, "F", "");
		if(bf == null)
		{
			bf = findFullBackupFile(sFullPath);
		}

		if(bf == null)
		{
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("[BackupFileSystem.resetNumDeltaMade] No full backup found for this checksum file.");
			sbuf.append(" Job='").append(backupJob).append("' ");
			sbuf.append("File='").append(sFullPath).append("' ");

			String message = sbuf.toString();
			throw new IOException(message);
		}

		// The modification time is captured before the header is rewritten and restored
		// afterwards, so changing the count does not change the file's timestamp. A captured time
		// of 0 or less is not restored.
		File f = bf.getFile();
		long originalLastModified = -1;
		boolean bExist = clientContext != null ? clientContext.exists(f.getAbsolutePath()) : FileOps.exists(f.getAbsoluteFile());
		if(f != null && bExist)
		{
			originalLastModified = FileOps.getLastModified(f);
		}

		// Header first, then index, so both carry the same count.
		bf.setNumOfDeltaMade(chkChain);
		writeBackupFileHeader(bf, rpsSenderConfig, clientContext);
		saveBackupFileIndex(bf);

		if(originalLastModified > 0)
		{
			if(clientContext != null)
			{
				clientContext.setLastModified(f.getAbsolutePath(), originalLastModified);
			}
			else
			{
				FileOps.setLastModified(f.getAbsoluteFile(), originalLastModified);
			}
		}
	}

	/**
	 * <p>Align the checksum file of a job to the job of its full backup file by duplicating it</p>
	 */
	public void alignChkBackupByJob2Full(String iRunInBackupJob, String sPath, String sLinkJob) throws IOException
	{
		if(isCancelled()) return;

		ClientContext clientContext = getLocalFs();

		// The full entry is taken directly from the job, or else it is the first type-F entry in
		// the job that links to a full backup. With neither, the method throws.
		BackupFile bf = findBackupFile(iRunInBackupJob, sPath, "F", "");
		if(bf == null)
		{
			// Search the full link file
			boolean bFoundFull = false;
			for(Iterator it = findBackupFiles(iRunInBackupJob, sPath, "F").iterator(); it.hasNext();)
			{
				BackupFile backup = (BackupFile) it.next();
				if(backup.isLink2Full())
				{
					bf = backup;
					bFoundFull = true;
					break;
				}
			}
			if(!bFoundFull)
			{
				StringBuilder sbuf = new StringBuilder();
				sbuf.append("[BackupFileSystem.alignChkBackupByJob2Full] No full backup found for this checksum file.");
				sbuf.append(" In Job='").append(iRunInBackupJob).append("' ");
				sbuf.append("Full Path='").append(sPath).append("' ");

				String message = sbuf.toString();
				throw new IOException(message);
			}
		}

		// There is nothing to align when the job has no checksum entry for sLinkJob. Work also
		// stops unless that checksum has the same path as the full but a different backup job.
		BackupFile bfChk = findBackupFile(iRunInBackupJob, sPath, "C", sLinkJob);
		if(bfChk == null)
		{
			return;
		}
		else
		{
			if(!(bfChk.getFullPath().equals(bf.getFullPath()) && !bfChk.getBackupJob().equals(bf.getBackupJob())))
				return;
		}

		File f = bfChk.getFile();
		long originalLastModified = -1;
		boolean bExist = clientContext != null ? clientContext.exists(f.getAbsolutePath()) : FileOps.exists(f.getAbsoluteFile());
		if(f != null && bExist)
		{
			originalLastModified = FileOps.getLastModified(f);
		}

		// The copy is re-homed to the full's job as both backup job and full backup job, and gets
		// a new hashed name built from path, type and that job.
		BackupFile bfFullChecksum = new BackupFile(bfChk);
		bfFullChecksum.setBackupJob(bf.getBackupJob());
		bfFullChecksum.setFullBackupJob(bf.getBackupJob());
		bfFullChecksum.setHashedName(buildBackupFileName(bfFullChecksum.getFullPath(), bfFullChecksum.getType(), bfFullChecksum.getBackupJob()));
		File fNew = bfFullChecksum.getFile(false);

		InputStream is = null;
		is = clientContext != null ? clientContext.openInputStream(f.getPath()) : new FileInputStream(f);
		// Byte-for-byte copy in 64 KB blocks through buffered streams. The output is closed before
		// the input, each in its own finally, so a failing output close still closes the input.
		BufferedInputStream bis = new BufferedInputStream(is, 64 * 1024);
		int bytesRead = 0;
		int current = 0;

		OutputStream os = null;
		try
		{
			os = clientContext != null ? clientContext.openOutputStream(fNew.getPath(), false) : new FileOutputStream(fNew, false);
			os = new BufferedOutputStream(os, 64 * 1024);

			// duplicate bytes
			byte dupData[] = new byte[64 * 1024];
			while((bytesRead = bis.read(dupData)) != -1)
			{
				// write duplicated bytes to destination
				os.write(dupData, 0, bytesRead);
			}

		}

		finally
		{
			try
			{
				if(os != null)
					os.close();
			}
			finally
			{
				if(bis != null)
					bis.close();
			}
		}
		// After copying, the old checksum entry of sLinkJob is deleted; backupFileWithPermission
		// pairs no extra type with C, so only that entry goes. The copy's header is then written
		// and the copy is indexed, and a path error from indexing is ignored.
		bfFullChecksum.setFile(fNew);
		backupFileWithPermission(iRunInBackupJob, sPath, "C", new FileLists(), sLinkJob);
		writeBackupFileHeader(bfFullChecksum, rpsSenderConfig, clientContext);
		try
		{
			addBackupFileCore(bfFullChecksum.getInBackupJob(), bfFullChecksum, true, false, false, true, true);
		}
		catch(BfsPathException be)
		{
		}

		// The new file gets the old checksum file's modification time.
		if(originalLastModified > 0)
		{
			if(clientContext != null)
			{
				clientContext.setLastModified(fNew.getAbsolutePath(), originalLastModified);
			}
			else
			{
				FileOps.setLastModified(fNew.getAbsoluteFile(), originalLastModified);
			}
		}

	}

	/**
	 * <p>Increase the numOfDeltaMade by 1</p>
	 *
	 * @param sFullPath the full qualified filename
	 * @return the full backup job of the full backup file
	 */
	public String incNumDeltaMade(String backupJob, String sFullPath) throws IOException
	{
		// Returns an empty job name when cancelled, without touching the count.
		if(isCancelled()) return "";

		ClientContext clientContext = getLocalFs();

		BackupFile bf = findBackupFile(backupJob, sFullPath, "F", "");
		if(bf == null)
		{
			bf = findFullBackupFile(sFullPath);
		}

		if(bf == null)
		{
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("[BackupFileSystem.incNumDeltaMade] No full backup found for this delta file.");
			sbuf.append(" Job='").append(backupJob).append("' ");
			sbuf.append("File='").append(sFullPath).append("' ");

			String message = sbuf.toString();
			throw new IOException(message);
		}

		File f = bf.getFile();
		long originalLastModified = -1;
		boolean bExist = clientContext != null ? clientContext.exists(f.getAbsolutePath()) : FileOps.exists(f.getAbsoluteFile());
		if(f != null && bExist)
		{
			originalLastModified = FileOps.getLastModified(f);
		}

		// Read-modify-write of the count: a full with 3 deltas becomes 4, persisted in the header
		// and then the index. The caller receives the full's full backup job.
		bf.setNumOfDeltaMade(bf.getNumOfDeltaMade() + 1);
		writeBackupFileHeader(bf, rpsSenderConfig, clientContext);
		saveBackupFileIndex(bf);

		// Unlike resetNumDeltaMade, any captured time other than -1 is restored, including 0.
		if(originalLastModified != -1)
		{
			if(clientContext != null)
			{
				clientContext.setLastModified(f.getAbsolutePath(), originalLastModified);
			}
			else
			{
				FileOps.setLastModified(f.getAbsoluteFile(), originalLastModified);
			}
		}
		return bf.getFullBackupJob();
	}

	/**
	 * Find the full backup file of the path, following delta links.
	 */
	public BackupFile findFullBackupFile(String sPath)
	{
		BackupFile bf = null;

		// Lists every entry at the path across jobs. The parent path is the listing target, a page
		// size of -1 returns all entries, and the path itself is the pattern.
		Collection files = pageFiles(FileOps.getParentPath(sPath), new NameFilter(), 0, -1, sPath, false, "", "").getItems();
		for(Iterator it = files.iterator(); it.hasNext();)
		{
			BackupFile aFile = (BackupFile) it.next();
			if(sPath.equals(aFile.getFullPath()))
			{
				// Checksum and link-checksum entries are never taken as the full.
				if(aFile.isChecksumPairFile() || aFile.isLinkChecksumFile())
					continue;

				// The first full or link-to-full entry wins. A link to a delta is followed to its
				// target path only when the listing holds no full entry at all, recursing until a
				// full entry or nothing is found.
				if(aFile.isFullBackupFile() || aFile.isLink2Full())
				{
					bf = aFile;
					break;
				}
				else if(aFile.isLink2Delta() && !containsFullBackup(new ArrayList(files)))
				{
					BackupFileLink bfl = BackupFileLink.parseLink(aFile.getTarget());
					bf = findFullBackupFile(bfl.path);
					break;
				}

			}

		}
		return bf;
	}

	/**
	 * <p>This method is used for re-creating Delta or I files</p>
	 */
	public void backupFile(String sJob, String sPath, String sType, FileLists fileLists, boolean bNormal, boolean bGroup) throws IOException
	{
		backupFileWithOptions(sJob, sPath, sType, fileLists, bNormal, bGroup, false);
	}

	/**
	 * <p>Move the backup files of the current job into the given job</p>
	 * @param sType T, F, D, or LD
	 * @param skipSameBackupJob skip delta files already belonging to sJob
	 */
	public void backupFileWithOptions(String sJob, String sPath, String sType, FileLists fileLists, boolean bNormal, boolean bGroup, boolean skipSameBackupJob)
		throws IOException
	{
		// Entries are taken from Current and moved, under the same path, into sJob, which also
		// serves as the run-in job.
		final String sNewBackupJob = sJob;
		final String BACKUP_JOB = "Current";
		String sRunInBackupJob = sNewBackupJob;
		final String PATH_INFO = "";

		// Only T, F, D and LD are handled. Any other type returns without change.
		if(!"T".equals(sType) && !"F".equals(sType) && !"D".equals(sType) && !"LD".equals(sType))
		{
			return;
		}

		// A directory entry is moved as it is. If validation fails, its Current index entry is
		// removed and the error is recorded in fileLists instead of being thrown.
		if("T".equals(sType))
		{
			try
			{
				moveBackupFileCore(BACKUP_JOB, sPath, sJob, sPath, "T", PATH_INFO, sRunInBackupJob, fileLists, bNormal, bGroup);
			}
			catch(BfsValidationException bve)
			{
				removeBackupFileIndex(sPath, BACKUP_JOB, "T", PATH_INFO);
				fileLists.addError(new BfsValidationException("File does not exist in index." + bve));
			}
			return;
		}

		// For F and LD, every matching Current entry except those with type code 8 is moved under
		// its own backup job, and updateLinkInfo rewrites the link targets or reverse links that
		// refer to it.
		if("F".equals(sType) || "LD".equals(sType))
		{
			Iterable toBeRenews = getBackupFiles(BACKUP_JOB, sPath, sType);
			for(Iterator iter = toBeRenews.iterator(); iter.hasNext();)
			{
				BackupFile toBeRenew = (BackupFile) iter.next();

				String bt = toBeRenew.getType();
				String pi = toBeRenew.getBackupJob();
				try
				{
					if(8 != toBeRenew.getTypeCode())
					{
						moveBackupFileCore(BACKUP_JOB, sPath, sJob, sPath, bt, pi, sRunInBackupJob, fileLists, bNormal, false);
						updateLinkInfo(BACKUP_JOB, sNewBackupJob, sPath, sPath, toBeRenew);
					}
				}
				catch(BfsValidationException bve)
				{
					removeBackupFileIndex(sPath, BACKUP_JOB, bt, pi);
					fileLists.addError(new BfsValidationException("File does not exist in index." + bve));
				}
			}

			// When more than one file was recorded and any of them is a checksum or link-checksum
			// entry, moveFullFilesToFront reorders fileLists.
			List list = fileLists.getSortedFiles();
			if(list.size() > 1)
			{
				for(Iterator it = list.iterator(); it.hasNext();)
				{
					BackupFile fr = (BackupFile) it.next();
					if(fr.isChecksumPairFile() || fr.isLinkChecksumFile())
					{
						fileLists.moveFullFilesToFront();
						break;
					}
				}
			}
		}
		else if("D".equals(sType))
		{
			// For D, the entries moved are types I, D and CD, plus links to deltas or delta
			// checksums. Those already in sJob are skipped when skipSameBackupJob is set.
			Iterable arr = getBackupFiles(BACKUP_JOB, sPath, sType);
			for(Iterator iter = arr.iterator(); iter.hasNext();)
			{
				BackupFile toBeRenew = (BackupFile) iter.next();
				String bt = toBeRenew.getType();

				if("I".equals(bt) || "D".equals(bt) || "CD".equals(bt) || toBeRenew.isLink2DeltaChecksum() || toBeRenew.isLink2Delta())
				{
					if(!(toBeRenew.getBackupJob().equals(sJob) && skipSameBackupJob)) // set the flag to skip same backup job backup file
					{
						String pi = toBeRenew.getBackupJob();
						try
						{
							moveBackupFileCore(BACKUP_JOB, sPath, sJob, sPath, bt, pi, sRunInBackupJob, fileLists, bNormal, false);
							updateLinkInfo(BACKUP_JOB, sNewBackupJob, sPath, sPath, toBeRenew);
						}
						catch(BfsValidationException bve)
						{
							removeBackupFileIndex(sPath, BACKUP_JOB, bt, pi);
							fileLists.addError(new BfsValidationException("File does not exist in index." + bve));
						}
					}
				}
			}
		}
	}

	/**
	 * <p>Remove the oldest jobs, keeping the given number of jobs</p>
	 */
	public void removeJobsByCount(int iNumOfRetention, FileLists fileDeleted)
	{
		// A null list is replaced by a throwaway FileLists, so callers may pass null.
		if(fileDeleted == null)
		{
			fileDeleted = new FileLists();
		}

		Collection jobNames = listJobNames();
		ArrayList jobList = new ArrayList(jobNames);
		// Natural string order. If Current is listed, it sorts after names starting with digits
		// and counts toward the total. With four jobs plus Current and a retention of 2, the loop
		// covers the first three names and leaves the newest job and Current. Current itself is
		// skipped, never removed.
		Collections.sort(jobList);

		String lastJobRemoved = "";

		for(int ii = 0; jobList != null && ii < jobList.size() - iNumOfRetention; ii++)
		{
			String name = (String) jobList.get(ii);
			if("Current".equals(name))
				continue;
			// A failure on one job is reported as a system error event and the loop continues. The
			// name is still recorded as the last removed.
			try
			{
				removeBackupJob(name, fileDeleted);
			}
			catch(Throwable t)
			{
				StringBuilder sbuf = new StringBuilder();
				sbuf.append("[BackupSetBasic.removeJobsByJob] UserHome='").append(getBackupSetName()).append("'");
				sbuf.append(", BackupSet='").append(getBackupSetId()).append("'");
				sbuf.append(", Cause='").append(t.getMessage()).append("'");

				String message = sbuf.toString();
				BfsException ex = new BfsException(message, t);
				eventSource.fireSystemErrorEvent(ex);
			}

			lastJobRemoved = name;
		}

		// check the folder existence
		getJobDir(lastJobRemoved).mkdirs();
	}

	/**
	 * <p>Remove all backup jobs whose retention period has expired.</p>
	 * @param timeZone  the time zone
	 */
	public void removeJobsByTime(TimeZone timeZone, int iNumOfDayRetained, FileLists fileDeleted)
	{
		if(fileDeleted == null)
		{
			fileDeleted = new FileLists();
		}

		// 86,400,000 fits in an int. Because the variable is long, its product with the retention
		// days is computed in long, so 30 days gives 2,592,000,000 ms without overflow.
		long MILIS_IN_DAY = 24 * 60 * 60 * 1000; // 24h * 60m * 60s * 1000ms
		long now = System.currentTimeMillis();

		Collection jobNames = listJobNames();
		for(Iterator iterator = jobNames.iterator(); iterator.hasNext();)
		{
			String name = (String) iterator.next();
			if("Current".equals(name))
				continue;

			// convert the job name (job creation time) to date

			Date backupDate = com.ixdaria.afc.util.DateFormatter.parseDate(name, "yyyy-MM-dd", Locale.US, timeZone);
			// The name is parsed with the yyyy-MM-dd pattern in the given time zone. A name that
			// fails to parse is reported and its job is kept.
			if(backupDate == null)
			{
				eventSource.fireSystemErrorEvent(Thread.currentThread().getName() + "[BackupSetBasic.removeJobsByCustomSetting] " + name + " is not in "
					+ "yyyy-MM-dd" + " format");
				continue;
			}
			// A job is kept while its creation time plus the retention period is still in the
			// future. A job parsed to midnight with 7 days retained is removed from exactly 7 days
			// later on. With 0 days retained, any job created in the past is removed.
			long creation = backupDate.getTime();

			// check if the expire date (job creation date + retention days) is later than now. If true, keep the job.
			if((creation + MILIS_IN_DAY * iNumOfDayRetained) > now)
			{
				continue;
			}

			// As in removeJobsByCount, a failure is reported and the remaining jobs are still
			// processed.
			try
			{
				removeBackupJob(name, fileDeleted);
			}
			catch(Throwable t)
			{
				StringBuilder sbuf = new StringBuilder();
				sbuf.append("[BackupSetBasic.removeJobsByTime] UserHome='").append(getBackupSetName()).append("'");
				sbuf.append(", BackupSet='").append(getBackupSetId()).append("'");
				sbuf.append(", Cause='").append(t.getMessage()).append("'");

				String message = sbuf.toString();
				BfsException ex = new BfsException(message, t);
				eventSource.fireSystemErrorEvent(ex);
			}
		}
	}

	/**
	 * After the superclass has opened the set, any handles still queued are closed or deleted.
	 */
	@Override
	protected void onOpened()
	{
		super.onOpened();
		// clear the queue
		processDeleteQueue();
	}

	/**
	 * Drains the queue until poll returns null. Type 1 syncs and then closes the handle; type 0
	 * closes it and deletes its file; other types are dropped. A failure on one entry is reported
	 * and the rest are still processed.
	 */
	public void processDeleteQueue()
	{
		BrafQueueEntry entry = null;
		while((entry = (BrafQueueEntry) deleteQueue.poll()) != null)
		{
			byte type = entry.getType();
			com.ixdaria.encryptedio.BlockRandomAccessFile braf = entry.getBraf();

			try
			{
				// 1: closing, 0: deleting
				if(type == 1)
				{
					if(debugLogging)
					{
						String sMsg = "[BackupSetBasic.processQueue] Closing braf={0} ...";
						sMsg = MessageFormat.format(sMsg, new Object[] { braf.getFile().getPath() });
						eventSource.fireDebugEvent(sMsg);
					}
					// Sync comes before close, so pending writes reach the file before the handle
					// goes away.
					braf.sync(true);
					braf.close(false);
				}
				else if(type == 0)
				{
					if(debugLogging)
					{
						String sMsg = "[BackupSetBasic.processQueue] Deleting braf={0} ...";
						sMsg = MessageFormat.format(sMsg, new Object[] { braf.getFile().getPath() });
						eventSource.fireDebugEvent(sMsg);
					}
					// The handle is closed before its file is deleted.
					braf.close(false);
					braf.getFile().delete();
				}
			}
			catch(Throwable t)
			{
				String sMsg = "";
				if(type == 1)
					sMsg = "[BackupSetBasic.processQueue] Unable to close braf=" + braf.getFile().getPath();
				else if(type == 0)
					sMsg = "[BackupSetBasic.processQueue] Unable to delete braf=" + braf.getFile().getPath();

				BfsException ex = new BfsException(sMsg, t);
				eventSource.fireSystemErrorEvent(ex);
			}
		}
	}

	/**
	 * <p>Removes deprecated job</p>
	 */
	public void removeBackupJob(String deprecatedJob, FileLists fileDeleted) throws IOException
	{
		// MessageFormat turns a doubled quote into one literal quote. Placeholders 0 to 3 are
		// thread name, set id, job and set name.
		String sMsgTemplate = "{0} Removing User=''{3}'' BackupSet=''{1}'' Files uploaded before backup job=''{2}''";
		Object[] args =
			new Object[] { Thread.currentThread().getName(), getBackupSetId(), deprecatedJob, getBackupSetName() };
		String sMsg = MessageFormat.format(sMsgTemplate, args);
		eventSource.fireSystemInfoEvent(sMsg);

		// Remove previous job in file index
		BackupFileIterator iter = listJobFiles(deprecatedJob);

		// Each entry of the job goes through removeFileEntry, which handles directories
		// recursively. The job folder is deleted in both branches.
		if(iter.hasNext())
		{
			while(iter.hasNext())
			{
				BackupFile aFile = (BackupFile) iter.next();
				removeFileEntry(deprecatedJob, aFile, fileDeleted);
			}
			deleteJobDirectory(deprecatedJob);
		}
		else
		{
			deleteJobDirectory(deprecatedJob);
		}

	}

	/*
	 * Delete the folder of the job.
	 */
	private void deleteJobDirectory(String deprecatedJob) throws IOException
	{
		// Deletes the whole job folder tree, through the client context or FileOps.
		ClientContext clientContext = getLocalFs();
		File deprecatedPathInBackupSet = getJobDir(deprecatedJob);
		if(clientContext != null)
			clientContext.deleteTree(deprecatedPathInBackupSet.getPath());
		else
			FileOps.deleteTree(deprecatedPathInBackupSet);
	}

	/**
	 * Recursive removal of a directory entry and what lies under it. A non-directory entry is left
	 * alone and reports true; null reports false.
	 */
	private boolean removeFileEntry(String deprecatedJob, BackupFile aFile, FileLists fileDeleted) throws IOException
	{
		// recursive
		boolean successful = true;

		if(aFile == null) return false;

		String sPath = aFile.getFullPath();

		if(aFile.isDir())
		{
			// Children are walked only when hasChildEntries reports false for the directory.
			if(!hasChildEntries(deprecatedJob, sPath))
			{

				BackupFileIterator children = listFiles(deprecatedJob, sPath);

				// Consecutive children with the same full path form one group, handed to
				// removeDeltaChain together when the path changes. The first call may get an empty
				// group.
				String lastPath = "";

				ArrayList grouping = new ArrayList();
				while(children.hasNext())
				{

					BackupFile child = (BackupFile) children.next();

					if(lastPath.equals(child.getFullPath()))
					{
						grouping.add(child);
					}
					else
					{
						removeDeltaChain(deprecatedJob, fileDeleted, grouping);

						grouping.clear();

						grouping.add(child);
						if(child.getFullPath() != null)
							lastPath = child.getFullPath();
						else
							lastPath = "";

					}

					// Process next level of directory
					if(child.isDir())
					{
						// Subdirectories are recursed into while the current group is still open,
						// so deeper levels are removed before this group is flushed.
						successful &= removeFileEntry(deprecatedJob, child, fileDeleted);
					}
				}

				// Flushes the last group. The result returned afterwards comes from deleting the
				// directory entry itself.
				removeDeltaChain(deprecatedJob, fileDeleted, grouping);

			}
			// remove all index of that file under that directory regardless of the job type
			successful = deleteBackupFileEntryCore(deprecatedJob, aFile, fileDeleted, true, true, true);
		}

		return successful;
	}

	/**
	 * <p>Remove the backup files of a path, moving those still referred by a link file to the link file</p>
	 */
	private void removeDeltaChain(String deprecatedJob, FileLists fileDeleted, ArrayList grouping) throws IOException
	{
		ClientContext clientContext = getLocalFs();
		// A group of four or more entries whose last entry has reverse links is kept alive.
		// Entries from other jobs are renamed into the folder of the first link file and reindexed
		// under its job and path. All other groups, and any failure, fall back to deleting each
		// non-directory entry not yet moved.
		boolean bNotDeleted = false;
		ArrayList relocated = new ArrayList();

		if(grouping.size() >= 4 && !bNotDeleted)
		{
			try
			{
				// The last entry of the group decides. Entries of its backup job are simply
				// deleted, and its reverse links name the link file that keeps the other entries
				// alive.
				BackupFile fileFT = (BackupFile) grouping.get(grouping.size() - 1);
				String inBackupJob = fileFT.getBackupJob();
				String sReverseLinks = fileFT.getReverseLink();

				if(!"".equals(sReverseLinks))
				{
					ArrayList listReference = LinkReferenceList.parse(sReverseLinks);
					BackupFile bfReverseOne = null;
					// Only index 0 is read. If resolving it fails because its job or delta is
					// gone, bfReverseOne stays null and the other-job entries are deleted instead
					// of moved.
					int i = 0;
					// only the first reverse reference is checked
					if(i < listReference.size())
					{
						BackupFileLink entry = (BackupFileLink) listReference.get(i);

						try
						{
							bfReverseOne = getTargetBackupFile(entry);
							if(verboseLogging)
							{
								String sMsg = "[BackupFileSystem.deleteFile] Found the link file referring to the backup file, in job='";
								sMsg += bfReverseOne.getInBackupJob() + "',";
								sMsg += " by job='" + bfReverseOne.getBackupJob() + "',";
								sMsg += " path='" + bfReverseOne.getFullPath() + "',";
								sMsg += " type='" + bfReverseOne.getType() + "',";
								sMsg += " target='" + bfReverseOne.getTarget() + "'";
								eventSource.fireDebugEvent(sMsg);
							}
						}
						catch(BfsBackupJobException be)
						{
							// backup job had been deleted
						}
						catch(BfsDeltaException e)
						{
							// backup job had been deleted
						}
					}

					for(Iterator iterator = grouping.iterator(); iterator.hasNext();)
					{
						BackupFile aFile = (BackupFile) iterator.next();

						if(!aFile.getBackupJob().equals(inBackupJob))
						{
							if(bfReverseOne == null)
							{
								deleteBackupFileEntry(deprecatedJob, aFile, fileDeleted, false);
							}
							else
							{
								// The new name keeps the entry's suffix from its first dot onward
								// and takes the base name of the link file's physical file, in the
								// link file's folder. For abc.J1.D and a link file xyz.J2.LD, the
								// new name is xyz.J1.D. A name with no dot, or a dot at index 0,
								// contributes an empty suffix or keeps its whole base.
								String name1 = aFile.getFile().getName();
								int iStart = name1.indexOf('.');
								String sSuffix = "";
								if(iStart > 0)
								{
									sSuffix = name1.substring(iStart);
								}
								String name2 = bfReverseOne.getFile().getName();
								iStart = name2.indexOf('.');
								if(iStart > 0)
								{
									name2 = name2.substring(0, iStart) + sSuffix;
								}
								else
								{
									name2 = name2.substring(0) + sSuffix;
								}

								File originFile = bfReverseOne.getFile();
								File oParent = originFile.getParentFile();
								File targetFile = new File(oParent, name2);

								// If there is a file with the rename name already, then rename with a running number
								if(targetFile.exists())
								{
									// On a clash, .0, .1 and so on are appended until a free name
									// is found, e.g. xyz.J1.D.0.
									int ii = 0;
									while(true)
									{
										String n = name2 + "." + ii;
										if(!new File(oParent, n).exists())
										{
											targetFile = new File(oParent, n);
											break;
										}
										ii++;
									}

								}

								// The physical file moves first. Then the index entry is removed
								// from its old job, the entry is recorded as deleted, re-homed to
								// the link file's run-in job and path, indexed again and recorded
								// as current.
								if(clientContext != null)
									clientContext.rename(aFile.getFile().getPath(), targetFile.getPath());
								else
									aFile.getFile().renameTo(targetFile);
								relocated.add(aFile);
								removeFromIndex(aFile.getInBackupJob(), aFile);

								fileDeleted.addToSorted(aFile);
								aFile.setInBackupJob(bfReverseOne.getInBackupJob());
								aFile.setFullPath(bfReverseOne.getFullPath());
								addBackupFileWithFlags(aFile.getInBackupJob(), aFile, true, false, false, true);

								fileDeleted.addCurrentFile(aFile);

								// The File reference is updated after re-indexing, then the index
								// is saved and the header rewritten with the new location.
								aFile.setFile(targetFile);
								saveBackupFileIndex(aFile);

								writeBackupFileHeader(aFile, rpsSenderConfig, clientContext);

								// Every link file in the moved entry's reverse links is
								// re-targeted to its new job and path. Links whose job or delta is
								// gone are skipped.
								if(!"".equals(aFile.getReverseLink()))
								{
									ArrayList listRef = LinkReferenceList.parse(aFile.getReverseLink());

									BackupFile backupLD = null;
									for(int j = 0; j < listRef.size(); j++)
									{
										BackupFileLink entry = (BackupFileLink) listRef.get(j);
										try
										{
											backupLD = getTargetBackupFile(entry);

											if(verboseLogging)
											{
												String sMsg = "[BackupFileSystem.deleteFile] Found the link file referring to the backup file, in job='";
												sMsg += bfReverseOne.getInBackupJob() + "',";
												sMsg += " by job='" + bfReverseOne.getBackupJob() + "',";
												sMsg += " path='" + bfReverseOne.getFullPath() + "',";
												sMsg += " type='" + bfReverseOne.getType() + "',";
												sMsg += " target='" + bfReverseOne.getTarget() + "'";
												eventSource.fireDebugEvent(sMsg);
											}
											backupLD.setTarget(buildReferenceString(aFile.getInBackupJob(), aFile.getBackupJob(), aFile.getFullPath(),
												aFile.getType()));
											writeBackupFileHeader(backupLD, rpsSenderConfig, clientContext);
											saveBackupFileIndex(backupLD);
										}
										catch(BfsBackupJobException be)
										{
											// backup job had been deleted, try next
										}
										catch(BfsDeltaException e)
										{
											// backup job had been deleted, try next
										}
									}
								}

							}

						}
						else
						{
							// Entries of the last entry's own backup job are deleted outright.
							deleteBackupFileEntry(deprecatedJob, aFile, fileDeleted, false);
						}
					}

					// Reached only when every entry was handled without an exception, which
					// suppresses the fallback below.
					bNotDeleted = true;

				}

			}
			catch(Exception e)
			{
				// Any exception leaves bNotDeleted false, so the entries not yet moved are deleted below.
				eventSource.fireErrorEvent("[removeRetentionDeltaChain] " + e.getMessage());
			}

		}

		// The fallback skips directories and entries already relocated, so a failure partway
		// through does not delete files that were already moved.
		if(!bNotDeleted)
		{
			for(Iterator iterator = grouping.iterator(); iterator.hasNext();)
			{
				BackupFile aFile = (BackupFile) iterator.next();
				if(aFile.isDir() || relocated.contains(aFile))
				{
					continue;

				}

				deleteBackupFileEntry(deprecatedJob, aFile, fileDeleted, false);
			}

		}

	}

	/**
	 * <p>Create a link file referring to the given backup file</p>
	 *
	 * @param bfDup          the target backup file, must not be null
	 */
	public BackupFile createLinkFile(BackupFile bfDup, String inBackupJob, String dupJob, String sDupFullPath, String sDupFilePermission, String dupExtType,
																		 String newTarget, String existAfter, FileLists fileLists)
		throws IOException
	{
		// The link starts as a copy of the target entry, then takes the new job, run-in job, path,
		// permission, extended type, target string and exist-after. Its reverse-link list is
		// emptied, since nothing refers to the new link yet.
		ClientContext clientContext = getLocalFs();
		String sSrcPath = BackupFile.getParent(sDupFullPath);
		BackupFile bfLink = new BackupFile(bfDup);
		bfLink.setBackupJob(dupJob);
		bfLink.setInBackupJob(inBackupJob);
		bfLink.setFullPath(sDupFullPath);
		bfLink.setFilePermission(sDupFilePermission);
		bfLink.setExtType(dupExtType);

		bfLink.setTarget(newTarget);
		bfLink.setReverseLink("");
		bfLink.setExistAfter(existAfter);

		// Full and delta targets give an LD link and checksum pairs an LC link. Any other target
		// keeps the type copied from it.
		if((bfDup.isFullBackupFile() || bfDup.isDeltaFile()))
			bfLink.setType("LD");
		else if(bfDup.isChecksumPairFile())
			bfLink.setType("LC");

		// An older link with the same run-in job, path, type and backup job is deleted first, with
		// optional trace output.
		BackupFile bfOldLink = findBackupFile(bfLink.getInBackupJob(), sDupFullPath, bfLink.getType(), bfLink.getBackupJob());
		if(bfOldLink != null)
		{
			deleteBackupFileEntry(bfLink.getBackupJob(), bfOldLink, fileLists, false);
			if(BackupSetInterface.deleteTraceEnabled)
			{
				StringBuilder sbuf = new StringBuilder();
				sbuf.append("user = '").append(getBackupSetName()).append("'");
				sbuf.append(", backup set = '").append(getBackupSetName2()).append("'");
				sbuf.append(", full path = '").append(bfLink.getFullPath()).append("'");
				sbuf.append(", file type = '").append(bfLink.getType()).append("'");
				sbuf.append(", run in backup job = '").append(bfLink.getInBackupJob()).append("'");
				sbuf.append(", backup job = '").append(bfLink.getBackupJob()).append("'");
				sbuf.append(", full backup job = '").append(bfLink.getFullBackupJob()).append("'");
				sbuf.append(", CDP = '").append(bfLink.getCdp() ? "Y" : "N").append("'");
				sbuf.append(", target = '").append(newTarget).append("'");
				sbuf.append("', exist after = '").append(existAfter).append("'");
				String msg = sbuf.toString();
				eventSource.fireDebugEvent("Delete duplicated file " + msg);
			}
		}
		// The parent directory entry is created in the index before the link entry.
		createDirectoryEntry(bfLink.getInBackupJob(), sSrcPath, bfLink.getBackupJob(), "", bfLink.getExtType(), bfLink.getActualOrgFileSize(), fileLists);

		// The physical location is the backup job folder plus initIndex of the parent path, with a
		// name built from path, type and backup job.
		bfLink.setHashedPath(bfLink.getBackupJob() + File.separator + initIndex(sSrcPath));
		bfLink.setHashedName(buildBackupFileName(bfLink.getFullPath(), bfLink.getType(), bfLink.getBackupJob()));

		File dupFile = bfLink.getFile(true);

		// The link is indexed and recorded as current before its physical file exists. The folder
		// is then created and any old file at that name removed before the header is written.
		addBackupFile(bfLink.getInBackupJob(), bfLink);
		fileLists.addCurrentFile(bfLink);
		File dupFileFolder = dupFile.getParentFile();
		boolean bExist = false;

		if(clientContext != null)
			bExist = clientContext.exists(dupFileFolder.getPath());
		else
			bExist = FileOps.exists(dupFileFolder);
		if(!bExist)
		{
			if(clientContext != null)
				clientContext.mkdirs(dupFileFolder.getPath());
			else
				FileOps.mkdirs(dupFileFolder);
		}

		if(clientContext != null)
		{
			String originalFilePath = dupFile.getPath();
			if(clientContext.exists(originalFilePath))
				clientContext.delete(originalFilePath);
		}
		else
		{
			if(dupFile.exists())
			{
				dupFile.delete();
			}
		}

		writeBackupFileHeader(bfLink, rpsSenderConfig, clientContext);

		// Back-reference: the target's reverse-link list gains this link's run-in job, backup job,
		// path and type. The target's header and index are rewritten, keeping the forward target
		// and reverse link in step.
		ArrayList listReference = LinkReferenceList.parse(bfDup.getReverseLink());
		listReference.add(new BackupFileLink(bfLink.getInBackupJob(), bfLink.getBackupJob(), bfLink.getFullPath(), bfLink.getType()));
		bfDup.setReverseLink(LinkReferenceList.format(listReference));
		writeBackupFileHeader(bfDup, rpsSenderConfig, clientContext);

		saveBackupFileIndex(bfDup);

		return bfLink;
	}

	/**
	 * <p>Copy the backup files of a path to a new path by creating link files</p>
	 *
	 * @return	total size
	 */
	public long copyFile(String dupJob, String sDupFullPath, String backupJob, String sSrcPath, String dupInfo, String sDupFilePermission,
											 String realFileSize, FileLists fileLists) throws IOException
	{
		long totalSize = 0;

		// Any null or empty argument among the two paths and two jobs returns 0 without doing
		// anything.
		if(sDupFullPath != null && sSrcPath != null && dupJob != null && backupJob != null)
		{
			if("".equals(sDupFullPath) || "".equals(sSrcPath) || "".equals(dupJob) || "".equals(backupJob))
				return totalSize;
		}
		else
		{
			return totalSize;
		}

		// The latest entry at sDupFullPath in dupJob anchors the copy, and it must exist.
		BackupFile sourceBackup = findLatestFileAtPath(dupJob, sDupFullPath);
		if(sourceBackup == null)
		{
			// it should be there
			String sMessage = "[BackupSetBasic.doCopyFile] Backup File not found. File='" + sDupFullPath + "', From Backup Job= '" + dupJob + "'";
			throw new BfsException(sMessage);
		}

		// A delta or link-to-delta anchor records dupInfo as its next job before anything moves.
		if(sourceBackup.isDeltaFile() || sourceBackup.isLink2Delta())
			setNextJob(sourceBackup, dupInfo);

		if(!sourceBackup.isDir())
		{
			NameFilter filter = new NameFilter();
			// Each non-link entry listed for the path in dupJob is processed. A link to it is
			// created at sDupFullPath in Current, then the entry itself is moved to sSrcPath.
			BackupFileIterator fli2 = listFilesByPath(dupJob, FileOps.getParentPath(sDupFullPath), filter, sDupFullPath);

			while(fli2.hasNext())
			{
				BackupFile backupFile = (BackupFile) fli2.next();
				if(backupFile.isLinkFile() || backupFile.isLinkChecksumFile())
				{
					continue;

				}

				String sType = backupFile.getType();
				String sPI = backupFile.getBackupJob();
				try
				{
					createLinkNewPath(backupFile.getBackupJob(), sDupFullPath, sDupFullPath, "Current", backupFile.getFilePermission(), backupFile.getExtType(),
						backupFile.getActualOrgFileSize(), dupInfo, fileLists, backupFile);
					// shouldNotRemove is true for listed entries, so the new link in dupInfo is
					// hidden only when the entry it stands in for was itself hidden.
					if(!shouldNotRemove(backupFile))
					{
						markNotListed(dupInfo, sPI, sDupFullPath, backupFile.isChecksumPairFile() ? "LC" : "LD");
					}

					// move the files which are using the reference file
					if(isDeltaOfOtherJob(sourceBackup, backupFile))
					{
						// When the anchor is delta-like and the entry comes from another job, the
						// move is recorded in a throwaway FileLists, so it does not reach the
						// caller's lists, and the moved entry is hidden afterwards.
						moveBackupFileCore("Current", sDupFullPath, "Current", sSrcPath, sType, sPI, "Current", new FileLists(), false, false);
					}
					else
					{
						moveBackupFileCore("Current", sDupFullPath, "Current", sSrcPath, sType, sPI, "Current", fileLists, false, false);
					}

					// Re-points the links on either side of the moved entry to its new path.
					updateLinkInfo("Current", "Current", sDupFullPath, sSrcPath, backupFile);

					if(isDeltaOfOtherJob(sourceBackup, backupFile))
						markNotListed(backupJob, sPI, sSrcPath, sType);

					// The entry of the anchor's own job is moved into dupInfo. The first such
					// entry that is not a checksum or link checksum ends the loop; checksum
					// entries of that job do not.
					if(backupFile.getBackupJob().equals(sourceBackup.getBackupJob()))
					{
						moveBackupJob(backupJob, sPI, sSrcPath, sType, dupInfo);
						if(!backupFile.isChecksumPairFile() && !backupFile.isLinkChecksumFile())
							break;

					}

				}
				catch(BfsValidationException bve)
				{
					// A validation error drops the dupJob index entry and is recorded in
					// fileLists, and the loop goes on.
					removeBackupFileIndex(sDupFullPath, dupJob, sType, sPI);
					fileLists.addError(new BfsValidationException("Backup File index is removed. " + bve.getMessage()));
				}
			}
		}
		else
		{
			// Directories are copied by copyBackupFile with the anchor's type and job.
			copyBackupFile(dupJob, sDupFullPath, backupJob, sSrcPath, sourceBackup.getType(), sourceBackup.getBackupJob(), dupInfo, fileLists);
		}

		return totalSize;

	}

	/**
	 * Update the permission of the file in the processing job
	 * @param sFullPath
	 *          file to update permission
	 * @param sProcessingJob
	 *          job to update in
	 * @param sFilePermission
	 *          new permission setting
	 */
	public void updateFilePermission(String sFullPath, String sProcessingJob, String sFilePermission, String extType, String sLinkInfo, FileLists fileLists)
		throws IOException
	{
		ClientContext clientContext = getLocalFs();
		// fileLists records the new permission through setBackupSetPath, and the old one (or New
		// when it is empty or null) through setBackupSetName.
		fileLists.setBackupSetPath(sFilePermission);

		if(verboseLogging)
		{
			String sMsg = "[Debug][BackupSetBasic.doUpdatePermission]";
			sMsg += " sRunInBackupJob=" + sProcessingJob;
			sMsg += " sFilename=" + sFullPath;
			sMsg += " sFilePermission=" + sFilePermission;
			sMsg += " sType=" + sLinkInfo;
			sMsg += " sExtType=" + extType;
			eventSource.fireDebugEvent(sMsg);
		}

		// The latest entry of type sLinkInfo in Current is required.
		BackupFile backupFile = findLatestBackupFile("Current", sFullPath, sLinkInfo);
		if(backupFile == null)
		{
			// it should be there
			String sMessage = "[BackupSetBasic.doUpdatePermission] Backup File not found. File='" + sFullPath + "'";
			throw new BfsException(sMessage);
		}
		String curPermission = backupFile.getFilePermission();
		if(curPermission == null || "".equals(curPermission))
			fileLists.setBackupSetName("New");
		else
			fileLists.setBackupSetName(curPermission);

		// Directory (T): a copy of the entry keeping the old permission is indexed in the
		// processing job. The Current entry takes the new permission and the processing job as its
		// backup job.
		if("T".equals(sLinkInfo))
		{
			BackupFile backupFile2 = new BackupFile(backupFile);
			backupFile2.setInBackupJob(sProcessingJob);
			getOrCreateFileWithOptions(backupFile2.getInBackupJob(), BackupFile.getParent(backupFile.getFullPath()), backupFile2.getBackupJob(), "", backupFile2.getExtType(),
				backupFile2.getActualOrgFileSize());
			addBackupFile(sProcessingJob, backupFile2);
			writeBackupFileHeader(backupFile2, rpsSenderConfig, clientContext);

			backupFile.setFilePermission(sFilePermission);
			backupFile.setBackupJob(sProcessingJob);
			saveBackupFileIndex(backupFile);

			writeBackupFileHeader(backupFile, rpsSenderConfig, clientContext);

			fileLists.addExtraFile(backupFile);
			return;
		}
		else
		{
			String sPath = backupFile.getFullPath();
			// Files: each entry listed for the path in Current gets a link carrying its own
			// permission. The link points at the entry, or at the target when the entry is itself
			// a link.
			BackupFileIterator backupFileItr = listFilesByPath("Current", FileOps.getParentPath(sPath), new NameFilter(), sPath);

			while(backupFileItr.hasNext())
			{
				BackupFile aFile = (BackupFile) backupFileItr.next();
				String sType = aFile.getType();
				String sPI = aFile.getBackupJob();

				try
				{
					BackupFile targetFile = aFile;
					if(aFile.isLinkFile())
						targetFile = getBackupFileByRef(aFile.getTarget());

					// The processing job becomes the link's run-in job, and the entry's own job
					// becomes both its backup job and its exist-after.
					createLinkUpdatePermission(sProcessingJob, sPI, aFile.getFilePermission(), extType, fileLists, targetFile, aFile.getFullPath(), sPI);

					if(!shouldNotRemove(aFile))
					{
						markNotListed(sProcessingJob, sPI, aFile.getFullPath(), aFile.isChecksumPairFile() ? "LC" : "LD");
					}

					// For the latest entry's job, the LD link just created in the processing job
					// is fetched. A link to a delta gets the processing job as its next job, and
					// the link is recorded as extra.
					if(!aFile.isChecksumPairFile() && sPI.equals(backupFile.getBackupJob()))
					{
						// the link delta of the job must follow the permission change
						BackupFile bfNC = findBackupFile(sProcessingJob, aFile.getFullPath(), "LD", sPI);
						if(bfNC != null)
						{
							if(bfNC.isLink2Delta())
								setNextJob(bfNC, sProcessingJob);
							fileLists.addExtraFile(bfNC);
						}
					}
					if(isDeltaOfOtherJob(backupFile, aFile))
					{
						markNotListed("Current", sPI, sPath, sType);
					}

					// Only entries of the latest entry's job take the new permission and move into
					// the processing job. The first such entry that is not a checksum ends the
					// loop.
					if(aFile.getBackupJob().equals(backupFile.getBackupJob()))
					{
						setFilePermissionIfChanged(aFile, sFilePermission);
						moveBackupJob("Current", sPI, sPath, sType, sProcessingJob);
						if(!aFile.isChecksumPairFile() && !aFile.isLinkChecksumFile())
							break;
					}

				}
				catch(BfsValidationException bve)
				{
					removeBackupFileIndex(sPath, "Current", sType, sPI);
					fileLists.addError(new BfsValidationException("Backup File index is removed. " + bve.getMessage()));
				}
			}
		}
	}

	/**
	 * <p>Set the new permission to the backup file found in the given job</p>
	 */
	private void setPermissionIfChanged(String currentBackupJob, String sPI, String sFullPath, String sType, String permission) throws IOException
	{
		// Rewrites header and index only when the permission differs, so an equal permission
		// causes no disk write.
		ClientContext clientContext = getLocalFs();
		BackupFile bfNew = findBackupFile(currentBackupJob, sFullPath, sType, sPI);
		if(bfNew == null)
			return;

		if(bfNew.getFilePermission().equals(permission))
			return;

		bfNew.setFilePermission(permission);
		writeBackupFileHeader(bfNew, rpsSenderConfig, clientContext);
		saveBackupFileIndex(bfNew);
	}

	/**
	 * Same rule as setPermissionIfChanged, applied to an entry already in hand. A null entry is
	 * ignored.
	 */
	private void setFilePermissionIfChanged(BackupFile aFile, String permission) throws IOException
	{
		ClientContext clientContext = getLocalFs();
		if(aFile == null)
			return;

		if(aFile.getFilePermission().equals(permission))
			return;

		aFile.setFilePermission(permission);
		writeBackupFileHeader(aFile, rpsSenderConfig, clientContext);
		saveBackupFileIndex(aFile);
	}

	/**
	 * Update the targets and reverse links referring to a moved backup file.
	 */
	protected void updateLinkInfo(String oldBackupJob, String currentBackupJob, String oldFullPath, String fullPath, BackupFile entry)
		throws IOException
	{
		// The entry is looked up at its new location: currentBackupJob, fullPath, and the entry's
		// type and backup job. If it is missing, nothing is updated.
		ClientContext clientContext = getLocalFs();
		FileOps.getParentPath(fullPath);
		BackupFile backup = findBackupFile(currentBackupJob, fullPath, entry.getType(), entry.getBackupJob());
		if(backup == null)
		{
			if(verboseLogging)
			{
				String sMsg = "[BackupSetBasic.updateLinkInfo] Invalid backup file, in job='";
				sMsg += currentBackupJob + "',";
				sMsg += " by job='" + entry.getBackupJob() + "',";
				sMsg += " path='" + fullPath + "',";
				sMsg += " type='" + entry.getType() + "'";
				eventSource.fireDebugEvent(sMsg);
			}
			return;
		}

		// A data or checksum entry can be a link target, so every link file in its reverse list is
		// re-targeted to the entry's current run-in job, backup job, path and type.
		if(backup.isFullBackupFile() || backup.isChecksumPairFile() || backup.isDeltaFile())
		{
			// Update the targets of the link files referring to this backup file
			String sReverseLinks = backup.getReverseLink();
			if(!"".equals(sReverseLinks))
			{
				if(verboseLogging)
				{
					String sMsg = "[BackupSetBasic.updateLinkInfo] Start to update the target of link file referring to the file, in job='";
					sMsg += backup.getInBackupJob() + "',";
					sMsg += " by job='" + backup.getBackupJob() + "',";
					sMsg += " path='" + backup.getFullPath() + "',";
					sMsg += " type='" + backup.getType() + "',";
					sMsg += " reverse link='" + sReverseLinks + "'";
					eventSource.fireDebugEvent(sMsg);
				}

				ArrayList listReference = LinkReferenceList.parse(sReverseLinks);

				BackupFile bfReverseOne = null;
				for(int i = 0; i < listReference.size(); i++)
				{
					BackupFileLink entry1 = (BackupFileLink) listReference.get(i);
					if(verboseLogging)
					{
						String sMsg = "[BackupSetBasic.updateLinkInfo] Found the reverse link in file, in job='";
						sMsg += backup.getInBackupJob() + "',";
						sMsg += " by job='" + backup.getBackupJob() + "',";
						sMsg += " path='" + backup.getFullPath() + "',";
						sMsg += " type='" + backup.getType() + "',";
						sMsg += " reverse link='" + entry1.toLinkString() + "'";
						eventSource.fireDebugEvent(sMsg);
					}

					try
					{
						bfReverseOne = getTargetBackupFile(entry1);
					}
					catch(BfsBackupJobException be)
					{
						// backup job had been deleted
						if(verboseLogging)
						{
							String sMsg = "[BackupSetBasic.updateLinkInfo] Invalid link file, in job='";
							sMsg += entry1.getSourceJob() + "',";
							sMsg += " by job='" + entry1.getTargetJob() + "',";
							sMsg += " path='" + entry1.getPath() + "',";
							sMsg += " type='" + entry1.getExtra() + "'";
							eventSource.fireDebugEvent(sMsg);
						}
						// A reverse link into a deleted job is skipped, and later links in the
						// list are still updated.
						continue;
					}

					if(verboseLogging)
					{
						String sMsg = "[BackupSetBasic.updateLinkInfo] Found the link file, in job='";
						sMsg += bfReverseOne.getInBackupJob() + "',";
						sMsg += " by job='" + bfReverseOne.getBackupJob() + "',";
						sMsg += " path='" + bfReverseOne.getFullPath() + "',";
						sMsg += " type='" + bfReverseOne.getType() + "',";
						sMsg += " target='" + bfReverseOne.getTarget() + "'";
						eventSource.fireDebugEvent(sMsg);
					}

					bfReverseOne.setTarget(buildReferenceString(backup.getInBackupJob(), backup.getBackupJob(), backup.getFullPath(), backup.getType()));
					writeBackupFileHeader(bfReverseOne, rpsSenderConfig, clientContext);
					saveBackupFileIndex(bfReverseOne);

					if(verboseLogging)
					{
						String sMsg = "[BackupSetBasic.updateLinkInfo] Updated the target of each link file, in job='";
						sMsg += bfReverseOne.getInBackupJob() + "',";
						sMsg += " by job='" + bfReverseOne.getBackupJob() + "',";
						sMsg += " path='" + bfReverseOne.getFullPath() + "',";
						sMsg += " type='" + bfReverseOne.getType() + "',";
						sMsg += " target='" + bfReverseOne.getTarget() + "'";
						eventSource.fireDebugEvent(sMsg);
					}

				}

				if(verboseLogging)
				{
					String sMsg = "[BackupSetBasic.updateLinkInfo] Finished to update the target of link file referring to the file, in job='";
					sMsg += backup.getInBackupJob() + "',";
					sMsg += " by job='" + backup.getBackupJob() + "',";
					sMsg += " path='" + backup.getFullPath() + "',";
					sMsg += " type='" + backup.getType() + "',";
					sMsg += " reverse link='" + backup.getReverseLink() + "'";
					eventSource.fireDebugEvent(sMsg);
				}
			}
		}
		else if(backup.isLinkFile() || backup.isLinkChecksumFile())
		{
			// Update the reverse links of the target backup file
			BackupFile bfTarget = null;

			// Link entry: its target is resolved, and a deleted target job ends the update.
			try
			{
				bfTarget = getBackupFileByRef(backup.getTarget());
			}
			catch(BfsBackupJobException be)
			{
				// backup job had been deleted
				if(verboseLogging)
				{
					BackupFileLink bfl = BackupFileLink.parseLink(backup.getTarget());
					String sMsg = "[BackupSetBasic.updateLinkInfo] Invalid target backup file, in job='";
					sMsg += bfl.getSourceJob() + "',";
					sMsg += " by job='" + bfl.getTargetJob() + "',";
					sMsg += " path='" + bfl.getPath() + "',";
					sMsg += " type='" + bfl.getExtra() + "'";
					eventSource.fireDebugEvent(sMsg);
				}
				return;
			}

			String sReverseLinks = bfTarget.getReverseLink();
			if(!"".equals(sReverseLinks))
			{
				if(verboseLogging)
				{
					String sMsg = "[BackupSetBasic.updateLinkInfo] Start to update reverse link of target backup file, in job='";
					sMsg += bfTarget.getInBackupJob() + "',";
					sMsg += " by job='" + bfTarget.getBackupJob() + "',";
					sMsg += " path='" + bfTarget.getFullPath() + "',";
					sMsg += " type='" + bfTarget.getType() + "',";
					sMsg += " reverse link='" + bfTarget.getReverseLink() + "'";
					eventSource.fireDebugEvent(sMsg);
				}

				ArrayList listReference = LinkReferenceList.parse(sReverseLinks);

				for(int i = 0; i < listReference.size(); i++)
				{
					BackupFileLink entry1 = (BackupFileLink) listReference.get(i);

					String sSourceJob = entry1.sourceJob;
					String sTargetJob = entry1.targetJob;
					String sPath = entry1.path;
					String sExtra = entry1.extra;

					// Only the reverse entry that described this link at its old place is
					// rewritten: old run-in job, same backup job, old path, same type. For a link
					// moved from /a/x to /b/x, the entry (Current, J1, /a/x, LD) becomes (Current,
					// J1, /b/x, LD).
					if(oldBackupJob.equals(sSourceJob) && backup.getBackupJob().equals(sTargetJob) && oldFullPath.equals(sPath)
						&& backup.getType().equals(sExtra))
					{
						entry1.sourceJob = backup.getInBackupJob();
						entry1.path = backup.getFullPath();
					}
				}

				// The list is written back even when no entry matched.
				bfTarget.setReverseLink(LinkReferenceList.format(listReference));
				writeBackupFileHeader(bfTarget, rpsSenderConfig, clientContext);
				saveBackupFileIndex(bfTarget);

				if(verboseLogging)
				{
					String sMsg = "[BackupSetBasic.updateLinkInfo] Finished to update the reverse link of target backup file, in job='";
					sMsg += bfTarget.getInBackupJob() + "',";
					sMsg += " by job='" + bfTarget.getBackupJob() + "',";
					sMsg += " path='" + bfTarget.getFullPath() + "',";
					sMsg += " type='" + bfTarget.getType() + "',";
					sMsg += " reverse link='" + bfTarget.getReverseLink() + "'";
					eventSource.fireDebugEvent(sMsg);
				}
			}
		}

	}

	/**
	 * <p>Create a link file to the old backup file with the given permission</p>
	 *
	 * @param currentBackupJob   run in backup job
	 * @param sProcessingJob     backup job of the link file
	 * @param sFullPath          full path of the link file
	 * @param sPI                exist after
	 */
	protected void createLinkUpdatePermission(String currentBackupJob, String sProcessingJob, String sFilePermission, String extType, FileLists fileLists,
																						BackupFile oldBackup, String sFullPath, String sPI) throws IOException
	{
		BackupFile bfLink = null;

		// The target string names the old entry by run-in job, backup job, path and type.
		String sRefTarget = buildReferenceString(oldBackup.getInBackupJob(), oldBackup.getBackupJob(), oldBackup.getFullPath(), oldBackup.getType());
		bfLink = createLinkFile(oldBackup, currentBackupJob, sProcessingJob, sFullPath, sFilePermission, extType, sRefTarget, sPI, fileLists);

		if(bfLink == null)
		{
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("[BackupFileSystem.createLinkUpdatePermission] Cannot create link backup file for target backup file");
			sbuf.append(" type = '").append(oldBackup.getType()).append("'.");

			sbuf.append(" Backup Job = '").append(sProcessingJob).append("'");
			sbuf.append(", Run In Backup Job = '").append(currentBackupJob).append("'");
			sbuf.append(", Full Path = '").append(sFullPath).append("'");
			sbuf.append(", Target = '").append(sRefTarget).append("'");
			sbuf.append(", Exist After = '").append(sPI).append("'");

			String message = sbuf.toString();
			throw new BfsException(message);
		}

		// A file system object yields an F-type link. The link also copies the object type, and
		// the target type, path and canonical path, from the old entry.
		if(oldBackup.isFileSystemObject())
		{
			bfLink.setType("F");
		}

		bfLink.setFileSystemObjectType(oldBackup.getFileSystemObjectType());
		bfLink.setFileSystemObjectTargetType(oldBackup.getFileSystemObjectTargetType());
		bfLink.setFileSystemObjectTargetPath(oldBackup.getFileSystemObjectTargetPath());
		bfLink.setFileSystemObjectTargetCanonicalPath(oldBackup.getFileSystemObjectTargetCanonicalPath());
	}

	protected void createLinkNewPath(String currentBackupJob, String sProcessingJob, String sFullPath, String sNewPath, String sFilePermission,
																	 String extType, String sNewPath2, String existAfter, FileLists fileLists, BackupFile oldBackup) throws IOException
	{
		BackupFile bfLink = null;

		// sNewPath becomes the link's run-in job and currentBackupJob its backup job, at path
		// sFullPath, with existAfter as exist-after.
		String newTarget = buildReferenceString(oldBackup.getInBackupJob(), oldBackup.getBackupJob(), oldBackup.getFullPath(), oldBackup.getType());
		bfLink = createLinkFile(oldBackup, sNewPath, currentBackupJob, sFullPath, sFilePermission, extType, newTarget, existAfter, fileLists);

		if(bfLink == null)
		{
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("[BackupFileSystem.createLinkNewPath] Cannot create link backup file for target backup file");
			sbuf.append(" type = '").append(oldBackup.getType()).append("'.");
			sbuf.append(" Backup Job = '").append("Current").append("'");
			sbuf.append(", Run In Backup Job = '").append(currentBackupJob).append("'");
			sbuf.append(", Full Path = '").append(oldBackup.getFullPath()).append("'");
			sbuf.append(", Target = '").append(newTarget).append("'");
			sbuf.append(", Exist After = '").append(currentBackupJob).append("'");

			String message = sbuf.toString();
			throw new BfsException(message);

		}

		if(oldBackup.isFileSystemObject())
		{
			bfLink.setType("F");
		}

		bfLink.setFileSystemObjectType(oldBackup.getFileSystemObjectType());
		bfLink.setFileSystemObjectTargetPath(oldBackup.getFileSystemObjectTargetPath());
		bfLink.setFileSystemObjectTargetType(oldBackup.getFileSystemObjectTargetType());
		bfLink.setFileSystemObjectTargetCanonicalPath(oldBackup.getFileSystemObjectTargetCanonicalPath());
	}

	/**
	 * <p>Delete the backup file of the type and its checksum file</p>
	 */
	public void backupFileWithPermission(String sProcessingJob, String sPath, String sType, FileLists fileLists, String sExistAfter) throws IOException
	{
		backupFileWithPermissionFlag(sProcessingJob, sPath, sType, fileLists, sExistAfter, true);
	}

	public void backupFileWithPermissionFlag(String runInBackupJob, String sPath, String sType, FileLists fileLists, String backupJob, boolean bDelete)
		throws IOException
	{

		if("F".equals(sType))
		{
			deleteBackupFileOfType(runInBackupJob, sPath, "C", backupJob, fileLists, false, bDelete);
		}
		else if("D".equals(sType) || "I".equals(sType))
		{
			deleteBackupFileOfType(runInBackupJob, sPath, "CD", backupJob, fileLists, false, bDelete);
		}
		else if("LD".equals(sType))
		{
			deleteBackupFileOfType(runInBackupJob, sPath, "LC", backupJob, fileLists, false, bDelete);
		}
		deleteBackupFileOfType(runInBackupJob, sPath, sType, backupJob, fileLists, false, bDelete);
	}

	/**
	 * <p>Delete the whole file system.</p>
	 */
	public void deleteAll() throws IOException
	{
		ClientContext clientContext = getLocalFs();
		// Queued handles are closed or deleted, and the index is closed, before the files tree is
		// removed.
		processDeleteQueue();
		closeIndex();

		File bfsDirectory = getFilesDir();

		if(clientContext != null)
			clientContext.deleteTree(bfsDirectory.getPath());
		else
			FileOps.deletePath(bfsDirectory.getPath());
	}

	/**
	 * Try to resolve the links in the path, return sFullPath if not possible
	 */
	public String resolvePath(String sFullPath, String iPIEnd, List listJobNames, Collection sReferedPath)
	{
		// An empty path is returned unchanged.
		if(sFullPath.length() == 0)
			return sFullPath;

		// Sorts the caller's list in place, oldest first.
		Collections.sort(listJobNames, ASCENDING_JOB_ORDER);
		List listJobNames2 = null;

		String sNewPath = "";
		// The path is resolved one level at a time. arrPaths1 holds the prefixes resolved so far,
		// and each level extends every one of them.
		ArrayList arrPaths = splitPathParts(sFullPath);

		String sSeparator = "" + FileOps.getSeparator(sFullPath);

		ArrayList arrPaths1 = new ArrayList();
		for(int i = 0; i < arrPaths.size(); i++)
		{
			String sPart = (String) arrPaths.get(i);
			boolean bStart = false;

			// The first level is taken as it is and is not joined.
			if(arrPaths1.isEmpty())
			{
				bStart = true;
				arrPaths1.add(sPart);
			}

			ArrayList arrPaths2 = new ArrayList();
			for(Iterator it = arrPaths1.iterator(); it.hasNext();)
			{
				String sPath = (String) it.next();
				String sLinkPath = sPath;

				if(!bStart)
				{
					// Joins prefix and part with the path's own separator, unless the prefix
					// already ends with it.
					sPath += sPath.endsWith(sSeparator) || sPath.length() <= 0 ? "" : sSeparator;
					sPath += sPart;
				}

				// Check any link
				BackupFile bfLT = null;
				BackupFile bfLT2 = null;
				BackupFile bfLT3 = null;
				// Searches jobs from iPIEnd onward for a directory entry at the prefix. A
				// directory link ends the search, except that one whose backup job is past iPIEnd
				// (when iPIEnd is not Current) makes it fall back to the plain entry found
				// earlier, if any. A plain directory entry is remembered and the search goes on.
				for(Iterator it2 = listJobNames.iterator(); it2.hasNext() && bfLT == null;)
				{
					String sJobName = (String) it2.next();

					if(sJobName.compareTo(iPIEnd) < 0)
						continue;

					bfLT = findBackupFile(sJobName, sPath, "T", "");
					if(bfLT == null)
						continue;

					if(!bfLT.isFileSystemObjectToDir())
					{
						bfLT3 = bfLT;
						bfLT = null;
					}
					else
					{
						if(!"Current".equals(iPIEnd))
						{
							if(bfLT.getBackupJob().compareTo(iPIEnd) > 0)
								break;
						}

						bfLT2 = bfLT;
					}
				}

				if(bfLT2 != null)
					bfLT = bfLT2;
				else
					bfLT = bfLT3;

				// A directory link with a canonical target replaces the prefix with that target,
				// which is looked up in DESCENDING_JOB_ORDER among Current and jobs up to iPIEnd.
				// A target that is itself a directory link is resolved again recursively.
				// sReferedPath records visited paths, so a loop of links is not followed twice.
				if(bfLT != null && bfLT.isFileSystemObjectToDir())
				{
					String sLinkToPath = bfLT.getFileSystemObjectTargetCanonicalPath();
					if(sLinkToPath != null && sLinkToPath.length() > 0)
					{
						sLinkPath = sPath;
						sPath = sLinkToPath;
						if(listJobNames2 == null)
						{
							listJobNames2 = new ArrayList(listJobNames);
							Collections.sort(listJobNames2, DESCENDING_JOB_ORDER);
						}

						BackupFile bfLT4 = null;
						for(Iterator it2 = listJobNames2.iterator(); it2.hasNext() && bfLT4 == null;)
						{
							String sJobName = (String) it2.next();

							if(!"Current".equals(sJobName) && sJobName.compareTo(iPIEnd) > 0)
								continue;

							bfLT4 = findBackupFile(sJobName, sPath, "T", "");
							if(bfLT4 == null)
								continue;

							if(bfLT4.isFileSystemObjectToDir())
							{
								if(sReferedPath.contains(bfLT4.getFullPath()))
									continue;
								else
									sReferedPath.add(bfLT4.getFullPath());
								bfLT = bfLT4;
								// Check again, in case it is also a link
								sPath = resolvePath(bfLT.getFileSystemObjectTargetCanonicalPath(), iPIEnd, listJobNames, sReferedPath);
								break;
							}
						}
					}
				}

				// Nothing found at this prefix from iPIEnd on: the unextended prefix is looked up
				// in jobs before iPIEnd. Its link target, or its own path, plus the part is kept
				// if a directory entry exists there in a job from iPIEnd on, without duplicates.
				// With no hit, the prefix is dropped.
				if(bfLT == null)
				{
					// Look for the part under the targets found in the earlier jobs
					for(Iterator it2 = listJobNames.iterator(); it2.hasNext();)
					{
						String sJobName = (String) it2.next();

						if(sJobName.compareTo(iPIEnd) >= 0)
							break;

						BackupFile bf = findBackupFile(sJobName, sLinkPath, "T", "");
						if(bf == null)
							continue;

						// Compare the processed part and the link path
						String sLinkPath2 = bf.isFileSystemObjectToDir() ? bf.getFileSystemObjectTargetCanonicalPath() : bf.getFullPath();
						if(!sLinkPath2.equals(sLinkPath))
						{
							if(!sLinkPath2.endsWith(sSeparator))
								sLinkPath2 += sSeparator;
							sLinkPath2 += sPart;

							for(Iterator it3 = listJobNames.iterator(); it3.hasNext() && bfLT == null;)
							{
								String sJobName2 = (String) it3.next();

								if(sJobName2.compareTo(iPIEnd) < 0)
									continue;

								bfLT = findBackupFile(sJobName2, sLinkPath2, "T", "");
								if(bfLT != null)
								{
									if(!arrPaths2.contains(sLinkPath2))
										arrPaths2.add(sLinkPath2);

									// Just get the first one
									break;
								}
							}
						}
					}
				}
				else
				{
					arrPaths2.add(sPath);
				}

			}

			arrPaths1 = arrPaths2;
		}

		// The first surviving prefix is the result. When every prefix was dropped, the original
		// path is returned.
		if(arrPaths1.size() > 0)
			sNewPath = (String) arrPaths1.get(0);
		else
			sNewPath = sFullPath;

		return sNewPath;
	}

	/**
	 * Split path into its levels, from the root
	 */
	public static ArrayList splitPathParts(String sFullPath)
	{
		// Null or empty input gives an empty list.
		ArrayList arrPaths = new ArrayList();

		if(sFullPath == null || sFullPath.equals(""))
			return arrPaths;

		String s = "";
		String previousPath = "";

		// Pushes the path and each parent from getParent until it returns null, then pops from the
		// root down, cutting each level after the previous one plus one separator. If getParent
		// yields /a/b, /a, / and then null for /a/b/c, the result is /, a, b, c.
		PathStack stack = new PathStackImpl();
		stack.push(sFullPath);

		previousPath = sFullPath;

		while((s = BackupFile.getParent(previousPath)) != null)
		{
			stack.push(s);
			previousPath = s;
		}

		int startPoint = 0;
		while((s = (String) stack.pop()) != null)
		{
			arrPaths.add(s.substring(startPoint));
			startPoint = s.length();
			if(!s.endsWith("/") && !s.endsWith("\\"))
				startPoint++;
		}

		return arrPaths;
	}

	/**
	 * Find the checksum file of the path
	 *
	 * @param sType
	 *          LAST for the last checksum file, otherwise the full one
	 * @param backupJob
	 *          restricts the search to this job when it is a job name
	 */
	public BackupFile findBackupFile2(String runInBackupJob, String sFullPath, String sType, String backupJob)
	{
		BackupFile bfBest = null;
		BackupFile bfLast = null;

		if(sFullPath == null)
			return null;

		BackupFile bfLink = null;
		boolean bCurrentTest = false;

		// A backupJob of four digits followed by five dash-separated two-digit groups is taken as
		// a job name, and the search is restricted to entries of that job. Anything else,
		// including null, searches all jobs.
		if(backupJob != null && backupJob.matches("\\d{4}(-\\d{2}){5}"))
		{
			bCurrentTest = true;
		}

		Iterable c = findBackupFiles(runInBackupJob, sFullPath, "F");
		for(Iterator iter = c.iterator(); iter.hasNext();)
		{
			BackupFile bf = (BackupFile) iter.next();

			// Entries no longer in the index are skipped.
			if(!bf.isInIndex() || bCurrentTest && !backupJob.equals(bf.getBackupJob()))
				continue;

			// A full checksum, or a link to one, becomes both the best and the last answer.
			if(bf.isFullChecksumFile() || bf.isLink2FullChecksum())
			{
				bfBest = bf;
				bfLast = bf;
			}
			else if(bf.isDeltaChecksumFile() || bf.isLink2DeltaChecksum())
			{
				String bfType = "D";
				if(bf.isLink2DeltaChecksum())
					bfType = "LD";
				// For a delta checksum, the matching delta (D, or LD for a link) in the same
				// run-in job and backup job is looked up, falling back to type I.
				BackupFile bfDelta = findBackupFile(bf.getInBackupJob(), bf.getFullPath(), bfType, bf.getBackupJob());
				if(bfDelta == null)
					bfDelta = findBackupFile(bf.getInBackupJob(), bf.getFullPath(), "I", bf.getBackupJob());

				// A delta whose checksum is -2L is remembered in bfLink instead of becoming last.
				// Later delta checksums become last only if their delta's chain does not lead to
				// that remembered delta.
				if(bfDelta != null && bfDelta.getCheckSum() == -2L)
				{
					bfLink = bfDelta;
				}
				else
				{
					if(bfLink != null && bfDelta != null)
					{
						if(!isLinkedToBackupFile(bfDelta, bfLink))
						{
							bfLast = bf;
						}
					}
					else
					{
						bfLast = bf;
					}

				}

			}

		}
		// LAST returns the last qualifying checksum, which may be null. Otherwise the full
		// checksum is returned, falling back to a search of the whole listing for the path.
		if("LAST".equals(sType))
			return bfLast;
		if(bfBest == null)
			bfBest = findFullBackupByPath(sFullPath);
		return bfBest;
	}

	/**
	 * Find the checksum file of the full backup file of the path
	 */
	private BackupFile findFullBackupByPath(String sFullPath)
	{
		BackupFile bf2 = null;

		// Same listing as findFullBackupFile, but returns a checksum entry: C for a full entry, LC
		// for a link to a full. For a link to a delta, the search restarts at the target's path.
		Collection files = pageFiles(FileOps.getParentPath(sFullPath), new NameFilter(), 0, -1, sFullPath, false, "", "").getItems();
		for(Iterator it = files.iterator(); it.hasNext();)
		{
			BackupFile aFile = (BackupFile) it.next();
			if(sFullPath.equals(aFile.getFullPath()))
			{
				if(aFile.isFullBackupFile())
				{
					bf2 = findBackupFile(aFile.getInBackupJob(), sFullPath, "C", aFile.getBackupJob());
					break;
				}
				else if(aFile.isLink2Full())
				{
					bf2 = findBackupFile(aFile.getInBackupJob(), sFullPath, "LC", aFile.getBackupJob());
					break;
				}
				else if(aFile.isLink2Delta())
				{
					BackupFileLink bfl = BackupFileLink.parseLink(aFile.getTarget());
					bf2 = findFullBackupByPath(bfl.path);
					break;
				}
			}
		}

		return bf2;
	}

	/**
	 * Test if any delta file was made from the full backup file
	 */
	public boolean hasDeltaForFull(BackupFile bf)
	{
		// Only full or link-to-full entries can have deltas counted here.
		if(!bf.isFullBackupFile() && !bf.isLink2Full())
			return false;

		String sFullPath = bf.getFullPath();

		Collection files = pageFiles(FileOps.getParentPath(sFullPath), new NameFilter(), 0, -1, sFullPath, false, "", "").getItems();

		boolean bHasDelta = false;
		for(Iterator it = files.iterator(); it.hasNext();)
		{
			BackupFile aFile = (BackupFile) it.next();
			if(sFullPath.equals(aFile.getFullPath()))
			{
				// Full, checksum-pair and link-checksum entries are skipped. A delta or link to a
				// delta from the same or a later job counts when its full backup job equals the
				// full's backup job.
				if(aFile.isFullBackupFile() || aFile.isChecksumPairFile())
				{

				}
				else if(aFile.isLinkChecksumFile())
				{

				}
				else if(aFile.getBackupJob().compareTo(bf.getBackupJob()) >= 0)
				{
					if(aFile.isDeltaFile() || aFile.isLink2Delta())
					{
						if(aFile.getFullBackupJob().equals(bf.getBackupJob()))
						{
							bHasDelta = true;
							break;
						}
					}
				}
			}
		}

		return bHasDelta;
	}

	/**
	 * Collect a page of backup files from the iterator
	 */
	private TimedCollection buildPage(Iterator bfli, long iOffset, long iPageSize, String fileType)
	{
		// Returns the page together with a count of entries scanned. A page size of -1 returns
		// everything. A size of 0 collects nothing and scans until the count reaches the offset,
		// reading at least one entry. Positive sizes collect the entries from offset to offset
		// plus size minus one.
		long iCount = 0;

		ArrayList collection = null;

		if(iPageSize > 0)
			collection = new ArrayList((int) iPageSize);
		else
			collection = new ArrayList();

		boolean bInsert = false;
		if(iPageSize == 0)
		{
			bInsert = false;
		}
		else
		{
			bInsert = (iCount < iOffset + iPageSize);
		}

		// An offset of -1 asks for the last page. Entries are collected from the start and the
		// collection is cleared each time it fills. With page size 10, 25 entries leave entries 21
		// to 25 and 20 entries leave 11 to 20. The scan then runs to the end of the iterator.
		boolean bSpecial = (iOffset == -1);
		boolean bEnd = false;

		boolean bShowAll = (iPageSize == -1);

		boolean bAlreadyEnd = false;

		if(bShowAll)
		{
			bInsert = true;
		}
		else if(iOffset < -1)
		{
			// Offsets below -1 collect nothing and only count, from offset 0.
			iOffset = 0;
			bAlreadyEnd = true;
		}

		while(bfli.hasNext() && !bEnd)
		{
			BackupFile aFile = (BackupFile) bfli.next();

			// For DIR listings the scan stops at the first non-directory, so directory entries
			// after a file are not reached.
			if("DIR".equals(fileType) && !aFile.isDir())
				break;

			if(!bShowAll && bInsert && bSpecial && collection.size() >= iPageSize)
			{
				// keep only the last page
				collection.clear();
			}
			if((iCount >= iOffset || bSpecial) && bInsert && !bAlreadyEnd)
			{
				collection.add(aFile);
			}
			iCount++;

			// Scanning stops at the offset plus ten pages. Offset 20 with size 10 collects entries
			// 21 to 30 and stops after 120 entries.
			if(iPageSize >= 0 && !bSpecial)
			{
				bEnd = (iCount >= iOffset + iPageSize * 10L);
				bInsert = (iCount < iOffset + iPageSize);
			}

		}
		// A scan cut off at that limit returns its count negated, e.g. -120, even if no entries
		// remained.
		if(iPageSize > 0 && bEnd)
		{
			// a negative count marks that the listing was cut off
			iCount *= -1;
		}

		return new TimedCollection(collection, iCount);

	}

	/**
	 * Set the next job of the backup file, keeping its last modified time
	 */
	private void setNextJob(BackupFile wrapper, String nextJob) throws IOException
	{
		// Records the next job in the header and index while keeping the physical file's
		// modification time. Any captured time other than -1 is restored.
		ClientContext clientContext = getLocalFs();
		File f = wrapper.getFile();
		long originalLastModified = -1;

		boolean bExist = clientContext != null ? clientContext.exists(f.getAbsolutePath()) : FileOps.exists(f.getAbsoluteFile());
		if(f != null && bExist)
		{
			originalLastModified = FileOps.getLastModified(f);
		}

		wrapper.setNextByJob(nextJob);

		writeBackupFileHeader(wrapper, rpsSenderConfig, clientContext);

		saveBackupFileIndex(wrapper);

		if(originalLastModified != -1)
		{
			if(clientContext != null)
			{
				clientContext.setLastModified(f.getAbsolutePath(), originalLastModified);
			}
			else
			{
				FileOps.setLastModified(f.getAbsoluteFile(), originalLastModified);
			}
		}

	}

	/**
	 * Collect the backup files of the delta chain of the same path by recursive
	 * scan.
	 */
	@SneakyThrows
	public void collectDeltaChain(String dayAnchor, String runInBackupJob, ArrayList entrySet, BackupFile anchor, String anchorPath, String targetBackupJob,
																boolean bNoDupCHK)
	{
		// @SneakyThrows lets checked exceptions from the lookups propagate without a throws
		// clause. The chain is gathered into entrySet from entries at anchorPath that are older
		// than targetBackupJob, until a full entry is reached.
		String fullPath = anchorPath;
		// All entries at the path, with tree view on. bContainsFull decides whether links to
		// deltas are followed.
		Collection listDelta = pageFiles(dayAnchor, new NameFilter(), 0, -1, fullPath, false, "", "", true).getItems();
		boolean bContainsFull = containsFullBackup(new ArrayList(listDelta));

		for(Iterator it2 = listDelta.iterator(); it2.hasNext();)
		{
			BackupFile entry = (BackupFile) it2.next();

			if(!fullPath.equals(entry.getFullPath()))
				continue;

			if(entry.isChecksumPairFile() || entry.isLinkChecksumFile())
				continue;

			// With no full entry at this path, the first link to a delta hands the walk to its
			// target's path and job, and this level ends.
			if(entry.isLink2Delta() && !bContainsFull)
			{
				BackupFile linkedEntry = getBackupFileByRef(entry.getTarget());
				collectDeltaChain(dayAnchor, runInBackupJob, entrySet, linkedEntry, linkedEntry.getFullPath(), linkedEntry.getBackupJob(), bNoDupCHK);
				break;
			}

			// Entries from targetBackupJob or later are skipped, so only older versions join the
			// chain.
			if(targetBackupJob.compareTo(entry.getBackupJob()) <= 0)
				continue;

			// When only the anchor is in the set and it links to an incremental delta, entries
			// outside its full backup job are ignored.
			if(entrySet.size() == 1 && anchor.isLink2IncDelta() && !anchor.getFullBackupJob().equals(entry.getBackupJob()))
				continue;

			// A D entry adds itself and the full it was made from, matched by full backup job.
			// Once the set holds a full entry, the walk ends. With bNoDupCHK each entry's checksum
			// is added just before it. Entries already reached through a link in the set are not
			// added again.
			if("D".equals(entry.getType()))
			{
				if(!isReferencedByLink(entry, entrySet))
				{
					// Get the full date, for check, as full file or delta chk file
					if(bNoDupCHK)
						addFullBackupFor(entry, entrySet);

					if(targetBackupJob.compareTo(entry.getBackupJob()) != 0)
						entrySet.add(entry);
				}

				// the delta file is created based on this full file
				BackupFile btemp = findFullBackupIn(entry.getFullBackupJob(), fullPath, listDelta);
				if(btemp != null && !isReferencedByLink(btemp, entrySet))
				{
					if(bNoDupCHK)
						addFullBackupFor(btemp, entrySet);

					entrySet.add(btemp);
				}

				if(containsFullBackup(entrySet))
					return;
			}

			// A full or link-to-full entry ends this level.
			if(entry.isFullBackupFile() || entry.isLink2Full())
			{
				if(!isReferencedByLink(entry, entrySet))
				{
					if(bNoDupCHK)
						addFullBackupFor(entry, entrySet);

					if(targetBackupJob.compareTo(entry.getBackupJob()) != 0)
						entrySet.add(entry);
				}

				break;
			}
			else if(entry.isLink2Delta() && !bContainsFull)
			{
				if(!isReferencedByLink(entry, entrySet))
				{
					if(bNoDupCHK)
						addFullBackupFor(entry, entrySet);

					if(targetBackupJob.compareTo(entry.getBackupJob()) != 0)
						entrySet.add(entry);
				}

				BackupFile linkedEntry = getBackupFileByRef(entry.getTarget());
				collectDeltaChain(dayAnchor, runInBackupJob, entrySet, linkedEntry, linkedEntry.getFullPath(), linkedEntry.getBackupJob(), bNoDupCHK);

				break;
			}
			else
			{
				// Any other entry is added and the walk continues with the next one.
				if(!isReferencedByLink(entry, entrySet))
				{
					if(bNoDupCHK)
						addFullBackupFor(entry, entrySet);

					if(targetBackupJob.compareTo(entry.getBackupJob()) != 0)
						entrySet.add(entry);
				}

			}

		}
	}

	/**
	 * Find the checksum file of a full, delta, incremental or full link file
	 */
	public BackupFile findCheckSumOfFile(BackupFile backup)
	{
		BackupFile bf = null;
		// Type code 2 maps to a C entry, 4 and 5 to CD, and 7 to LC, each looked up with the
		// entry's run-in job, path and backup job. Any other code returns null.
		if(2 == backup.getTypeCode())
		{
			bf = findBackupFile(backup.getInBackupJob(), backup.getFullPath(), "C", backup.getBackupJob());
		}
		if(4 == backup.getTypeCode() || 5 == backup.getTypeCode())
		{
			bf = findBackupFile(backup.getInBackupJob(), backup.getFullPath(), "CD", backup.getBackupJob());
		}
		if(7 == backup.getTypeCode())
		{
			bf = findBackupFile(backup.getInBackupJob(), backup.getFullPath(), "LC", backup.getBackupJob());
		}

		return bf;
	}

	/**
	 * True as soon as one entry is a full backup or a link to one. An empty list gives false.
	 */
	public boolean containsFullBackup(ArrayList list)
	{
		boolean bContainFull = false;

		for(Iterator it = list.iterator(); it.hasNext();)
		{
			BackupFile bf2 = (BackupFile) it.next();
			if(bf2.isFullBackupFile() || bf2.isLink2Full())
			{
				bContainFull = true;
				break;
			}
		}
		return bContainFull;
	}

	/**
	 * Test if a link file of the set refers to the backup file
	 */
	private static boolean isReferencedByLink(BackupFile backup, ArrayList entrySet)
	{
		boolean bRet = false;

		for(Iterator it = entrySet.iterator(); it.hasNext();)
		{
			BackupFile bf = (BackupFile) it.next();
			if(bf.isLinkFile())
			{
				// A backup with no reverse links is not matched by any link.
				if("".equals(backup.getReverseLink()))
					continue;

				BackupFileLink bfl = BackupFileLink.parseLink(bf.getTarget());
				String fromJob = bfl.sourceJob;
				String toJob = bfl.targetJob;
				String filePath = bfl.path;
				String fileType = bfl.extra;

				// A match needs all four parts of the link's target string to name the backup:
				// run-in job, backup job, path and type.
				if(fromJob.equals(backup.getInBackupJob()) && toJob.equals(backup.getBackupJob()) && filePath.equals(backup.getFullPath())
					&& fileType.equals(backup.getType()))
				{
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}

	/**
	 * Returns the first full or link-to-full entry at the path whose full backup job equals
	 * fullDate, or null.
	 */
	private static BackupFile findFullBackupIn(String fullDate, String fullPath, Collection listDelta)
	{
		for(Iterator it2 = listDelta.iterator(); it2.hasNext();)
		{
			BackupFile btemp = (BackupFile) it2.next();
			if(fullPath.equals(btemp.getFullPath()))
			{
				if((btemp.isFullBackupFile() || btemp.isLink2Full()) && fullDate.equals(btemp.getFullBackupJob()))
				{
					return btemp;
				}
			}
		}
		return null;
	}

	/**
	 * Add the checksum file of the backup file to the set
	 */
	private void addFullBackupFor(BackupFile entry, ArrayList entrySet)
	{
		// Adds the checksum entry found by findCheckSumOfFile, if there is one.
		BackupFile bf = findCheckSumOfFile(entry);
		if(bf != null)
			entrySet.add(bf);
	}

	/**
	 * Test if the delta chain of the descendant leads to the anchor
	 */
	public boolean isLinkedToBackupFile(BackupFile descendant, BackupFile anchor)
	{
		// A full or link-to-full descendant returns false at once.
		if(descendant.isFullBackupFile() || descendant.isLink2Full())
			return false;

		ArrayList entrySet = new ArrayList();
		ArrayList set = new ArrayList();
		entrySet.add(descendant);
		// The chain is collected with the descendant already in the set, so the first entry
		// examined is the descendant itself.
		collectDeltaChain(getHomeDir().getAbsolutePath(), getBackupSetId(), entrySet, descendant, descendant.getFullPath(), descendant.getBackupJob(), false);

		Iterator it = entrySet.iterator();
		if(it.hasNext())
		{
			BackupFile cursor = (BackupFile) it.next();
			// A full backup file stops the collection
			if(cursor.isFullBackupFile() || cursor.isLink2Full())
			{
				set.add(cursor);
			}
			// The not full backup file must stop at D type
			else if("D".equals(cursor.getType()) || cursor.isLink2DiffDelta())
			{
				// A D entry, or a link to a differential delta, is compared together with the
				// first full entry of its chain. Without such an entry the answer is false.
				BackupFile updated = findFirstFullBackup(entrySet);
				if(updated == null)
					return false;

				set.add(cursor);
				set.add(updated);
			}
			else
			{
				// Otherwise the chain must hold more than the descendant. The walk then follows
				// full backup jobs through the set, adding each entry whose backup job equals the
				// current entry's full backup job.
				if(!it.hasNext())
					return false;
				set.add(cursor);
				for(Iterator it2 = entrySet.iterator(); it2.hasNext();)
				{
					BackupFile cursor2 = (BackupFile) it2.next();
					if(cursor2.getBackupJob().equals(cursor.getFullBackupJob()))
					{
						set.add(cursor2);
						cursor = cursor2;
					}
				}
			}
		}

		for(Iterator it3 = set.iterator(); it3.hasNext();)
		{
			BackupFile cursor = (BackupFile) it3.next();
			String origin1 = cursor.getInBackupJob();
			String origin2 = cursor.getBackupJob();
			String origin3 = cursor.getType();

			// Link entries are compared through their target. The path is not part of the
			// comparison, only run-in job, backup job and type.
			if(cursor.isLinkFile())
			{
				BackupFileLink bfl = BackupFileLink.parseLink(cursor.getTarget());
				origin1 = bfl.sourceJob;
				origin2 = bfl.targetJob;
				origin3 = bfl.extra;
			}

			if(origin1.equals(anchor.getInBackupJob()) && origin2.equals(anchor.getBackupJob()) && origin3.equals(anchor.getType()))
			{
				return true;
			}
		}
		return false;

	}

	private BackupFile findFirstFullBackup(ArrayList entrySet)
	{
		for(Iterator it = entrySet.iterator(); it.hasNext();)
		{
			BackupFile cursor = (BackupFile) it.next();
			if(cursor.isFullBackupFile() || cursor.isLink2Full())
			{
				return cursor;
			}
		}
		return null;
	}

	/**
	 * <p>Move file</p>
	 * @param dayAnchor   must not be null
	 * @param sPath       must not be null
	 * @param sNewPath    must not be null
	 */
	public long moveFile(String dayAnchor, String sPath, String sNewPath, String sBackupJob, String sFilePermission, String sLinkInfo, String sRunInBackupJob,
											 FileLists fileLists) throws IOException
	{
		long totalSize = 0;
		// The latest Current entry at sPath anchors the move, and it must exist.
		BackupFile anchorEntry = findLatestFileAtPath("Current", sPath);
		if(anchorEntry == null)
		{
			// it should be there
			String sMessage = "[BackupSet.doMovedFile] Backup File not found. File='" + sPath + "'";
			throw new BfsException(sMessage);
		}

		NameFilter pattern = new NameFilter();
		// Every Current entry at exactly sPath is processed. Other paths matched by the pattern
		// are skipped.
		BackupFileIterator fli = listFilesByPath("Current", FileOps.getParentPath(sPath), pattern, sPath);

		while(fli.hasNext())
		{
			BackupFile backupFile = (BackupFile) fli.next();
			if(!sPath.equals(backupFile.getFullPath()))
				continue;

			String sType = backupFile.getType();
			String sPI = backupFile.getBackupJob();
			try
			{
				BackupFile targetFile = backupFile;
				if(backupFile.isLinkFile())
				{
					targetFile = getBackupFileByRef(backupFile.getTarget());
				}

				// A link is created at the old path with dayAnchor as run-in job and exist-after,
				// and the entry's own job as backup job. It points at the entry, or at the target
				// for a link, and is hidden in dayAnchor when the entry was not listed.
				createLinkNewPath(backupFile.getBackupJob(), "", sPath, dayAnchor, backupFile.getFilePermission(), backupFile.getExtType(), backupFile.getActualOrgFileSize(),
					dayAnchor, fileLists, targetFile);
				if(!shouldNotRemove(backupFile))
				{
					markNotListed(dayAnchor, sPI, sPath, backupFile.isChecksumPairFile() ? "LC" : "LD");
				}

				// move the file which are using the reference file
				if(isDeltaOfOtherJob(anchorEntry, backupFile))
				{
					// As in copyFile, moves of another job's deltas under a delta-like anchor go
					// to a throwaway FileLists and are hidden afterwards.
					moveBackupFileCore("Current", sPath, "Current", sNewPath, sType, sPI, "Current", new FileLists(), false, false);
				}
				else
				{
					moveBackupFileCore("Current", sPath, "Current", sNewPath, sType, sPI, "Current", fileLists, false, false);
				}

				updateLinkInfo("Current", "Current", sPath, sNewPath, backupFile);

				if(isDeltaOfOtherJob(anchorEntry, backupFile))
					markNotListed("Current", sPI, sNewPath, sType);

				// Entries of the anchor's job take the new permission at the new path and move
				// into the dayAnchor job. Unlike copyFile, the loop does not stop at them.
				if(backupFile.getBackupJob().equals(anchorEntry.getBackupJob()))
				{
					setPermissionIfChanged("Current", sPI, sNewPath, sType, sFilePermission);
					moveBackupJob("Current", sPI, sNewPath, sType, dayAnchor);
				}

			}
			catch(BfsValidationException bve)
			{
				removeBackupFileIndex(sPath, "Current", sType, sPI);
				fileLists.addError(new BfsValidationException("Backup File index is removed. " + bve.getMessage()));
			}
		}

		// Recorded files are ordered by backup job before returning.
		fileLists.orderByBackupJob();
		return totalSize;
	}

	/**
	 * Hide the backup file from listing
	 */
	private void markNotListed(String backupJob, String sPI, String sFullPath, String sType) throws IOException
	{
		// No-op when the entry is missing or already hidden. Otherwise exist-after is set to the
		// constant shown, which compares after job names of the form matched in findBackupFile2,
		// and the header and index are rewritten.
		ClientContext clientContext = getLocalFs();
		BackupFile dupBack = findBackupFile(backupJob, sFullPath, sType, sPI);
		if(dupBack == null)
			return;

		if(!dupBack.shouldBeListed())
			return;

		dupBack.setExistAfter("9999-01-01-00-00-00");

		writeBackupFileHeader(dupBack, rpsSenderConfig, clientContext);
		saveBackupFileIndex(dupBack);

	}

	/**
	 * True when bf is a delta or link to a delta and bf2 comes from a different backup job.
	 */
	private boolean isDeltaOfOtherJob(BackupFile bf, BackupFile bf2)
	{
		return isDeltaLike(bf) && !bf2.getBackupJob().equals(bf.getBackupJob());

	}

	/**
	 * @return true if the backup file is a delta file or a link to a delta file
	 */
	private boolean isDeltaLike(BackupFile backupFile)
	{
		return backupFile.isDeltaFile() || backupFile.isLink2Delta();
	}

	/**
	 * True for listed entries. Callers hide a new link only when this is false.
	 */
	private boolean shouldNotRemove(BackupFile backupFile)
	{
		return backupFile.shouldBeListed();
	}

	/**
	 * Move the backup file into the given backup job, renaming its physical file
	 */
	private void moveBackupJob(String sRunInBackupJob, String sPI, String sFullPath, String sType, String dayAnchor) throws IOException
	{
		ClientContext clientContext = getLocalFs();
		// Does nothing when the entry is missing or already belongs to dayAnchor.
		BackupFile bfNew = findBackupFile(sRunInBackupJob, sFullPath, sType, sPI);
		if(bfNew == null)
			return;

		if(sPI.equals(dayAnchor))
			return;

		String oldFile = bfNew.getFile().getAbsolutePath();
		// The index entry is removed under its old key before the backup job changes, and it is
		// re-added under the new key below.
		removeFromIndex(bfNew.getInBackupJob(), bfNew);
		bfNew.setBackupJob(dayAnchor);
		String newFile = bfNew.getBSetPath() + File.separator + bfNew.getHashedPath() + File.separator + bfNew.getHashedName();
		// Non-full files are renamed by replacing the middle dot-separated part of their name with
		// dayAnchor. For dayAnchor J2, abc.J1.D becomes abc.J2.D, so the name must have at least
		// three parts. A full file keeps its hashed name and also takes dayAnchor as full backup
		// job.
		if(!bfNew.isFullBackupFile())
		{
			String[] fileName = com.ixdaria.afc.util.StringUtil.split(bfNew.getFile().getName(), ".");
			newFile = bfNew.getBSetPath() + File.separator + bfNew.getHashedPath() + File.separator + fileName[0] + "." + dayAnchor + "." + fileName[2];
		}
		else
		{
			bfNew.setFullBackupJob(dayAnchor);
		}
		bfNew.setExistAfter(dayAnchor);
		bfNew.setFile(new File(newFile));
		// The physical move happens after the File reference is updated. Re-indexing ignores a
		// path error, and then the header is rewritten.
		if(clientContext == null)
			FileOps.move(new File(oldFile), new File(newFile));
		else
			clientContext.rename(oldFile, newFile);

		try
		{
			addBackupFileCore(bfNew.getInBackupJob(), bfNew, true, false, false, true, true);
		}
		catch(BfsPathException ex)
		{

		}
		writeBackupFileHeader(bfNew, rpsSenderConfig, clientContext);

		// Each link in the reverse list is re-targeted to the new job. Links whose job or delta is
		// gone are skipped.
		if("".equals(bfNew.getReverseLink()))
			return;
		ArrayList listReference = LinkReferenceList.parse(bfNew.getReverseLink());
		for(Iterator iterator = listReference.iterator(); iterator.hasNext();)
		{
			BackupFileLink entry = (BackupFileLink) iterator.next();

			BackupFile backupLD = null;
			try
			{
				backupLD = getTargetBackupFile(entry);
			}
			catch(BfsBackupJobException be)
			{
				// backup job had been deleted, try next
				continue;
			}
			catch(BfsDeltaException e)
			{
				// backup job had been deleted, try next
				continue;
			}

			backupLD.setTarget(buildReferenceString(bfNew.getInBackupJob(), bfNew.getBackupJob(), bfNew.getFullPath(), bfNew.getType()));

			writeBackupFileHeader(backupLD, rpsSenderConfig, clientContext);
			saveBackupFileIndex(backupLD);
		}

	}

	public void writeFileTreeInfo(String sFullPath, String iPIEnd, String type, ArrayList fileList, Writer writer) throws IOException
	{
		// listJobNames keeps Current and the jobs from iPIEnd on, newest first, for the
		// first-match lookups below.
		Collection jobNames = listJobNames();
		Collections.sort((List) jobNames, DESCENDING_JOB_ORDER);

		Collection listJobNames = new ArrayList();
		for(Iterator it = jobNames.iterator(); it.hasNext();)
		{
			String str = (String) it.next();

			if(str.compareTo("Current") == 0)
				listJobNames.add(str);
			else if(str.compareTo(iPIEnd) >= 0)
				listJobNames.add(str);
		}

		// For non-directory types, the F entries of Current and iPIEnd are gathered. If iPIEnd has
		// none, those of every job after it except Current are added instead.
		if(!"T".equals(type))
		{
			BackupFileList test1 = listBackupFiles("Current", sFullPath, "F", false);
			BackupFileList test2 = listBackupFiles(iPIEnd, sFullPath, "F", false);
			if(test2.isEmpty())
			{
				for(Iterator it = jobNames.iterator(); it.hasNext();)
				{
					String str = (String) it.next();
					if(str.compareTo(iPIEnd) > 0)
					{
						if(!"Current".equals(str))
							test1.addAll(listBackupFiles(str, sFullPath, "F", false));
					}
				}
			}
			else
			{
				test1.addAll(test2);
			}

			// Incomplete entries are skipped. Data entries up to iPIEnd go to fileList. The first
			// link entry is added with its whole delta chain up to iPIEnd and ends the scan; a
			// failure there is reported, not thrown.
			for(Iterator it = test1.iterator(); it.hasNext();)
			{
				BackupFile b = (BackupFile) it.next();
				if(!b.isCompleted())
					continue;

				if(!b.isLinkFile())
				{
					// only files up to the target date, without checksum files
					if(!b.isChecksumPairFile() && !b.isDeltaChecksumFile() && !b.isLinkChecksumFile())
					{
						if(b.getBackupJob().compareTo(iPIEnd) <= 0)
							fileList.add(b);
					}
				}
				else
				{
					// If backup file is Link, scan all reference chain and
					// combine the result
					try
					{
						String sBackupPath = getHomeDir().getAbsolutePath();
						fileList.add(b);
						collectDeltaChain(sBackupPath, getBackupSetId(), fileList, b, sFullPath, iPIEnd, false);
					}
					catch(Exception e)
					{
						BfsException bfse = new BfsException("[doGetFileTreeInfoPIT]", e);
						eventSource.fireSystemErrorEvent(bfse);
					}
					break;
				}
			}
			// With nothing collected, the first matching directory entry is written instead.
			// Otherwise the collected list is written as a tree when a writer is given.
			if(fileList.isEmpty())
			{
				try
				{
					writeFirstMatch(listJobNames, sFullPath, "T", iPIEnd, fileList, writer);
				}
				catch(Exception e)
				{
					BfsException bfse = new BfsException("[doGetFileTreeInfoPIT]", e);
					eventSource.fireSystemErrorEvent(bfse);
				}
			}
			else
			{
				if(writer != null)
				{
					writeFileTree(getBackupSetId(), writer, fileList, true);
				}
			}
		}
		else
		{
			// Directory requests go straight to writeFirstMatch with the given type.
			try
			{
				writeFirstMatch(listJobNames, sFullPath, type, iPIEnd, fileList, writer);
			}
			catch(Exception e)
			{
				BfsException bfse = new BfsException("[doGetFileTreeInfoPIT]", e);
				eventSource.fireSystemErrorEvent(bfse);
			}
		}
	}

	/**
	 * Write or collect the first backup file found in the jobs
	 *
	 * @return true if a backup file is found
	 */
	protected boolean writeFirstMatch(Collection listJobNames, String sFullPath, String type, String iPIEnd, ArrayList fileList, Writer writer)
		throws IOException
	{
		boolean bFound = false;

		for(Iterator it = listJobNames.iterator(); it.hasNext();)
		{
			String str = (String) it.next();

			// For T the job bound is cleared, so the first job in listJobNames holding the path
			// wins whatever its backup job.
			if(type.equals("T"))
				iPIEnd = "";

			BackupFile b = findBackupFile(str, sFullPath, type, iPIEnd);
			if(b == null)
			{
				continue;
			}
			else
			{
				bFound = true;
			}
			// A found entry is written when there is a writer, otherwise added to fileList. Only
			// the first match is used.
			if(writer != null)
			{
				RestoreXmlWriter.writeFileEntryDefault(writer, getBackupSetId(), b);
			}
			else if(fileList != null)
			{
				fileList.add(b);
			}
			break;
		}

		// An F search with no hit tries each job again with type LD, keeping the original iPIEnd.
		if(!bFound && "F".equals(type))
		{
			String keyedInType = "LD";
			for(Iterator it = listJobNames.iterator(); it.hasNext();)
			{
				String str = (String) it.next();

				BackupFile b = findBackupFile(str, sFullPath, keyedInType, iPIEnd);
				if(b == null)
					continue;

				bFound = true;

				if(writer != null)
				{
					RestoreXmlWriter.writeFileEntryDefault(writer, this.getBackupSetId(), b);
				}
				else if(fileList != null)
				{
					fileList.add(b);
				}

				break;
			}

		}
		return bFound;

	}

	/**
	 * Write each backup file of the list together with the one after it
	 */
	public static void writeFileTree(String userName, Writer writer, ArrayList fileList, boolean withExtra)
		throws IOException
	{
		// Needs a non-empty list. The last entry is paired with a copy of the first entry that has
		// job and crypto Dummy, type F and size 0. Each entry is written with the one after it, so
		// [A, B, C] gives A with B, B with C, and C with the dummy.
		BackupFile previousLinkObject = new BackupFile(((BackupFile) fileList.get(0)));
		BackupFile sourceWrapper = previousLinkObject;
		sourceWrapper.setBackupJob("Dummy");
		sourceWrapper.setType("F");
		sourceWrapper.setCrypto("Dummy");
		sourceWrapper.setFileSize(0);

		int size = fileList.size();
		for(int ii = 0; ii < size; ii++)
		{
			BackupFile backupFile = (BackupFile) fileList.get(ii);
			BackupFile next = entryAfter(fileList, ii);
			if(next == null)
			{
				RestoreXmlWriter.writeDeltaFile(writer, userName, backupFile, sourceWrapper, withExtra);
				break;
			}
			else
			{
				RestoreXmlWriter.writeDeltaFile(writer, userName, backupFile, next, withExtra);
			}
		}
	}

	/**
	 * @return the entry after the index, or null if there is none
	 */
	public static BackupFile entryAfter(ArrayList list, int currentIndex)
	{
		// For [A, B, C], index 1 gives C and index 2 gives null.
		int nextIndex = currentIndex + 1;
		if(list.size() > nextIndex)
			return (BackupFile) list.get(nextIndex);
		return null;

	}
}
