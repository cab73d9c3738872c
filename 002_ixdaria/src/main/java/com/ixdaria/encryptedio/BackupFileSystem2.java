/*
 * Keeps the files of a backup set as versioned entries under per-job folders, with a "Current" job
 * beside the dated jobs, and pairs each stored file's header with an index record that
 * writeBackupHeader and persistBackupFile keep in step. Data comes in through writeBackupFile,
 * which streams a file behind a placeholder header and then rewrites the real header in place.
 * Moves, copies and permission changes leave link entries at the old place and add reverse links
 * on the target, so updateLinkInfo and renameBackupJob can repoint either side later. Listings
 * merge one iterator per job, page the merged stream with collectRange, and retry once through
 * resolveFilePath when a path sits behind a recorded directory link. Retention removes whole jobs,
 * and the volatile cancelled flag lets another thread stop the write and delta-count methods
 * early.
 */
package com.ixdaria.encryptedio;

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

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;

/**
 * <b>BackupFileSystem2</b> provides operations on the backup files of a
 * backup set.
 */
public class BackupFileSystem2 extends com.ixdaria.encryptedio.BackupFileSystem implements BackupEventSource
{
	private final static int bufferSize = AppConfig.compactMode ? 0x10 : 0x20;

	/**
	 * <code>debug</code> flag is determined by the system property
	 * <code>com.ixdaria.afc.bfs.BackupSetBasic.debug</code>.
	 */
	private static final String debugProperty3 = System.getProperty("com.ixdaria.afc.bfs.BackupSetBasic.debug");
	/**
	 * True only when the property text equals "true" in any letter case; an unset property gives
	 * null, which equalsIgnoreCase treats as no match, so the default is false.
	 */
	private static final boolean debug = "true".equalsIgnoreCase(debugProperty3);

	/**
	 * Volatile so that a cancel() from another thread is seen by writeBackupFile's copy loop and
	 * by the early checks of resetNumDeltaMade, alignChecksumByJob and incNumDeltaMade. Nothing in
	 * this class clears it again, so once it is set every later call of those methods returns at
	 * once.
	 */
	protected volatile boolean cancelled = false;

	protected DeltaEventSource helper = null;

	/**
	 * Drained by processQueue, which casts each polled item to BrafQueueEntry and closes or
	 * deletes the block file it names.
	 */
	private BackupLimiter queue = new BlockingLogQueue();

	private boolean pending = false;

	public BackupFileSystem2(String userName, String ownerName, String description, boolean isEncrypted,
	                         RpsSender sender, String debugLevel, com.ixdaria.afc.event.EventHandler handler)
	                             throws BfsCopyException, ConfigException
	{
		// Same as the eight-argument constructor, with null passed as the delegate handler.
		super(userName, ownerName, description, isEncrypted, sender, debugLevel, handler, null);
	}

	public BackupFileSystem2(String userName, String ownerName, String description, boolean isEncrypted,
	                         RpsSender sender, String debugLevel, com.ixdaria.afc.event.EventHandler handler,
	                         com.ixdaria.afc.event.EventHandler delegate) throws BfsCopyException, ConfigException
	{
		super(userName, ownerName, description, isEncrypted, sender, debugLevel, handler, delegate);
	}

	/**
	 * <code>cancel</code> cancels the ongoing backup operation.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * <code>isCancelled</code> checks if the ongoing backup operation has
	 * been cancelled.
	 *
	 * @return True if the ongoing backup operation has been cancelled
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * <code>writeBackupFile</code> writes the data of a file into the
	 * backup file system.
	 */
	public void writeBackupFile(String runInJob, String path,
	                            FileEntry bf, ByteCounter data,
	                            String parentPath, String oldFileExt,
	                            String newFileExt, com.ixdaria.afc.event.StatusEvent report) throws IOException
	{
		// A cancelled backup writes nothing at all, not even the index entry or the parent
		// directory entry.
		if (cancelled)
			return;
		// The null check is split so that the debug event goes out before the method returns with
		// nothing changed; without logging a null entry is dropped silently.
		if (bf == null && logEnabled)
		{
			eventSender.fireDebugEvent("BackupFile is null path = " + path);
		}
		if (bf == null)
			return;
		// Taken before any work, so the backup start time and last CRC check stored on the entry
		// show when the write began, not when it ended.
		long then = System.currentTimeMillis();

		String parentDir = FileEntry.getParent(path);

		// Delete duplicated backup file if found.
		FileEntry duplicateBackupFile = findBackupFile(runInJob, path, oldFileExt, bf.getBackupJob());
		// The lookup uses oldFileExt as the type and the entry's own backup job, so only an
		// earlier copy of the same kind from the same job is replaced. Its deletion is recorded in
		// a throwaway list, so callers get no record of it.
		if (duplicateBackupFile != null)
		{
			deleteBackupFileEntry(runInJob, duplicateBackupFile, new BackupFileList2(), false);
		}

		// Create parent directory entry
		createDirectoryEntry(runInJob, parentDir, parentPath, bf.getFilePermission(),
		                     bf.getExtType(), bf.getActualOrgFileSize());

		// Add file entry to database
		addBackupFileDirect(runInJob, bf);

		// Check if the parent directory exists on the file system
		java.io.File d = bf.getFile();
		// The folder created here is the parent of the backup file on disk, not of the source
		// path, and it is made through the proxy when one is set, otherwise on the local disk.
		java.io.File pd2 = d.getParentFile();
		FileSystemProxy proxy = getFileSystemProxy();

		boolean dirExists = false;
		if (proxy != null)
		{
			dirExists = proxy.exists(pd2.getPath());
		}
		else
		{
			dirExists = FileOps.exists(pd2);
		}

		if (!dirExists)
		{
			if (proxy != null)
			{
				proxy.mkdirs(pd2.getPath());
			}
			else
			{
				FileOps.mkdirs(pd2);
			}
		}

		long totalBytes
			= ("D".equals(bf.getType()) || "I".equals(bf.getType())) ?
			  bf.getFileSize() : bf.getOriginalFileSize();
		// Progress is reported about every tenth of the total. For a 50,000,000-byte total N is
		// 5,000,000; after 77 blocks of 65,536 bytes (5,046,272 bytes) are written, the check on
		// the 78th read succeeds. A total below 10 gives N = 0, so every read reports.
		long N = totalBytes / 10;
		long n = 0;

		// Room for the header: 1536 zero bytes are written ahead of the data and overwritten at
		// offset 0 once the data is complete, and the stored file size counts them.
		byte dummyData[] = new byte[1536];

		File f = d;

		// Any earlier file at this location is removed before the output stream is opened, so the
		// new data never mixes with old bytes.
		if (f.exists())
		{
			f.delete();
		}

		OutputStream dos = RestoreOutputStream.open(f.getAbsolutePath());

		try
		{
			// Without a data source no bytes are written, not even the header placeholder; a
			// status of -1 is reported instead, and the entry is still marked completed and gets
			// its header written below.
			if (data != null)
			{
				dos.write(dummyData);

				byte[] buf = new byte[64*1024];
				int nRead;
				long oldElapsed = 0;
				int oldStatus = 0;
				long elapsed = 0;
				long delta = 0;
				for (;;)
				{
					if (cancelled)
					{
						return;
					}
					nRead = data.read(buf);
					// The check runs right after each read and before that block is written, so a
					// report fires at end of data or once the bytes written since the last report
					// reach N or 10 MiB (10,485,760), whichever is smaller. A status event goes
					// out only when the status differs from the last one sent, starting from 0,
					// while a progress event with the elapsed-time delta goes out every time.
					if (nRead == -1 || n >= N || n >= 10*1024*1024)
					{
						n = 0;
						int status = data.getStatus();
						if (status != oldStatus)
						{
							if (report != null)
							{
								report.status = status;
								eventSender.fireSystemInfoEvent(report);
							}
							oldStatus = status;
						}
						elapsed = data.getElapsed();
						delta = elapsed - oldElapsed;
						oldElapsed = elapsed;

						com.ixdaria.afc.event.ProgressEvent dei = new com.ixdaria.afc.event.ProgressEvent();
						dei.delta = delta;
						eventSender.fireSystemInfoEvent(dei);
					}
					if (nRead == -1)
					{
						// The final size is the data total plus the 1536-byte header. Checksum
						// comes from the counter, both times from the start of this call, and
						// existAfter is set to the running job.
						bf.setFileSize(data.getTotal() + 1536L);
						bf.setCheckSum(data.getCheckSum());
						bf.setBackupStartTime(then);
						bf.setLastCrcCheck(then);
						bf.setExistAfter(runInJob);
						break;
					}
					dos.write(buf, 0, nRead);
					n += nRead;
				}
			}
			else
			{
				if (report != null)
				{
					report.status = -1;
					eventSender.fireSystemInfoEvent(report);
				}
			}
			// Reached only when the loop ended at end of data or no data was given; a cancel
			// inside the loop returns first and leaves the entry not completed.
			bf.setCompleted(true);
		}
		finally
		{
			// Closing comes first so the file can be deleted. When cancelled, both the stored data
			// record and the file are removed and the header rewrite and persist below are
			// skipped.
			dos.close();
			// A cancelled upload is removed again
			if (cancelled)
			{
				deleteBackupFileData(bf, runInJob);
				FileOps.delete(d);
				return;
			}
		}

		// The file is reopened for random access only to write the header over the placeholder,
		// now that size and checksum are known; the data bytes after it stay as written.
		RandomAccessFile raf2 = new RandomAccessFile(d, "rw");
		try
		{
			// write final update
			raf2.seek(0);
			bf.writeHeader(false, raf2);
		}
		finally
		{
			raf2.close();
		}

		// write metadata to database
		persistBackupFile(bf);
	}

	/**
	 * <code>iterateFiles</code> returns all versions of a file over all
	 * jobs.
	 *
	 * @param path		full path of the file
	 * @param filters        a filter that helps in selecting files
	 * @param toBefTimestamp	timestamp passed to the lookup in each job
	 * @param refBefTimestamp	timestamp used to resolve the path through links
	 */
	public Iterator iterateFiles(String path, FileSelectionFilter filters,
	                             String toBefTimestamp, String refBefTimestamp)
	{
		// Every job, Current included, contributes one iterator over the path, merged with no
		// regex, the ALL level and false as the last flag.
		Collection jobs = listJobs();
		Collections.sort((List)jobs, jobNameComparator);

		StringBuffer parentOfShared = new StringBuffer();

		ArrayList iterators = new ArrayList();
		for (Iterator j = jobs.iterator(); j.hasNext(); )
		{
			String backupJob = (String) j.next();
			BackupFileIterator2 i = findBackupFile2(backupJob, path, filters, toBefTimestamp);
			iterators.add(i);
		}

		// The merge is built before any check; hasNext is the only test for an empty result.
		MergedBackupFileIterator mc = new MergedBackupFileIterator(iterators, this, "", "ALL", false);

		// An empty result may mean the path lies behind a directory link. With refBefTimestamp
		// set, the path is resolved relative to it and searched again in every job; an empty or
		// unchanged resolution returns the empty merge.
		if (!mc.hasNext())
		{
			String dir = "";

			if (refBefTimestamp.length() > 0)
			{
				// resolveFilePath sorts the list it gets, so a copy is passed and this method's
				// job order stays as sorted above.
				dir = resolveFilePath(path, refBefTimestamp, new ArrayList(jobs), new ArrayList());

				if (dir.length() == 0 || dir.equals(path))
					return mc;
			}
			else if (parentOfShared.length() == 0 || parentOfShared.toString().equals(path))
			{
				return mc;
			}

			String resolvedPath;
			if (dir.length() > 0)
				resolvedPath = dir;
			else
				resolvedPath = parentOfShared.toString();

			// The new iterators are appended after the ones already searched, and a fresh merge is
			// built over the whole list.
			for (Iterator j = jobs.iterator(); j.hasNext(); )
			{
				String backupJob = (String) j.next();
				BackupFileIterator2 i = findBackupFile2(backupJob, resolvedPath, filters, toBefTimestamp);
				iterators.add(i);
			}

			mc = new MergedBackupFileIterator(iterators, this, "", "ALL", false);
		}

		return mc;
	}

	/**
	 * <code>listFiles</code> returns a list of files of a directory and
	 * the number of files in it.
	 */
	public BackupFileResult listFiles(String path,
	                                  FileSelectionFilter filters,
	                                  long fromIndex,
	                                  long toIndex,
	                                  String toBefTimestamp,
	                                  boolean locateCurrent)
	{
		// Defaults to no regex and no root alias.
		return listFiles(path, filters, fromIndex, toIndex, toBefTimestamp, locateCurrent, "", "");
	}

	public BackupFileResult listFiles(String path, FileSelectionFilter filters,
	                                  long fromIndex, long toIndex, String toBefTimestamp,
	                                  boolean locateCurrent, String regex, String rootAliasPath)
	{
		// Defaults ascSrtFlg to false.
		return listFiles(path, filters, fromIndex, toIndex, toBefTimestamp, locateCurrent,
		                 regex, rootAliasPath, false);
	}

	/**
	 * <code>listFiles</code> returns a list of files of a directory and
	 * the number of files in it.
	 *
	 * @param ascSrtFlg     sort flag passed to the merged iterator
	 */
	public BackupFileResult listFiles(String path, FileSelectionFilter filters,
	    long fromIndex, long toIndex, String toBefTimestamp,
	    boolean locateCurrent, String regex, String rootAliasPath,
	    boolean ascSrtFlg)
	{
		// locateCurrent picks the DIR level, which makes collectRange stop at the first entry that
		// is not a directory; otherwise the ALL level lists everything.
		if (locateCurrent)
			return listFiles(path, filters, fromIndex, toIndex, toBefTimestamp,
			        "DIR", regex, rootAliasPath, "", ascSrtFlg);
		return listFiles(path, filters, fromIndex, toIndex, toBefTimestamp, "ALL",
		        regex, rootAliasPath, "", ascSrtFlg);
	}

	public BackupFileResult listFiles(String path, FileSelectionFilter filters,
	                                  long fromIndex, long toIndex,
	                                  String toBefTimestamp,
	                                  String listLevel, String regex,
	                                  String rootAliasPath)
	{
		// Defaults fromBefTimestamp2 to empty, so a root alias is first looked up in Current.
		return listFiles(path, filters, fromIndex, toIndex, toBefTimestamp,
		                 listLevel, regex, rootAliasPath, "");
	}

	/**
	 * <code>listFiles</code> returns a list of files of a directory and
	 * the number of files in it.
	 *
	 * @param listLevel         a level that distinguishes the mode of listing,
	 *                          e.g. "ALL" or "DIR"
	 */
	public BackupFileResult listFiles(String path, FileSelectionFilter filters,
	                                  long fromIndex, long toIndex,
	                                  String toBefTimestamp,
	                                  String listLevel, String regex,
	                                  String rootAliasPath, String fromBefTimestamp2)
	{
		// Defaults ascSrtFlg to false.
		return listFiles(path, filters, fromIndex, toIndex, toBefTimestamp,
				listLevel, regex, rootAliasPath, fromBefTimestamp2, false);
	}

	public BackupFileResult listFiles(String path, FileSelectionFilter filters,
	        long fromIndex, long toIndex, String toBefTimestamp,
	        String listLevel, String regex,
	        String rootAliasPath, String fromBefTimestamp2, boolean ascSrtFlg)
	{
		// Jobs are ordered by fileComparator; Current is among them because listJobs always
		// appends it.
		Collection jobs = listJobs();
		Collections.sort((List)jobs, fileComparator);

		ArrayList iterators = new ArrayList();
		ArrayList jobIds = new ArrayList();
		StringBuffer parentOfShared = new StringBuffer();

		boolean symLinkIndirection = false;

		// With a root alias, the path's directory entry (type T, with rootAliasPath as the job to
		// match) is looked up in Current, or in fromBefTimestamp2 when given, then in the alias
		// job itself. If none is found, or it is a link to a directory, the path is rewritten
		// through resolveFilePath relative to rootAliasPath, and symLinkIndirection then keeps the
		// fallback below from resolving it a second time.
		if (rootAliasPath.length() > 0)
		{
			FileEntry rap = null;
			if (fromBefTimestamp2.length() == 0)
			{
				rap = findBackupFile("Current", path, "T", rootAliasPath);
				// A Current entry counts only if its own backup job is the alias job; otherwise it
				// is discarded and the alias job is searched.
				if (rap == null || !rap.getBackupJob().equals(rootAliasPath))
					rap = null;
			}
			else
			{
				rap = findBackupFile(fromBefTimestamp2, path, "T", rootAliasPath);
				// Found in the earlier job but not as a directory link: the fallback is turned off
				// even though the path itself is kept.
				if (rap != null && !rap.isFileSystemObjectToDir())
					symLinkIndirection = true;
			}

			if (rap == null)
				rap = findBackupFile(rootAliasPath, path, "T", rootAliasPath);

			if (rap == null || rap.isFileSystemObjectToDir())
			{
				path = resolveFilePath(path, rootAliasPath, new ArrayList(jobs), new ArrayList());
				symLinkIndirection = true;
			}
		}

		for (Iterator j = jobs.iterator(); j.hasNext(); )
		{
			String backupJob = (String) j.next();
			// Jobs are filtered by string order: with regex J3, jobs J4 and J5 are skipped while
			// J1 to J3 and Current are searched. An empty regex keeps every job.
			if (regex.length() > 0 && !"Current".equals(backupJob) &&
			        backupJob.compareTo(regex) > 0)
			{
				continue;    // Ignore jobs beyond regex
			}

			jobIds.add(backupJob);
			BackupFileIterator2 i = findBackupFile2(backupJob, path, filters, toBefTimestamp);

			// A job that gives no iterator simply adds nothing to the merge.
			if (i != null) iterators.add(i);
		}

		MergedBackupFileIterator mc =
		        new MergedBackupFileIterator(iterators, this, regex, listLevel, false, ascSrtFlg);

		// collectRange pages the merged stream; its count is negative when the scan stopped before
		// the end of the stream.
		BackupFileResult br = collectRange(mc, fromIndex, toIndex, listLevel);

		// Process a symbolic link
		if (br.getCount() == 0 && path.length() > 0 && !symLinkIndirection)
		{
			// Retried only when nothing was found for a non-empty path and no alias resolution has
			// happened yet; the rebuilt merge is paged with the same range and level.
			String resolvedPath;

			if (rootAliasPath.length() > 0)
			{
				String dir = resolveFilePath(path, rootAliasPath,
				                             new ArrayList(jobs), new ArrayList());

				// An empty or unchanged resolution means no link applies, so the empty result
				// stands.
				if (dir.length() == 0 || dir.equals(path))
					return br;

				resolvedPath = dir;
			}
			else
			{
				// Without a root alias the retry uses parentOfShared, and returns the first result
				// when it is empty or equals the path.
				if (parentOfShared.length() == 0 || parentOfShared.toString().equals(path))
					return br;

				resolvedPath = parentOfShared.toString();
			}

			for (Iterator j = jobs.iterator(); j.hasNext(); )
			{
				String backupJob = (String) j.next();
				if (regex.length() > 0 && !"Current".equals(backupJob) &&
				        backupJob.compareTo(regex) > 0)
				{
					continue;    // Ignore jobs beyond regex
				}

				jobIds.add(backupJob);
				BackupFileIterator2 i = findBackupFile2(backupJob, resolvedPath, filters, toBefTimestamp);

				if (i != null) iterators.add(i);
			}

			mc = new MergedBackupFileIterator(iterators, this, regex, listLevel, false, ascSrtFlg);

			br = collectRange(mc, fromIndex, toIndex, listLevel);
		}
		return br;
	}

	/**
	 * <code>iterateFilesBefore</code> returns the versions of a file in the
	 * jobs after a timestamp, and in Current.
	 */
	public Iterator iterateFilesBefore(String timestamp, String path,
	                                   FileSelectionFilter filters, String toBefTimestamp)
	{
		// Jobs are walked newest first and the walk stops at the first dated job at or before
		// timestamp. With jobs J1 to J5 and timestamp J3, the dated jobs searched are J5 and J4;
		// Current never stops the walk.
		Collection jobs = listJobs();
		Collections.sort((List)jobs, reverseJobNameComparator);

		ArrayList iterators = new ArrayList();
		for (Iterator j = jobs.iterator(); j.hasNext(); )
		{
			String backupJob = (String) j.next();
			if (!"Current".equals(backupJob) && backupJob.compareTo(timestamp) <= 0)
				break;
			iterators.add(findBackupFile2(backupJob, path, filters, toBefTimestamp));
		}

		MergedBackupFileIterator mc = new MergedBackupFileIterator(iterators, this, timestamp, "ALL", true);

		if (!mc.hasNext())
		{
			// Resolution is relative to timestamp, and a copy of the job list is passed because
			// resolveFilePath sorts it; an unchanged result means no link applies and the empty
			// merge is returned.
			String dir = resolveFilePath(path, timestamp, new ArrayList(jobs), new ArrayList());
			if (dir.equals(path))
				return mc;

			for (Iterator j = jobs.iterator(); j.hasNext(); )
			{
				String backupJob = (String) j.next();
				if (!"Current".equals(backupJob) && backupJob.compareTo(timestamp) <= 0)
					break;
				// Unlike the first pass, a null iterator is skipped here before it reaches the
				// merge.
				BackupFileIterator2 i = findBackupFile2(backupJob, dir, filters, toBefTimestamp);
				if (i != null)
					iterators.add(i);
			}

			return new MergedBackupFileIterator(iterators, this, timestamp, "ALL", true);
		}

		return mc;
	}

	/**
	 * <code>listFilesBefore</code> returns the files of a directory in the
	 * jobs after a timestamp, and in Current.
	 */
	public BackupFileResult listFilesBefore(String regex, String path,
	                FileSelectionFilter filters, long fromIndex, long toIndex,
	                String toBefTimestamp, boolean locateCurrent)
	{
		// locateCurrent selects the DIR level, otherwise ALL.
		if (locateCurrent)
		{
			return listFilesBefore(regex, path, filters, fromIndex, toIndex, toBefTimestamp, "DIR");
		}
		return listFilesBefore(regex, path, filters, fromIndex, toIndex, toBefTimestamp, "ALL");
	}

	/**
	 * <code>listFilesBefore</code> returns the files of a directory in the
	 * jobs after a timestamp, and in Current.
	 *
	 * @param listLevel         a level that distinguishes the mode of listing,
	 *                          e.g. "ALL" or "DIR"
	 */
	public BackupFileResult listFilesBefore(String regex, String path,
	                        FileSelectionFilter filters,
	                        long fromIndex, long toIndex,
	                        String toBefTimestamp,
	                        String listLevel)
	{
		Collection jobs = listJobs();
		Collections.sort((List)jobs, reverseJobNameComparator);

		ArrayList jobIds = new ArrayList();
		ArrayList iterators = new ArrayList();
		// Starts as regex; when regex ends with 24-00-00 it becomes the first job at or before
		// regex, and it is later the timestamp the path is resolved against.
		String lastBefTimestamp = regex;

		for (Iterator j = jobs.iterator(); j.hasNext();)
		{
			String backupJob = (String) j.next();
			// Newest first: Current and every job after regex are listed and remembered in jobIds,
			// and the first earlier job ends the walk.
			if ("Current".equals(backupJob) || backupJob.compareTo(regex) > 0)
			{
				jobIds.add(backupJob);
				BackupFileIterator2 i = findBackupFile2(backupJob, path, filters, toBefTimestamp);

				if (i != null)
					iterators.add(i);
			}
			else
			{
				if (regex.endsWith("24-00-00"))
					lastBefTimestamp = backupJob;
				break;
			}
		}

		MergedBackupFileIterator mc =
		        new MergedBackupFileIterator(iterators, this, regex, listLevel, true);
		BackupFileResult br = collectRange(mc, fromIndex, toIndex, listLevel);
		// Cleared so that a retry merges only iterators over the resolved path, not the exhausted
		// ones from the first pass.
		iterators.clear();

		if (br.getCount() == 0 && path.length() > 0)
		{
			// The retry is limited to the jobs searched above, and resolveFilePath gets a copy of
			// them because it sorts the list it is given.
			String dir = resolveFilePath(path, lastBefTimestamp,
			                             new ArrayList(jobIds),
			                             new ArrayList());

			if (dir.equals(path))
				return br;

			for (Iterator j = jobIds.iterator(); j.hasNext(); )
			{
				String backupJob = (String) j.next();
				BackupFileIterator2 i = findBackupFile2(backupJob, dir, filters, toBefTimestamp);

				if (i != null)
					iterators.add(i);
			}

			mc = new MergedBackupFileIterator(iterators, this, regex, listLevel, true);

			br = collectRange(mc, fromIndex, toIndex, listLevel);
		}

		return br;
	}

	/**
	 * Gets the list of job names of a backup set.
	 */
	public static Collection listJobNames(FileSystemProxy fileStore,
	                                      String backupSetDir, String filename)
	{
		// Resolves the backup set folder from the base folder and set name, then lists the job
		// folders inside it.
		return listJobDirs(fileStore, getBackupSetDir(backupSetDir, filename));
	}

	/**
	 * <code>listBackupNames</code> returns the names of the job directories
	 * under a directory, excluding Current.
	 *
	 * @param dosProxy			file system proxy, or <code>null</code> for local access
	 * @param dir				directory to list
	 *
	 * @return list of job names
	 */
	public static Collection listBackupNames(FileSystemProxy dosProxy, File dir)
	{
		Collection c = new ArrayList();

		// The proxy is used whenever it is set, so dir must then be non-null; without a proxy a
		// null dir or a folder that cannot be listed gives an empty result.
		if (dosProxy != null)
		{
			c = dosProxy.listFiles(dir.getPath());
		}
		else if (dir != null)
		{
			File[] dirList = dir.listFiles();
			if (dirList != null)
				c = Arrays.asList(dirList);
		}

		if (c.isEmpty())
		{
			// Both return paths give an ArrayList, which listJobs relies on when it appends
			// Current to the result.
			return new ArrayList(1);
		}

		ArrayList reply = new ArrayList(c.size());
		Iterator i = c.iterator();

		while (i.hasNext())
		{
			// o might be a JobEntry object for the proxy or a File for local access
			Object o = i.next();
			ListEntry je = null;
			File f = null;
			// Items that are neither a ListEntry nor a File are skipped.
			if (o instanceof ListEntry)
				je = (ListEntry) o;
			else if (o instanceof File)
				f = (File) o;

			if (je != null)
			{
				// Proxy entries count only when valid and local entries only when they are
				// directories; Current is left out either way.
				if (je.isValid() && !je.getName().equals("Current"))
					reply.add(je.getName());
			}
			else if (f != null && FileOps.isDirectory(f))
			{
				if (!f.getName().equals("Current"))
					reply.add(f.getName());
			}
		}

		return reply;
	}

	/**
	 * <code>setPending</code> sets the pending flag.
	 */
	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	/**
	 * Resets the count of delta files made for a checksum file.
	 *
	 * @param jobid   job id of the full backup job
	 * @param checksumPath    full path of the checksum file
	 *
	 * @throws IOException if an error occurred.
	 */
	public void resetDeltaCount(String jobid, String checksumPath) throws IOException
	{
		// Sets the count to zero through the shared setter rather than changing it by an amount.
		resetNumDeltaMade(jobid, checksumPath, 0);
	}

	/**
	 * Sets the count of number of delta files made for this checksum file.
	 *
	 * @param jobid   job id of the full backup job
	 * @param checksumPath    full path of the checksum file
	 *
	 * @throws IOException if an error occurred.
	 */
	protected void resetNumDeltaMade(String jobid, String checksumPath, int incrementVal)
	throws IOException
	{
		if (cancelled)
			return;

		FileSystemProxy proxy = getFileSystemProxy();
		// The F entry in jobid is preferred; findFullBackup is the fallback and searches every job
		// for a full backup or a link to one.
		FileEntry checksumBackup = findBackupFile(jobid, checksumPath, "F", "");

		if (checksumBackup == null)
		{
			checksumBackup = findFullBackup(checksumPath);
		}

		if (checksumBackup == null)
		{
			String msg = "[BackupFileSystem.resetNumDeltaMade] No full backup found for this checksum file."
				+ " Job='" + jobid + "' "
				+ "File='" + checksumPath + "' ";
			throw new IOException(msg);
		}

		// The file length is measured before the header rewrite and set back afterwards, so
		// rewriting the header cannot change the size of the stored data. Only a length above zero
		// is restored here.
		File existingFile = checksumBackup.getFile();
		long currentLength = -1;
		boolean dirExists = false;
		if (proxy != null)
		{
			dirExists = proxy.exists(existingFile.getAbsolutePath());
		}
		else
		{
			dirExists = FileOps.exists(existingFile.getAbsoluteFile());
		}

		if (existingFile != null && dirExists)
			currentLength = FileOps.length(existingFile);

		// The count is set to incrementVal outright, not raised by it.
		checksumBackup.setNumOfDeltaMade(incrementVal);

		// Header on disk first, then the index record, so both carry the new count.
		writeBackupHeader(checksumBackup, rpsSender, proxy);

		// update the metadata to database
		persistBackupFile(checksumBackup);

		// preserve the file size
		if (currentLength > 0)
		{
			if (proxy != null)
				proxy.setFileLength(existingFile.getAbsolutePath(), currentLength);
			else
				FileOps.setLength(existingFile.getAbsoluteFile(), currentLength);
		}
	}

	/**
	 * Aligns the checksum file to be in the same backup job as its data file.
	 *
	 * @param jobid   job id
	 * @param fullPath    full path of the file
	 * @param inBackupJid   backup job of the checksum file
	 *
	 * @throws IOException if an error occurred.
	 */
	public void alignChecksumByJob(String jobid, String fullPath, String inBackupJid)
	throws IOException
	{
		if (cancelled)
			return;

		FileSystemProxy proxy = getFileSystemProxy();
		// The data file is looked up as F in jobid; failing that, the first indexed F entry that
		// is a link to a full backup stands in. Without either there is nothing to align to and an
		// IOException is raised.
		FileEntry dataFileBackup = findBackupFile(jobid, fullPath, "F", "");

		if (dataFileBackup == null)
		{
			Collection dataFileBackups = listIndexedBackupFiles(jobid, fullPath, "F");
			Iterator j = dataFileBackups.iterator();
			while (j.hasNext())
			{
				FileEntry fe = (FileEntry) j.next();
				if (fe.isLink2Full())
				{
					dataFileBackup = fe;
					break;
				}
			}
		}

		if (dataFileBackup == null)
		{
			String msg = "[BackupFileSystem.alignChkBackupByJob2Full] No full backup found for this checksum file."
				+ " In Job='" + jobid + "' "
				+ "Full Path='" + fullPath + "' ";
			throw new IOException(msg);
		}

		FileEntry alignTo = dataFileBackup;
		// The checksum entry of type C for inBackupJid is the one to relocate; if it is absent the
		// method returns with nothing changed.
		FileEntry alignFrom = findBackupFile(jobid, fullPath, "C", inBackupJid);
		if (alignFrom == null)
			return;

		// if checksum is in same job then they are already aligned
		if (!alignFrom.getFullPath().equals(alignTo.getFullPath())
				|| alignFrom.getBackupJob().equals(alignTo.getBackupJob()))
		{
			return;
		}

		File alignFromFile = alignFrom.getFile();

		long currentLength = -1;
		boolean dirExists = false;
		if (proxy != null)
		{
			dirExists = proxy.exists(alignFromFile.getAbsolutePath());
		}
		else
		{
			dirExists = FileOps.exists(alignFromFile.getAbsoluteFile());
		}

		if (alignFromFile != null && dirExists)
			currentLength = FileOps.length(alignFromFile);

		// The copy keeps every field of the checksum entry but takes the data file's job as both
		// backup job and full backup job, and gets a hashed name computed for that job, so its
		// file lands under a new name.
		FileEntry alignToEntry = new FileEntry(alignFrom);
		alignToEntry.setBackupJob(alignTo.getBackupJob());
		alignToEntry.setFullBackupJob(alignTo.getBackupJob());
		alignToEntry.setHashedName(hashFile(
			alignToEntry.getFullPath(),
			alignToEntry.getType(),
			alignToEntry.getBackupJob()));

		File alignToFile = alignToEntry.getFile(false);

		InputStream is = null;
		OutputStream os = null;

		// The bytes are copied through 64 KiB buffers; the output is truncated rather than
		// appended, and both streams are closed even when the copy fails, output first.
		if (proxy != null)
			is = proxy.openInputStream(alignFromFile.getPath());
		else
			is = new FileInputStream(alignFromFile);

		is = new BufferedInputStream(is, 0x10000);

		try
		{
			if (proxy != null)
				os = proxy.openOutputStream(alignToFile.getPath(), false);
			else
				os = new FileOutputStream(alignToFile, false);

			os = new BufferedOutputStream(os, 0x10000);

			int nRead;
			byte[] buf = new byte[0x10000];

			while ((nRead = is.read(buf)) != -1)
				os.write(buf, 0, nRead);
		}
		finally
		{
			if (os != null)
				os.close();

			if (is != null)
				is.close();
		}

		// After the copy, applyFileOperation on type C marks the C entries of fullPath in jobid
		// with inBackupJid as existAfter, and the new entry's header and index record are then
		// written.
		alignToEntry.setFile(alignToFile);
		applyFileOperation(jobid, fullPath, "C",
			new BackupFileList2(), inBackupJid);

		writeBackupHeader(alignToEntry, rpsSender, proxy);
		try
		{
			addBackupFileInternal(alignToEntry.getInBackupJob(),
				alignToEntry, true, false, false, true, true);
		}
		catch (BfsInvalidException e)
		{
		}

		// preserve the file size
		if (currentLength > 0)
		{
			// The length measured on the source checksum file is applied to the new file.
			if (proxy != null)
				proxy.setFileLength(alignToFile.getAbsolutePath(), currentLength);
			else
				FileOps.setLength(alignToFile.getAbsoluteFile(), currentLength);
		}
	}

	/**
	 * Increments the count of number of delta files made for this checksum file.
	 *
	 * @param jobid   job id of the full backup job
	 * @param checksumPath    full path of the checksum file
	 *
	 * @return job id of the full backup job that this checksum refers to
	 *
	 * @throws IOException if an error occurred.
	 */
	public String incNumDeltaMade(String jobid, String checksumPath) throws IOException
	{
		// Returns an empty string instead of a job when cancelled.
		if (cancelled)
			return "";

		FileSystemProxy proxy = getFileSystemProxy();
		FileEntry checksumBackup = findBackupFile(jobid, checksumPath, "F", "");

		if (checksumBackup == null)
		{
			checksumBackup = findFullBackup(checksumPath);
		}

		if (checksumBackup == null)
		{
			String msg = "[BackupFileSystem.incNumDeltaMade] No full backup found for this delta file."
				+ " Job='" + jobid + "' "
				+ "File='" + checksumPath + "' ";
			throw new IOException(msg);
		}

		File existingFile = checksumBackup.getFile();
		long currentLength = -1;
		boolean dirExists = false;
		if (proxy != null)
		{
			dirExists = proxy.exists(existingFile.getAbsolutePath());
		}
		else
		{
			dirExists = FileOps.exists(existingFile.getAbsoluteFile());
		}

		if (existingFile != null && dirExists)
			currentLength = FileOps.length(existingFile);

		// Unlike resetNumDeltaMade, the count goes up by one, and a measured length of zero is
		// restored too, since only -1 stands for no file.
		checksumBackup.setNumOfDeltaMade(checksumBackup.getNumOfDeltaMade()+1);

		writeBackupHeader(checksumBackup, rpsSender, proxy);

		// update the metadata to database
		persistBackupFile(checksumBackup);

		// preserve the file size
		if (currentLength != -1)
		{
			if (proxy != null)
				proxy.setFileLength(existingFile.getAbsolutePath(), currentLength);
			else
				FileOps.setLength(existingFile.getAbsoluteFile(), currentLength);
		}

		// The full backup job recorded on the entry that was updated, whichever lookup found it.
		return checksumBackup.getFullBackupJob();
	}

	/**
	 * <code>findFullBackup</code> gets the full backup file of a path.
	 *
	 * @param fullpath	full path
	 *
	 * @return full backup file metadata, null if not found.
	 */
	public FileEntry findFullBackup(String fullpath) throws BfsException
	{
		FileEntry result = null;
		// Lists the parent folder over all jobs without paging (0, -1). The path goes in as the
		// timestamp argument, which findBackupFile2 then uses to narrow each job to that entry's
		// versions.
		Collection c = listFiles(FileOps.getParent(fullpath), new FileSelectionFilter(), 0, -1, fullpath, false, "", "").getList();
		for (Iterator i = c.iterator(); i.hasNext(); )
		{
			FileEntry be = (FileEntry) i.next();

			// Only data entries of this exact path count; checksum pair files and links to
			// checksums are skipped.
			if (!fullpath.equals(be.getFullPath()) || be.isChecksumPairFile() || be.isLinkChecksumFile())
				continue;

			// The first full backup or link to one, in merged listing order, wins at once.
			if (be.isFullBackupFile() || be.isLink2Full())
				return be;

			// A link to a delta stands for a chain under another path: when the listing holds no
			// full backup at all, the search restarts at the link target's decoded path and its
			// answer, even null, is final.
			if (be.isLink2Delta() && !hasFullBackup(new ArrayList(c)))
			{
				// the link points to the delta chain of another path
				result = findFullBackup(BackupLink.parseLink(be.getTarget()).decodedPath);
				break;
			}
		}
		return result;
	}

	/**
	 * Updates the index for an operation on a file.
	 */
	public void updateFileIndex(final String runInJob, String fullpath, String op,
	                            BackupFileList2 action, boolean changed, boolean incrementalIndex)
	                                throws IOException
	{
		// Defaults linkBackupFile to false.
		updateFileIndex(runInJob, fullpath, op, action, changed, incrementalIndex, false);
	}

	/**
	 * Updates the index for an operation on a file.
	 *
	 * @param runInJob      current job id
	 * @param fullpath   path of the file to be operated on
	 * @param op        operation on the file
	 * @param action        list of actions on the file
	 * @param changed       passed on to the move of the backup files
	 * @param incrementalIndex  skip delta files already in <code>runInJob</code>
	 * @param linkBackupFile    passed on to the move of a directory
	 *
	 * @throws IOException is if a file operation failed.
	 */
	public void updateFileIndex(final String runInJob, String fullpath, String op,
	                            BackupFileList2 action, boolean changed, boolean incrementalIndex,
	                            boolean linkBackupFile) throws IOException
	{
		// Every entry moved here gets runInJob as its existAfter.
		String existAfter = runInJob;

		// Only T, F, D and LD are handled; any other op leaves the index untouched.
		if (!"T".equals(op) && !"F".equals(op) && !"D".equals(op) && !"LD".equals(op))
			return;

		// A directory entry moves from Current into runInJob in one step. If the index has no such
		// entry, the stale record is dropped from Current and an error is added to action rather
		// than thrown.
		if ("T".equals(op))
		{
			try
			{
				moveBackupFileInternal("Current", fullpath, runInJob, fullpath,
				                       "T", "", existAfter, action, changed, linkBackupFile);
			}
			catch (BfsStoreException e)
			{
				removeBackupFileIndex(fullpath, "Current", "T", "");
				action.addError(new BfsStoreException("File does not exist in index." + e));
			}

			return;
		}

		if ("F".equals(op) || "LD".equals(op))
		{
			// Every Current entry of the path and op is moved into runInJob except those with type
			// code 8, and the links tied to each are repointed through updateLinkInfo.
			Iterator typeIter = listBackupFilesForPath("Current", fullpath, op).iterator();
			while (typeIter.hasNext())
			{
				FileEntry be = (FileEntry) typeIter.next();

				String type = be.getType();
				String backupJob = be.getBackupJob();

				try
				{
					if (8 != be.getTypeCode())
					{
						moveBackupFileInternal("Current", fullpath, runInJob, fullpath, type, backupJob,
						                       existAfter, action, changed, false);
						updateLinkInfo("Current", runInJob, fullpath, fullpath, be);
					}
				}
				catch (BfsStoreException e)
				{
					removeBackupFileIndex(fullpath, "Current", type, backupJob);
					action.addError(new BfsStoreException("File does not exist in index." + e));
				}
			}

			// With more than one entry in action and any of them a checksum pair or a link to a
			// checksum, action.promoteFullFiles runs once and the method returns.
			List curFiles = action.getList();
			if (curFiles.size() > 1)
			{
				Iterator i = curFiles.iterator();
				while (i.hasNext())
				{
					FileEntry be = (FileEntry) i.next();
					if (be.isChecksumPairFile() || be.isLinkChecksumFile())
					{
						action.promoteFullFiles();
						return;
					}
				}
			}
		}
		else if ("D".equals(op))
		{
			// For D only delta-related entries move: I, D and CD, links to delta checksums and
			// links to deltas.
			Iterator typeIter = listBackupFilesForPath("Current", fullpath, op).iterator();
			while (typeIter.hasNext())
			{
				FileEntry be = (FileEntry) typeIter.next();
				String type = be.getType();

				if (! ( "I".equals(type) || "D".equals(type) || "CD".equals(type)
				                || be.isLink2DeltaChecksum() || be.isLink2Delta() ) )
				{
					continue;
				}

				// With incrementalIndex, entries whose backup job is already runInJob stay where
				// they are.
				if (be.getBackupJob().equals(runInJob) && incrementalIndex)
					continue;

				String job = be.getBackupJob();
				try
				{
					moveBackupFileInternal("Current", fullpath, runInJob, fullpath, type, job,
					                       existAfter, action, changed, false);
					updateLinkInfo("Current", runInJob, fullpath, fullpath, be);
				}
				catch (BfsStoreException e)
				{
					removeBackupFileIndex(fullpath, "Current", type, job);
					action.addError(new BfsStoreException("File does not exist in index." + e));
				}
			}
		}
	}

	/**
	 * <code>removeJobsByCount</code> removes all jobs except the newest
	 * <code>count</code> ones.
	 *
	 * @param count	number of jobs to be kept
	 * @param backupList	list that contains files deleted from those jobs
	 */
	public void removeJobsByCount(int count, BackupFileList2 backupList)
	{
		// A null list is replaced so the removals still have somewhere to be recorded.
		if (backupList == null)
		{
			backupList = new BackupFileList2();
		}
		Collection jobs = listJobs();
		ArrayList sortedJobNames = new ArrayList(jobs);
		// Natural string order, with Current counted in the size. When the dated names sort before
		// Current, dated jobs J1 to J4 with count 2 give five names, so the loop runs for i from 0
		// to 2, removes J1, J2 and J3, and keeps J4 and Current.
		Collections.sort(sortedJobNames);
		String last = "";
		for (int i = 0; sortedJobNames != null && i < sortedJobNames.size() - count; i++)
		{
			String o = (String) sortedJobNames.get(i);
			if (!"Current".equals(o))
			{
				try
				{
					// A failure on one job is reported as a system error and the loop goes on with
					// the next job.
					removeJob(o, backupList);
				}
				catch (Throwable tr)
				{
					String s = "[BackupSetBasic.removeJobsByJob]"
					           + " UserHome='" + getBackupSetName() + "'"
					           + ", BackupSet='" + getBackupSetId() + "'"
					           + ", Cause='" + tr.getMessage() + "'";
					BfsException be = new BfsException(s, tr);
					eventSender.fireSystemErrorEvent(be);
				}
				last = o;
			}
		}
		// The folder for the last job removed is created again afterwards.
		getBackupSetFile(last).mkdirs();
	}

	/**
	 * <code>removeJobsByTime</code> removes jobs older than a number of days.
	 *
	 * @param tz		time zone
	 * @param days		number of days to keep
	 * @param backupList	list that contains files deleted from those jobs
	 *
	 * @see #removeJob
	 */
	public void removeJobsByTime(TimeZone tz, int days, BackupFileList2 backupList)
	{
		if (backupList == null)
		{
			backupList = new BackupFileList2();
		}
		// One day in milliseconds, 86,400,000.
		long elapsed = 24 * 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		Collection jobs = listJobs();

		for (Iterator i = jobs.iterator(); i.hasNext(); )
		{
			String o = (String) i.next();
			if ("Current".equals(o))
				continue;

			// Names that do not parse as yyyy-MM-dd in tz are reported and skipped, never removed.
			Date then = DateFormatter.parse(o, "yyyy-MM-dd", Locale.US, tz);
			if (then == null)
			{
				String s = (Thread.currentThread().getName() +
				            "[BackupSetBasic.removeJobsByCustomSetting] " +
				            o + " is not in yyyy-MM-dd format");
				eventSender.fireSystemErrorEvent(s);
				continue;
			}

			long t = then.getTime();

			// A job is kept while its date plus days is still in the future: with days 30, a job
			// dated 29 days back stays and one dated 31 days back is removed. The product is long
			// because elapsed is long.
			if (t + days * elapsed > now)
				continue;

			try
			{
				removeJob(o, backupList);
			}
			catch (Throwable tr)
			{
				String s = "[BackupSetBasic.removeJobsByTime]"
				           + " UserHome='" + getBackupSetName() + "'"
				           + ", BackupSet='" + getBackupSetId() + "'"
				           + ", Cause='" + tr.getMessage() + "'";
				BfsException be = new BfsException(s, tr);
				eventSender.fireSystemErrorEvent(be);
			}
		}
	}

	@Override
	protected void onFreezeHook()
	{
		// The base freeze work runs first, then queued block files are closed or deleted.
		super.onFreezeHook();
		processQueue();
	}

	public void processQueue()
	{
		BrafQueueEntry entry;
		// Drains until poll returns null, so entries added before the queue runs empty are handled
		// in the same call.
		while ((entry = (BrafQueueEntry) queue.poll()) != null)
		{
			// Type values other than 1 and 0 are taken off the queue and ignored.
			byte type = entry.getType();
			BlockRandomAccessFile braf = entry.getBraf();
			try
			{
				// 1 closes the file, 0 deletes it
				if (type == 1)
				{
					if (debugEnabled)
					{
						String messageFormat = "[BackupSetBasic.processQueue] Closing braf={0} ...";
						String message = MessageFormat.format(messageFormat, new Object[] {braf.getFile().getPath()});
						eventSender.fireDebugEvent(message);
					}
					braf.close(true);
					braf.sync(false);
				}
				else if (type == 0)
				{
					if (debugEnabled)
					{
						String messageFormat = "[BackupSetBasic.processQueue] Deleting braf={0} ...";
						String message = MessageFormat.format(messageFormat, new Object[] {braf.getFile().getPath()});
						eventSender.fireDebugEvent(message);
					}
					braf.sync(false);
					braf.getFile().delete();
				}
			}
			catch (Throwable tr)
			{
				// Each failure is reported with the file's path and the next entry is still
				// processed; the message is empty for other types.
				String s = "";
				if (type == 1)
				{
					s = "[BackupSetBasic.processQueue] Unable to close braf=" + braf.getFile().getPath();
				}
				else if (type == 0)
				{
					s = "[BackupSetBasic.processQueue] Unable to delete braf=" + braf.getFile().getPath();
				}

				BfsException be = new BfsException(s, tr);
				eventSender.fireSystemErrorEvent(be);
			}
		}
	}

	/**
	 * <code>removeJob</code> removes all files backed up in a job.
	 *
	 * @param job	job id
	 * @param backupList	list that contains files deleted from that job
	 */
	public void removeJob(String job, BackupFileList2 backupList)
	throws IOException
	{
		String messageFormat = "{0} Removing User=''{3}'' BackupSet=''{1}'' Files uploaded before backup job=''{2}''";
		Object args[] = new Object[] { Thread.currentThread().getName(), getBackupSetId(), job, getBackupSetName() };
		String message = MessageFormat.format(messageFormat, args);
		eventSender.fireSystemInfoEvent(message);

		// Every entry listed for the job goes through removeFileChain, which acts on directory
		// entries and their children; the job folder is then deleted as a whole. An empty job only
		// loses its folder.
		BackupFileIterator2 i = listAllBackupFiles(job);
		if (i.hasNext())
		{
			while (i.hasNext())
			{
				FileEntry bf = (FileEntry) i.next();
				removeFileChain(job, bf, backupList);
			}
			deleteJobDir(job);
		}
		else
		{
			deleteJobDir(job);
		}
	}

	private void deleteJobDir(String job)
	throws IOException
	{
		File dir = getBackupSetFile(job);
		// Deletes the whole job folder tree, through the proxy when one is set.
		if (fileSystem != null)
			fileSystem.deleteTree(dir.getPath());
		else
			FileOps.deleteTree(dir);
	}

	/**
	 * <code>removeFileChain</code> removes a directory entry of a job and
	 * everything below it.
	 */
	private boolean removeFileChain(String job, FileEntry backupFile, BackupFileList2 ret)
	throws IOException
	{
		boolean success = true;

		// A null entry reports failure; a non-directory entry is left as it is and reports
		// success.
		if (backupFile == null)
			return false;

		String curPath = backupFile.getFullPath();
		if (backupFile.isDir())
		{
			// Children are visited in listing order and grouped by full path: consecutive entries
			// with the same path form one group, handed to removeRetentionChain when the path
			// changes and once more after the loop. The first hand-off gets an empty group and
			// does nothing. Child directories are recursed into as they appear.
			if (!isEmptyDirectory(job, curPath))
			{
				ArrayList backups = new ArrayList();
				String prevPath = "";

				BackupFileIterator2 bi = listChildBackupFiles(job, curPath);

				while (bi.hasNext())
				{
					FileEntry file = (FileEntry) bi.next();

					if (prevPath.equals(file.getFullPath()))
					{
						backups.add(file);
					}
					else
					{
						removeRetentionChain(job, ret, backups);
						backups.clear();
						backups.add(file);
						// A child without a path resets the group key to empty.
						if (file.getFullPath() != null)
							prevPath = file.getFullPath();
						else
							prevPath = "";
					}

					if (file.isDir())
					{
						success &= removeFileChain(job, file, ret);
					}
				}

				removeRetentionChain(job, ret, backups);
			}

			// The directory entry itself is deleted last, after all its children, and this result
			// is what the method returns.
			success = deleteBackupFileEntry(job, backupFile, ret, true, true, true);
		}

		return success;
	}

	/**
	 * Removes the versions of one path from a job. With at least four versions whose last entry
	 * has reverse links, versions from other jobs are moved under the first link referring to that
	 * last entry instead of being deleted. Otherwise every non-directory version is deleted, and
	 * the same happens to the versions not yet moved when any exception occurs.
	 */
	private void removeRetentionChain(String job, BackupFileList2 ret, ArrayList backups)
	throws IOException
	{
		boolean done = false;
		ArrayList moved = new ArrayList();
		if (backups.size() >= 4)
		{
			try
			{
				// The last entry of the group is taken as the oldest; versions of its job are
				// deleted outright, never moved.
				FileEntry oldestBackup = (FileEntry) backups.get(backups.size() - 1);
				String backupJob = oldestBackup.getBackupJob();
				String reverseLink = oldestBackup.getReverseLink();

				if (!"".equals(reverseLink))
				{
					// Only the first link file referring to the oldest backup is used
					FileEntry targetBF = null;
					// Only the first reverse link is followed. If its target cannot be read,
					// targetBF stays null and the loop below deletes every version instead of
					// moving any.
					ArrayList backupLinkList = ReverseLinkCodec.parseReverseLink(reverseLink);
					if (!backupLinkList.isEmpty())
					{
						BackupLink backupLink = (BackupLink) backupLinkList.get(0);
						try
						{
							targetBF = getTargetBackupFile(backupLink);

							if (logEnabled)
							{
								eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]"
								   + " Found the link file referring to the backup file,"
								   + " in job='" + targetBF.getInBackupJob() + "',"
								   + " by job='" + targetBF.getBackupJob() + "',"
								   + " path='" + targetBF.getFullPath() + "',"
								   + " type='" + targetBF.getType() + "',"
								   + " target='" + targetBF.getTarget() + "'");
							}
						}
						catch (BfsLockException | BfsIoException e)
						{
						}
					}

					Iterator i = backups.iterator();
					while (i.hasNext())
					{
						FileEntry bf = (FileEntry) i.next();

						if (bf.getBackupJob().equals(backupJob))
						{
							deleteBackupFileEntry(job, bf, ret, false);
							continue;
						}

						if (targetBF == null)
						{
							deleteBackupFileEntry(job, bf, ret, false);
							continue;
						}

						// Move to new filename
						String existFilename = bf.getFile().getName();
						int existFilenameIndexOfDot = existFilename.indexOf('.');

						String existFilenameExt = "";
						if (existFilenameIndexOfDot > 0)
						{
							existFilenameExt = existFilename.substring(existFilenameIndexOfDot);
						}

						String targetFilename = targetBF.getFile().getName();

						int targetFilenameIndexOfDot = targetFilename.indexOf('.');

						String targetFilenameNonExt;

						if (targetFilenameIndexOfDot > 0)
						{
							targetFilenameNonExt = targetFilename.substring(0, targetFilenameIndexOfDot) + existFilenameExt;
						}
						else
						{
							targetFilenameNonExt = targetFilename + existFilenameExt;
						}

						File dir = targetBF.getFile().getParentFile();
						File targetFile = new File(dir, targetFilenameNonExt);

						// append a counter if the name is already taken
						if (targetFile.exists())
						{
							// Tries x.b.c.0, x.b.c.1 and so on until a name is free in the
							// target's folder.
							int index = 0;
							while (true)
							{
								String timestampedFilenameNonExt = targetFilenameNonExt + "." + index;
								if (!new File(dir, timestampedFilenameNonExt).exists())
								{
									targetFile = new File(dir, timestampedFilenameNonExt);
									break;
								}

								index++;
							}
						}

						// After the file moves, the entry leaves the index of its old job, is
						// listed in the primary Current list, takes the target's job and path, is
						// added and listed there, and gets its file, index record and header
						// updated, in that order.
						if (fileSystem != null)
							fileSystem.move(bf.getFile().getPath(), targetFile.getPath());
						else
							bf.getFile().renameTo(targetFile);
						moved.add(bf);

						removeBackupFileFromIndex(bf.getInBackupJob(), bf);

						ret.addToPrimaryCurrent(bf);

						bf.setInBackupJob(targetBF.getInBackupJob());
						bf.setFullPath(targetBF.getFullPath());

						addBackupFile(bf.getInBackupJob(), bf, true, false, false, true);
						ret.addToPrimaryList(bf);
						bf.setFile(targetFile);
						persistBackupFile(bf);
						writeBackupHeader(bf, rpsSender, fileSystem);

						// Every link that pointed at this version is repointed at its new job and
						// path; links that cannot be read are skipped.
						if (!"".equals(bf.getReverseLink()))
						{
							ArrayList reverseLinkList = ReverseLinkCodec.parseReverseLink(bf.getReverseLink());
							for (int j = 0; j < reverseLinkList.size(); j++)
							{
								BackupLink backupLink = (BackupLink) reverseLinkList.get(j);
								try
								{
									FileEntry te = getTargetBackupFile(backupLink);

									if (logEnabled)
									{
										eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]"
										   + " Found the link file referring to the backup file,"
										   + " in job='" + targetBF.getInBackupJob() + "',"
										   + " by job='" + targetBF.getBackupJob() + "',"
										   + " path='" + targetBF.getFullPath() + "',"
										   + " type='" + targetBF.getType() + "',"
										   + " target='" + targetBF.getTarget() + "'");
									}

									te.setTarget(createLinkTarget(
										bf.getInBackupJob(),
										bf.getBackupJob(),
										bf.getFullPath(),
										bf.getType()));

									writeBackupHeader(te, rpsSender, fileSystem);
									persistBackupFile(te);
								}
								catch (BfsLockException | BfsIoException e)
								{
								}
							}
						}
					}
					// Set only after the whole group was handled and the oldest had reverse links;
					// otherwise the loop below deletes the group.
					done = true;
				}
			}
			catch (Exception e)
			{
				eventSender.fireErrorEvent("[removeRetentionDeltaChain] "+e.getMessage());
			}
		}

		// Runs for groups under four versions, for an oldest entry without reverse links, and
		// after any exception; moved versions and directories are spared.
		if (!done)
		{
			for (Iterator i = backups.iterator(); i.hasNext(); )
			{
				FileEntry bf = (FileEntry) i.next();

				if (bf.isDir() || moved.contains(bf))
					continue;

				deleteBackupFileEntry(job, bf, ret, false);
			}
		}
	}

	/**
	 * <code>createLink</code> creates a link backup file.
	 */
	public FileEntry createLink(FileEntry backupFile,
	                            String inBackupJob,
	                            String backupJob,
	                            String fullpath,
	                            String filePermission,
	                            String extType,
	                            String target,
	                            String existAfter,
	                            BackupFileList2 backupList)
	                                throws IOException
	{
		String parentDir = FileEntry.getParent(fullpath);

		// Make a copy of the backup file reference
		FileEntry linkBackupFile = new FileEntry(backupFile);
		// The copy takes the new jobs, path, permission, ext type, target and existAfter, and
		// starts with no reverse links of its own.
		linkBackupFile.setBackupJob(backupJob);
		linkBackupFile.setInBackupJob(inBackupJob);
		linkBackupFile.setFullPath(fullpath);
		linkBackupFile.setFilePermission(filePermission);
		linkBackupFile.setExtType(extType);
		linkBackupFile.setTarget(target);
		linkBackupFile.setReverseLink("");
		linkBackupFile.setExistAfter(existAfter);

		// Either this is a link to a full backup file or a delta
		if (backupFile.isFullBackupFile() || backupFile.isDeltaFile())
		{
			// Full and delta sources become LD and checksum pairs LC; any other source type is
			// kept as copied.
			linkBackupFile.setType("LD");
		}
		else if (backupFile.isChecksumPairFile())
		{
			linkBackupFile.setType("LC");
		}

		// Check for existing backup file
		FileEntry duplicateBackupFile = findBackupFile(
		                                    linkBackupFile.getInBackupJob(),
		                                    fullpath,
		                                    linkBackupFile.getType(),
		                                    linkBackupFile.getBackupJob());

		// If the file already exists, delete it
		if (duplicateBackupFile != null)
		{
			// An entry of the same job, path, type and backup job already in the index is deleted
			// first, and its removal is recorded in backupList.
			deleteBackupFileEntry(linkBackupFile.getBackupJob(), duplicateBackupFile, backupList, false);
			if (BackupEventSource.verboseDebug)
			{
				String s = "user = '" + this.getBackupSetName() + "', "
				           + "backup set = '" + this.getBackupSetName2() + "', "
				           + "full path = '" + linkBackupFile.getFullPath() + "', "
				           + "file type = '" + linkBackupFile.getType() + "', "
				           + "run in backup job = '" + linkBackupFile.getInBackupJob() + "', "
				           + "backup job = '" + linkBackupFile.getBackupJob() + "', "
				           + "full backup job = '" + linkBackupFile.getFullBackupJob() + "', "
				           + "CDP = '" + (linkBackupFile.getCdp() ? "Y" : "N") + "', "
				           + "target = '" + target + "'"
				           + "', exist after = '" + existAfter + "'";
				eventSender.fireDebugEvent("Delete duplicated file " + s);
			}
		}

		// Create the parent directory entry
		createDirectoryEntry(linkBackupFile.getInBackupJob(), parentDir,
		                     linkBackupFile.getBackupJob(), "",
		                     linkBackupFile.getExtType(), linkBackupFile.getActualOrgFileSize(),
		                     backupList);

		// Get the hashed filename
		linkBackupFile.setHashedPath(linkBackupFile.getBackupJob() + File.separator + hashFile(parentDir));
		linkBackupFile.setHashedName(hashFile(linkBackupFile.getFullPath(),
		                                      linkBackupFile.getType(),
		                                      linkBackupFile.getBackupJob()));
		File file = linkBackupFile.getFile(true);

		// Add file entry to database
		addBackupFileDirect(linkBackupFile.getInBackupJob(), linkBackupFile);
		// The index record and the list entry are added before any file exists on disk.
		backupList.addToPrimaryList(linkBackupFile);

		// Check if the parent directory exists on the file system
		File pd2 = file.getParentFile();

		boolean dirExists = false;
		if (fileSystem != null)
		{
			dirExists = fileSystem.exists(pd2.getPath());
		}
		else
		{
			dirExists = FileOps.exists(pd2);
		}

		if (!dirExists)
		{
			if (fileSystem != null)
			{
				fileSystem.mkdirs(pd2.getPath());
			}
			else
			{
				FileOps.mkdirs(pd2);
			}
		}

		// Any file already at the link's location is removed so the header goes to a fresh file.
		if (fileSystem != null)
		{
			String filePath = file.getPath();
			if (fileSystem.exists(filePath))
			{
				fileSystem.delete(filePath);
			}
		}
		else
		{
			if (file.exists()) file.delete();
		}

		// Write link backup file
		writeBackupHeader(linkBackupFile, rpsSender, fileSystem);

		// Add reverse link to the target backup file
		ArrayList backupLinkList = ReverseLinkCodec.parseReverseLink(backupFile.getReverseLink());
		// The new link is appended to the target's reverse-link list and the target's header and
		// index record are rewritten, so a later move of either side lets updateLinkInfo and
		// renameBackupJob repoint the other.
		backupLinkList.add(new BackupLink(linkBackupFile.getInBackupJob(),
		                                  linkBackupFile.getBackupJob(),
		                                  linkBackupFile.getFullPath(),
		                                  linkBackupFile.getType()));
		backupFile.setReverseLink(ReverseLinkCodec.formatReverseLink(backupLinkList));
		// Write the target backup file
		writeBackupHeader(backupFile, rpsSender, fileSystem);

		// Update target backup file metadata
		persistBackupFile(backupFile);

		return linkBackupFile;
	}

	/**
	 * <code>copyFile</code> copies a file or a directory to another path.
	 *
	 * @throws IOException if the copy failed.
	 */
	public long copyFile(String fromRunInBackupJob, String fromFullPath,
	                     String fromBackupJob, String toFullPath,
	                     String toRunInBackupJob, String existingFullPath,
	                     String fullpath, BackupFileList2 backupList) throws IOException
	{
		if (fullpath == null)
		{
			fullpath = "";
		}

		if (existingFullPath == null)
		{
			existingFullPath = "";
		}
		long[] fileInfo = { 0 };

		// A missing or empty source path, target path, source job or source backup job ends the
		// call with no copy made.
		if (fromFullPath == null || toFullPath == null ||
		        fromRunInBackupJob == null || fromBackupJob == null ||
		        "".equals(fromFullPath) || "".equals(toFullPath) ||
		        "".equals(fromRunInBackupJob) || "".equals(fromBackupJob))
		{
			return fileInfo[0];
		}

		FileEntry copyFrom = findLatestBackupFileByPath(fromRunInBackupJob, fromFullPath);
		if (copyFrom == null)
		{
			String s = "[BackupSetBasic.doCopyFile] Backup File not found." +
			           " File='" + fromFullPath + "', From Backup Job= '" + fromRunInBackupJob + "'";
			throw new BfsException(s);
		}

		// A delta or link-to-delta source gets toRunInBackupJob as its next job before anything is
		// copied.
		if (copyFrom.isDeltaFile() || copyFrom.isLink2Delta())
		{
			updateNextByJob(copyFrom, toRunInBackupJob);
		}

		// Directories go through copyDirectory, which makes the new folder entry and calls back
		// into copyFile for each child.
		if (copyFrom.isDir())
		{
			copyDirectory(fromRunInBackupJob, fromFullPath, fromBackupJob, toFullPath,
			              copyFrom.getType(), copyFrom.getBackupJob(), toRunInBackupJob, backupList);
			return fileInfo[0];
		}

		// The path's parent is the folder, so findBackupFile2 lists only the versions of
		// fromFullPath in the source job.
		BackupFileIterator2 iter = findBackupFile2(fromRunInBackupJob,
		                                           FileOps.getParent(fromFullPath),
		                                           new FileSelectionFilter(),
		                                           fromFullPath);
		while (iter.hasNext())
		{
			FileEntry targetBackupFile = (FileEntry) iter.next();

			// Link entries and links to checksums are not copied.
			if (targetBackupFile.isLinkFile() || targetBackupFile.isLinkChecksumFile())
				continue;

			String targetType = targetBackupFile.getType();
			String targetJob = targetBackupFile.getBackupJob();

			try
			{
				// A link to this version is left in Current at fromFullPath, existing after
				// toRunInBackupJob, and then the version itself moves to toFullPath in Current.
				createLinkNewPath(targetBackupFile.getBackupJob(),
				                  fromFullPath,
				                  fromFullPath,
				                  "Current",
				                  targetBackupFile.getFilePermission(),
				                  targetBackupFile.getExtType(),
				                  targetBackupFile.getActualOrgFileSize(),
				                  toRunInBackupJob,
				                  backupList,
				                  targetBackupFile);

				if (!shouldList(targetBackupFile))
				{
					markExistAfter(toRunInBackupJob, targetJob, fromFullPath,
					               targetBackupFile.isChecksumPairFile() ? "LC" : "LD");
				}

				// When the latest version is a delta and this version comes from another job, the
				// move goes to a throwaway list so it does not appear in backupList, and the entry
				// at toFullPath is marked through markExistAfter afterwards.
				if (needsDelta(copyFrom, targetBackupFile))
				{
					moveBackupFileInternal("Current", fromFullPath, "Current",
					                       toFullPath, targetType, targetJob, "Current",
					                       new BackupFileList2(), false, false);
				}
				else
				{
					moveBackupFileInternal("Current", fromFullPath, "Current",
					                       toFullPath, targetType, targetJob, "Current",
					                       backupList, false, false);
				}

				updateLinkInfo("Current", "Current", fromFullPath,
				               toFullPath, targetBackupFile);

				// Special case to mark original path as not in Current
				if (needsDelta(copyFrom, targetBackupFile))
				{
					markExistAfter(fromBackupJob, targetJob, toFullPath, targetType);
				}

				// Copy full backup file
				if (targetBackupFile.getBackupJob().equals(copyFrom.getBackupJob()))
				{
					renameBackupJob(fromBackupJob, targetJob, toFullPath, targetType, toRunInBackupJob);

					// Copy only full backup file.
					if (!targetBackupFile.isChecksumPairFile() && !targetBackupFile.isLinkChecksumFile())
						return fileInfo[0];
				}
			}
			catch (BfsStoreException e)
			{
				// A missing index record drops the stale source entry and adds an error to
				// backupList; the loop continues with the next version.
				removeBackupFileIndex(fromFullPath, fromRunInBackupJob, targetType, targetJob);
				backupList.addError(new BfsStoreException("Backup File index is removed. " + e.getMessage()));
			}
		}

		return fileInfo[0];
	}

	/**
	 * <code>updateFilePermission</code> updates the file permission of a file.
	 *
	 * @param fullpath   full path of file
	 * @param runInBackupJob
	 *             backup job where the update is run in
	 * @param filePermission
	 *             new file permission
	 * @param extType
	 *             extended file type
	 * @param type
	 *             backup file type
	 *
	 * @throws IOException if the update failed.
	 */
	public void updateFilePermission(String fullpath, String runInBackupJob,
	                                 String filePermission,
	                                 String extType, String type,
	                                 BackupFileList2 backupList) throws IOException
	{
		// The list carries the new permission in its root path field; the old permission, or New
		// when there was none, goes into its backup set name field.
		backupList.setRootPath(filePermission);
		if (logEnabled)
		{
			String s = "[Debug][BackupSetBasic.doUpdatePermission]"
			           + " sRunInBackupJob="
			           + runInBackupJob + " sFilename=" + fullpath
			           + " sFilePermission=" + filePermission
			           + " sType=" + type + " sExtType=" + extType;
			eventSender.fireDebugEvent(s);
		}

		// Only the latest Current entry of the given type is changed; without one a BfsException
		// is thrown.
		FileEntry backupFile = findLatestBackupFile("Current", fullpath, type);
		if (backupFile == null)
		{
			String s = "[BackupSetBasic.doUpdatePermission] Backup File not found."
			           + " File='" + fullpath + "'";
			throw new BfsException(s);
		}

		String oldValue = backupFile.getFilePermission();
		if (oldValue == null || "".equals(oldValue))
		{
			backupList.setBackupSetName("New");
		}
		else
		{
			backupList.setBackupSetName(oldValue);
		}

		// For a directory, a copy keeping the old permission is added to runInBackupJob, and the
		// Current entry takes the new permission and runInBackupJob as its backup job.
		if ("T".equals(type))
		{
			// Add directory to the current job
			FileEntry bf = new FileEntry(backupFile);

			bf.setInBackupJob(runInBackupJob);

			createDirectoryEntry(bf.getInBackupJob(),
			                     FileEntry.getParent(backupFile.getFullPath()),
			                     bf.getBackupJob(), "",
			                     bf.getExtType(), bf.getActualOrgFileSize());
			addBackupFileDirect(runInBackupJob, bf);

			writeBackupHeader(bf, rpsSender, fileSystem);

			backupFile.setFilePermission(filePermission);
			backupFile.setBackupJob(runInBackupJob);
			persistBackupFile(backupFile);
			writeBackupHeader(backupFile, rpsSender, fileSystem);

			backupList.addFullFile(backupFile);

			return;
		}

		String sourcePath = backupFile.getFullPath();
		BackupFileIterator2 iter = findBackupFile2("Current",
		                                           FileOps.getParent(sourcePath),
		                                           new FileSelectionFilter(),
		                                           sourcePath);

		while (iter.hasNext())
		{
			FileEntry targetBackupFile = (FileEntry) iter.next();

			String targetType = targetBackupFile.getType();
			String targetJob = targetBackupFile.getBackupJob();

			try
			{
				FileEntry finalTargetBackupFile = null;
				// Link versions are resolved so the new link points at the data entry itself, not
				// at another link.
				if (targetBackupFile.isLinkFile())
				{
					finalTargetBackupFile = getLinkTarget(targetBackupFile.getTarget());
				}
				else
				{
					finalTargetBackupFile = targetBackupFile;
				}

				// A link in runInBackupJob keeps this version's old permission, with the version's
				// own job as existAfter.
				createLinkUpdatePermission(runInBackupJob,
						  targetJob,
						  targetBackupFile.getFilePermission(),
						  extType,
						  backupList,
						  finalTargetBackupFile,
						  targetBackupFile.getFullPath(),
						  targetJob);

				if (!shouldList(targetBackupFile))
				{
					markExistAfter(runInBackupJob, targetJob,
							targetBackupFile.getFullPath(),
							targetBackupFile.isChecksumPairFile() ?
							  "LC" : "LD");
				}

				// For a data version of the latest job, the LD link just made in runInBackupJob is
				// looked up; it gets runInBackupJob as next job when it links to a delta, and is
				// added to the full files list.
				if (!targetBackupFile.isChecksumPairFile())
				{
					if (targetJob.equals(backupFile.getBackupJob()))
					{
						FileEntry fe = findBackupFile(runInBackupJob, targetBackupFile.getFullPath(), "LD", targetJob);
						if (fe != null)
						{
							if (fe.isLink2Delta())
							{
								updateNextByJob(fe, runInBackupJob);
							}
							backupList.addFullFile(fe);
						}
					}
				}

				// Special case to mark original path as not in Current
				if (needsDelta(backupFile, targetBackupFile))
				{
					markExistAfter("Current", targetJob, sourcePath, targetType);
				}

				// Only versions of the latest job get the new permission and move into
				// runInBackupJob; after a data version the loop stops, after a checksum version it
				// goes on.
				if (targetBackupFile.getBackupJob().equals(backupFile.getBackupJob()))
				{
					setFilePermission(targetBackupFile, filePermission);

					renameBackupJob("Current", targetJob, sourcePath, targetType, runInBackupJob);

					// Update only full backup file.
					if (!targetBackupFile.isChecksumPairFile() && !targetBackupFile.isLinkChecksumFile())
						break;
				}
			}
			catch (BfsStoreException e)
			{
				removeBackupFileIndex(sourcePath, "Current", targetType, targetJob);
				backupList.addError(new BfsStoreException("Backup File index is removed. " + e.getMessage()));
			}
		}
	}

	private void setPermissionOfFile(String runInBackupJob, String jobId,
		String fullPath, String fileType, String filePermission)throws IOException
	{
		FileEntry fe = findBackupFile(runInBackupJob, fullPath, fileType, jobId);
		if (fe == null)
		{
			return;
		}

		// An equal permission leaves header and index untouched.
		if (fe.getFilePermission().equals(filePermission))
			return; // no change

		fe.setFilePermission(filePermission);
		writeBackupHeader(fe, rpsSender, fileSystem);
		persistBackupFile(fe);
	}

	private void setFilePermission(FileEntry fe, String filePermission) throws IOException
	{
		// Same as setPermissionOfFile for an entry already in hand; a null entry is ignored.
		if (fe == null) return;

		if (fe.getFilePermission().equals(filePermission)) return;

		fe.setFilePermission(filePermission);
		writeBackupHeader(fe, rpsSender, fileSystem);
		persistBackupFile(fe);
	}

	/**
	 * Updates the link information of a backup file that has been moved
	 * from one job and path to another.
	 *
	 * @param oldestBackupJob     job the file was in before
	 * @param oldestRunInBackupJob   job the file is in now
	 * @param oldFullpath   original full path
	 * @param newFullpath   new full path
	 * @param targetBF      the backup file
	 */
	protected void updateLinkInfo(
	    String oldestBackupJob, String oldestRunInBackupJob, String oldFullpath,
	    String newFullpath, FileEntry targetBF)
	    throws IOException
	{
		FileOps.getParent(newFullpath);
		FileEntry currentFile = null;

		// The entry is looked up where it lives now, in oldestRunInBackupJob at newFullpath with
		// the moved entry's type and backup job; if it is not there nothing is updated.
		currentFile = findBackupFile(
		                  oldestRunInBackupJob,
		                  newFullpath,
		                  targetBF.getType(),
		                  targetBF.getBackupJob());
		if (currentFile == null)
		{
			if (logEnabled)
			{
				eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
				   + " Invalid backup file,"
				   + " in job='" + oldestRunInBackupJob + "',"
				   + " by job='" + targetBF.getBackupJob() + "',"
				   + " path='" + newFullpath + "',"
				   + " type='" + targetBF.getType() + "'");
			}
			return;
		}

		// Two cases: a link entry gets the reverse-link list of its target repointed, while a full
		// backup, checksum pair or delta entry gets each link referring to it repointed. Any other
		// entry is left alone.
		if (!currentFile.isFullBackupFile() && !currentFile.isChecksumPairFile()
		        && !currentFile.isDeltaFile())
		{
			if (currentFile.isLinkFile() || currentFile.isLinkChecksumFile())
			{
				// Update the reverse link backup information on the target backup file
				FileEntry targetBackupFile = null;
				try
				{
					targetBackupFile = getLinkTarget(currentFile.getTarget());
				}
				catch (BfsLockException lee)
				{
					if (logEnabled)
					{
						BackupLink tbl = BackupLink.parseLink(currentFile.getTarget());
						eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
						   + " Invalid target backup file,"
						   + " in job='" + tbl.getSourceId() + "',"
						   + " by job='" + tbl.getTargetId() + "',"
						   + " path='" + tbl.getDecodedPath() + "',"
						   + " type='" + tbl.getSuffix() + "'");
					}
					return;
				}

				String reverseLink = targetBackupFile.getReverseLink();
				if (!"".equals(reverseLink))
				{
					if (logEnabled)
					{
						eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
						   + " Start to update reverse link of target backup file,"
						   + " in job='" + targetBackupFile.getInBackupJob() + "',"
						   + " by job='" + targetBackupFile.getBackupJob() + "',"
						   + " path='" + targetBackupFile.getFullPath() + "',"
						   + " type='" + targetBackupFile.getType() + "',"
						   + " reverse link='" + targetBackupFile.getReverseLink() + "'");
					}

					ArrayList backupLinkList = ReverseLinkCodec.parseReverseLink(reverseLink);
					for (int j = 0; j < backupLinkList.size(); j++)
					{
						BackupLink backupLink = (BackupLink) backupLinkList.get(j);
						String targetInBackupJob = backupLink.sourceId;
						String targetBackupJob = backupLink.targetId;
						String targetFullPath = backupLink.decodedPath;
						String targetType = backupLink.suffix;
						// A reverse link matches when it names oldestBackupJob, the link's backup
						// job, oldFullpath and the link's type; it is rewritten to the link's
						// current job and path, so a move from Current to J2 turns Current into J2
						// in that link.
						if (oldestBackupJob.equals(targetInBackupJob) &&
						        currentFile.getBackupJob().equals(targetBackupJob) &&
						        oldFullpath.equals(targetFullPath) &&
						        currentFile.getType().equals(targetType))
						{
							backupLink.sourceId = currentFile.getInBackupJob();
							backupLink.decodedPath = currentFile.getFullPath();
						}
					}
					// The whole list is written back, header and index, once all links are
					// checked.
					targetBackupFile.setReverseLink(ReverseLinkCodec.formatReverseLink(backupLinkList));
					writeBackupHeader(targetBackupFile, rpsSender, fileSystem);
					persistBackupFile(targetBackupFile);

					if (logEnabled)
					{
						eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
						   + " Finished to update the reverse link of target backup file,"
						   + " in job='" + targetBackupFile.getInBackupJob() + "',"
						   + " by job='" + targetBackupFile.getBackupJob() + "',"
						   + " path='" + targetBackupFile.getFullPath() + "',"
						   + " type='" + targetBackupFile.getType() + "',"
						   + " reverse link='" + targetBackupFile.getReverseLink() + "'");
					}
				}
			}
		}
		else
		{
			// Update the target of each link file if the current file is a full backup or delta file
			String reverseLink = currentFile.getReverseLink();

			if (!"".equals(reverseLink))
			{
				if (logEnabled)
				{
					eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
					   + " Start to update the target of link file referring to the file,"
					   + " in job='" + currentFile.getInBackupJob() + "',"
					   + " by job='" + currentFile.getBackupJob() + "',"
					   + " path='" + currentFile.getFullPath() + "',"
					   + " type='" + currentFile.getType() + "',"
					   + " reverse link='" + reverseLink + "'");
				}

				ArrayList backupLinkList = ReverseLinkCodec.parseReverseLink(reverseLink);
				for (int i = 0; i < backupLinkList.size(); i++)
				{
					BackupLink backupLink = (BackupLink) backupLinkList.get(i);

					if (logEnabled)
					{
						eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
						   + " Found the reverse link in file,"
						   + " in job='" + currentFile.getInBackupJob() + "',"
						   + " by job='" + currentFile.getBackupJob() + "',"
						   + " path='" + currentFile.getFullPath() + "',"
						   + " type='" + currentFile.getType() + "',"
						   + " reverse link='" + backupLink.toLinkString() + "'");
					}

					FileEntry linkBackupFile = null;
					try
					{
						linkBackupFile = getTargetBackupFile(backupLink);
					}
					catch (BfsLockException lee)
					{
						if (logEnabled)
						{
							eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
							   + " Invalid link file,"
							   + " in job='" + backupLink.getSourceId() + "',"
							   + " by job='" + backupLink.getTargetId() + "',"
							   + " path='" + backupLink.getDecodedPath() + "',"
							   + " type='" + backupLink.getSuffix() + "'");
						}
						// A link that cannot be read is skipped, and later links in the list are
						// still updated.
						continue;
					}

					if (logEnabled)
					{
						eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
						   + " Found the link file,"
						   + " in job='" + linkBackupFile.getInBackupJob() + "',"
						   + " by job='" + linkBackupFile.getBackupJob() + "',"
						   + " path='" + linkBackupFile.getFullPath() + "',"
						   + " type='" + linkBackupFile.getType() + "',"
						   + " target='" + linkBackupFile.getTarget() + "'");
					}

					// Each readable link gets a target naming this entry's job, backup job, path
					// and type, then its header and index record are rewritten.
					linkBackupFile.setTarget(createLinkTarget(
					                             currentFile.getInBackupJob(),
					                             currentFile.getBackupJob(),
					                             currentFile.getFullPath(),
					                             currentFile.getType()));
					writeBackupHeader(linkBackupFile, rpsSender, fileSystem);
					persistBackupFile(linkBackupFile);

					if (logEnabled)
					{
						eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
						   + " Updated the target of each link file,"
						   + " in job='" + linkBackupFile.getInBackupJob() + "',"
						   + " by job='" + linkBackupFile.getBackupJob() + "',"
						   + " path='" + linkBackupFile.getFullPath() + "',"
						   + " type='" + linkBackupFile.getType() + "',"
						   + " target='" + linkBackupFile.getTarget() + "'");
					}
				}

				if (logEnabled)
				{
					eventSender.fireDebugEvent("[BackupSetBasic.updateLinkInfo]"
					   + " Finished to update the target of link file referring to the file,"
					   + " in job='" + currentFile.getInBackupJob() + "',"
					   + " by job='" + currentFile.getBackupJob() + "',"
					   + " path='" + currentFile.getFullPath() + "',"
					   + " type='" + currentFile.getType() + "',"
					   + " reverse link='" + currentFile.getReverseLink() + "'");
				}
			}
		}
	}

	/**
	 * <code>createLinkUpdatePermission</code> is used in updateFilePermission.
	 */
	protected void createLinkUpdatePermission(String runInBackupJob,
		String backupJob,
		String filePermission,
		String extType,
		BackupFileList2 backupList,
		FileEntry targetBackupFile,
		String path,
		String existAfter)
		throws IOException
	{
		FileEntry linkBackupFile = null;

		// The target string names the data entry's jobs, path and type; createLink stores it on
		// the link and adds the matching reverse link on the data entry.
		String target = createLinkTarget(
			                targetBackupFile.getInBackupJob(),
			                targetBackupFile.getBackupJob(),
			                targetBackupFile.getFullPath(),
			                targetBackupFile.getType());

		linkBackupFile = createLink(targetBackupFile,
			  runInBackupJob,
			  backupJob,
			  path,
			  filePermission,
			  extType,
			  target,
			  existAfter,
			  backupList);

		if (linkBackupFile == null)
		{
			throw new BfsException(
				"[BackupFileSystem.createLinkUpdatePermission]"
				+ " Cannot create link backup file for target backup file"
				+ " type = '" + targetBackupFile.getType() + "'."
				+ " Backup Job = '" + backupJob + "'"
				+ ", Run In Backup Job = '" + runInBackupJob + "'"
				+ ", Full Path = '" + path + "'"
				+ ", Target = '" + target + "'"
				+ ", Exist After = '" + existAfter + "'");
		}

		// For file-system objects the link takes type F and copies the object's type, target type,
		// target path and canonical target path from the data entry.
		if (targetBackupFile.isFileSystemObject())
		{
			linkBackupFile.setType("F");
		}

		linkBackupFile.setFileSystemObjectType(targetBackupFile.getFileSystemObjectType());
		linkBackupFile.setFileSystemObjectTargetType(
			targetBackupFile.getFileSystemObjectTargetType());
		linkBackupFile.setFileSystemObjectTargetPath(
			targetBackupFile.getFileSystemObjectTargetPath());
		linkBackupFile.setFileSystemObjectTargetCanonicalPath(
			targetBackupFile.getFileSystemObjectTargetCanonicalPath());
	}

	/**
	 * <code>createLinkNewPath</code> is used in moveFile and copyFile.
	 */
	protected void createLinkNewPath(String backupJob, String runInBackupJob,
	    String qual, String path,
	    String filePermission,
	    String extType, String link,
	    String existAfter, BackupFileList2 backupList,
	    FileEntry targetBackupFile)
	    throws IOException
	{
		FileEntry linkBackupFile = null;

		// The argument roles shift for createLink: path becomes the job the link goes into, qual
		// the path it sits at, and backupJob its backup job. moveFile passes runInBackupJob and
		// oldFullpath for these, copyFile passes Current and fromFullPath.
		String target = createLinkTarget(
		                   targetBackupFile.getInBackupJob(),
		                   targetBackupFile.getBackupJob(),
		                   targetBackupFile.getFullPath(),
		                   targetBackupFile.getType());

		linkBackupFile = createLink(targetBackupFile,
		                      path,
		                      backupJob,
		                      qual,
		                      filePermission,
		                      extType,
		                      target,
		                      existAfter,
		                      backupList);

		if (linkBackupFile == null)
		{
			throw new BfsException(
			    "[BackupFileSystem.createLinkNewPath]"
			    + " Cannot create link backup file for target backup file"
			    + " type = '" + targetBackupFile.getType() + "'."
			    + " Backup Job = '" + "Current" + "'"
			    + ", Run In Backup Job = '" + backupJob + "'"
			    + ", Full Path = '" + targetBackupFile.getFullPath() + "'"
			    + ", Target = '" + target + "'"
			    + ", Exist After = '" + backupJob + "'");
		}

		if (targetBackupFile.isFileSystemObject())
		{
			linkBackupFile.setType("F");
		}

		linkBackupFile.setFileSystemObjectType(targetBackupFile.getFileSystemObjectType());
		linkBackupFile.setFileSystemObjectTargetPath(
		    targetBackupFile.getFileSystemObjectTargetPath());
		linkBackupFile.setFileSystemObjectTargetType(
		    targetBackupFile.getFileSystemObjectTargetType());
		linkBackupFile.setFileSystemObjectTargetCanonicalPath(
		    targetBackupFile.getFileSystemObjectTargetCanonicalPath());
	}

	/**
	 * <code>applyFileOperation</code> updates the index to reflect the
	 * changes after a backup.
	 */
	public void applyFileOperation(String backupJob, String file,
	                               String op, BackupFileList2 action, String runInBackupJob)
		throws IOException
	{
		// The fifth argument becomes existAfter in the six-argument form, with backupJob as the
		// job whose entries are marked and incrementalIndex on.
		applyFileOperation(backupJob, file, op, action, runInBackupJob, true);
	}

	/**
	 * <code>applyFileOperation</code> updates the index to reflect the
	 * changes after a backup.  The checksum file of the given type is
	 * handled first.
	 *
	 * @param runInBackupJob	the job name
	 * @param file		full path of the file
	 * @param OP		backup file type
	 */
	public void applyFileOperation(String runInBackupJob, String file,
	                               String OP, BackupFileList2 action,
	                               String existAfter, boolean incrementalIndex)
	                                   throws IOException
	{
		// The checksum companion is marked first: C for F, CD for D and I, LC for LD; other types
		// have none. Then the entries of OP itself are marked.
		if ("F".equals(OP))
		{
			updateIndexEntry(runInBackupJob, file, "C", existAfter, action, false, incrementalIndex);
		}
		else if ("D".equals(OP) || "I".equals(OP))
		{
			updateIndexEntry(runInBackupJob, file, "CD", existAfter, action, false, incrementalIndex);
		}
		else if ("LD".equals(OP))
		{
			updateIndexEntry(runInBackupJob, file, "LC", existAfter, action, false, incrementalIndex);
		}

		updateIndexEntry(runInBackupJob, file, OP, existAfter, action, false, incrementalIndex);
	}

	/**
	 * <code>clearFileSystem</code> removes all the backup files.
	 */
	public void clearFileSystem() throws IOException
	{
		// Queued block files are closed or deleted before the job folder tree is removed.
		releaseResources();
		File root = getJobRoot();

		if (fileSystem != null)
		{
			fileSystem.deleteTree(root.getPath());
		}
		else
		{
			FileOps.deleteTree(root.getPath());
		}
	}

	/**
	 * <code>resolveFilePath</code> resolves a path through the symbolic
	 * links to directories that are recorded in the backup set.
	 *
	 * @param file		path to resolve
	 * @param timestamp	job timestamp the lookup is relative to
	 * @param jobNames      all jobs
	 * @param cycle     paths already followed, to detect cycles
	 *
	 * @return the resolved path, or <code>file</code> if it cannot be resolved
	 */
	public String resolveFilePath(String file, String timestamp,
	                              List jobNames, Collection cycle)
	{
		// An empty path resolves to itself.
		if (file.length() == 0)
		{
			return file;
		}

		// Sorts the caller's list in place, which is why callers pass copies.
		Collections.sort(jobNames, fileComparator);

		List reverseJobNames = null;

		// The path is walked part by part from the root while keeping a list of aliases, each a
		// real path reached so far, possibly by way of a link target.
		ArrayList pathParts = splitPathParts(file);

		String sepa = "" + FileOps.getSeparator(file);

		ArrayList aliases = new ArrayList();

		for (int i = 0; i < pathParts.size(); i++)
		{
			String pathPart = (String) pathParts.get(i);
			boolean firstpath = false;

			// The first part starts the alias list and is looked up as it is.
			if (aliases.isEmpty())
			{
				firstpath = true;
				aliases.add(pathPart);
			}

			ArrayList nextAliases = new ArrayList();
			for (Iterator j = aliases.iterator(); j.hasNext(); )
			{
				String alias = (String) j.next();
				String prealias = alias;

				if (!firstpath)
				{
					if (!alias.endsWith(sepa) && alias.length() > 0)
						alias += sepa;

					alias += pathPart;
				}

				FileEntry nextBackupFile = null;
				FileEntry currentBackupFile = null;
				FileEntry symLinkFile = null;
				// Looks for a directory entry (type T) at the alias in jobs at or after timestamp
				// in string order. Plain directories are remembered and the search goes on; it
				// stops at a link to a directory, which is kept only when its job is not after
				// timestamp or timestamp is Current.
				for (Iterator ai = jobNames.iterator(); ai.hasNext() && nextBackupFile == null; )
				{
					String job = (String) ai.next();
					if (job.compareTo(timestamp) < 0) continue;

					nextBackupFile = findBackupFile(job, alias, "T", "");
					if (nextBackupFile == null)
					{
						continue;
					}

					if (!nextBackupFile.isFileSystemObjectToDir())
					{
						currentBackupFile = nextBackupFile;
						nextBackupFile = null;
						continue;
					}

					if (!"Current".equals(timestamp) && nextBackupFile.getBackupJob().compareTo(timestamp) > 0) break;

					symLinkFile = nextBackupFile;
				}

				FileEntry dirEntry;
				// A link found in range wins over a plain directory.
				if (symLinkFile != null) dirEntry = symLinkFile;
				else dirEntry = currentBackupFile;

				// For a directory link, the alias becomes its canonical target and jobs at or
				// before timestamp are searched newest first for an entry there. If that entry is
				// itself a directory link whose path is not yet in cycle, the path is added and
				// its target resolved recursively, so a chain of links is followed to its end and
				// a loop of links stops once its paths are all in cycle.
				if (dirEntry != null && dirEntry.isFileSystemObjectToDir())
				{
					String symLinkTarget = dirEntry.getFileSystemObjectTargetCanonicalPath();
					if (symLinkTarget != null && symLinkTarget.length() > 0)
					{
						prealias = alias;
						alias = symLinkTarget;

						FileEntry linkTargetEntry = null;
						if (reverseJobNames == null)
						{
							// Built once per call, only when a link is met.
							reverseJobNames = new ArrayList(jobNames);
							Collections.sort(reverseJobNames, reverseJobNameComparator);
						}

						for (Iterator ai = reverseJobNames.iterator(); ai.hasNext() && linkTargetEntry == null; )
						{
							String job = (String) ai.next();
							if (!"Current".equals(job) && job.compareTo(timestamp) > 0)
								continue;

							linkTargetEntry = findBackupFile(job, alias, "T", "");
							if (linkTargetEntry != null && linkTargetEntry.isFileSystemObjectToDir()
							        && !cycle.contains(linkTargetEntry.getFullPath()))
							{
								dirEntry = linkTargetEntry;
								cycle.add(linkTargetEntry.getFullPath());
								alias = resolveFilePath(linkTargetEntry.getFileSystemObjectTargetCanonicalPath(),
								                        timestamp, jobNames, cycle);
								break;
							}
						}
					}
				}

				// No entry at the alias: jobs before timestamp are searched for an older entry at
				// the previous alias whose link target or path differs. The part is tried under
				// that older target in jobs at or after timestamp, and the first hit becomes a new
				// alias; if prealias /a once linked to /x, part b is tried as /x/b.
				if (dirEntry == null)
				{
					// Look for the path under an older link target
					for (Iterator ai = jobNames.iterator(); ai.hasNext(); )
					{
						String job = (String) ai.next();
						if (job.compareTo(timestamp) >= 0)
							break;

						FileEntry oldEntry = findBackupFile(job, prealias, "T", "");
						if (oldEntry == null)
							continue;

						String oldTarget;
						if (oldEntry.isFileSystemObjectToDir())
							oldTarget = oldEntry.getFileSystemObjectTargetCanonicalPath();
						else
							oldTarget = oldEntry.getFullPath();

						if (oldTarget.equals(prealias))
							continue;

						if (!oldTarget.endsWith(sepa))
							oldTarget = oldTarget + sepa;

						String candidate = oldTarget + pathPart;
						for (Iterator ti = jobNames.iterator(); ti.hasNext() && dirEntry == null; )
						{
							String tsKey = (String) ti.next();
							if (tsKey.compareTo(timestamp) < 0) continue;

							dirEntry = findBackupFile(tsKey, candidate, "T", "");
							if (dirEntry != null)
							{
								if (!nextAliases.contains(candidate))
									nextAliases.add(candidate);
								break;
							}
						}
					}
				}
				else
				{
					// A found entry carries its alias, possibly replaced by a link target, into
					// the next part.
					nextAliases.add(alias);
				}
			}

			// Aliases that led nowhere drop out here.
			aliases = nextAliases;
		}

		// The first surviving alias is the answer; if none survive the input comes back unchanged,
		// which callers read as no link applying.
		if (aliases.size() > 0)
		{
			return (String) aliases.get(0);
		}

		return file;
	}

	/**
	 * Splits a path into its parts, from the root down.
	 */
	public static ArrayList splitPathParts(String path)
	{
		ArrayList ret = new ArrayList();
		// Null or empty gives an empty list.
		if (path == null || path.equals(""))
			return ret;

		PathStack parted = new PathStackImpl();

		// The path and each of its parents are pushed, so pops come back root first; pushing ends
		// when FileEntry.getParent returns null, popping when pop returns null.
		parted.push(path);
		for (String parent = FileEntry.getParent(path); parent != null; parent = FileEntry.getParent(parent))
		{
			parted.push(parent);
		}

		int lastIndex = 0;
		for (String partedPath; (partedPath = (String) parted.pop()) != null;)
		{
			// Each part is the popped path minus the prefix already used, skipping one more
			// character for a separator unless the prefix ends in / or \. If the parents come back
			// as /a/b, /a and /, the pops are /, /a, /a/b and /a/b/c, lastIndex runs 0, 1, 3, 5,
			// and the parts are /, a, b and c.
			ret.add(partedPath.substring(lastIndex));
			lastIndex = partedPath.length();
			if (!partedPath.endsWith("/") && !partedPath.endsWith("\\"))
				lastIndex ++;
		}

		return ret;
	}

	/**
	 * Returns the checksum backup file of a path.
	 *
	 * @param jobName	job name
	 * @param file  	full path of file
	 * @param filteredJob  "LAST" to return the latest checksum file found
	 * @param job   backup job to restrict to, if it is a job timestamp
	 * @return the backup file matching the criteria.
	 */
	public FileEntry findChecksumFile(String jobName, String file,
	                                  String filteredJob, String job) throws BfsException
	{
		FileEntry fullBackupFile = null;
		FileEntry latestFullBackupFile = null;
		// A null path finds nothing.
		if (file == null)
		{
			return null;
		}

		FileEntry deltaFileFullBackupFile = null;
		// job restricts the search only when it has the shape of a job timestamp, four digits then
		// five dash-separated pairs of digits; anything else, null included, keeps every job.
		boolean timestamp2Job = job != null && job.matches("\\d{4}(-\\d{2}){5}");

		// Walks the indexed F-family entries of the path in jobName in index order; entries not in
		// the index, or from another job when restricted, are skipped.
		for (Iterator i = listIndexedBackupFiles(jobName, file, "F").iterator(); i.hasNext();)
		{
			FileEntry be = (FileEntry) i.next();

			if (!be.isInIndex() || timestamp2Job && !job.equals(be.getBackupJob()))
				continue;

			// Matches to full checksum backup file
			if (be.isFullChecksumFile() || be.isLink2FullChecksum())
			{
				// A full checksum or a link to one is both the full result and the latest so far.
				fullBackupFile = be;
				latestFullBackupFile = be;
				continue;
			}

			// Other entries count only as delta checksums or links to them.
			if (!be.isDeltaChecksumFile() && !be.isLink2DeltaChecksum())
				continue;

			// The matching data entry is looked up as D, or LD for a link, falling back to I.
			String dataFileTypeInIndex = "D";
			if (be.isLink2DeltaChecksum())
				dataFileTypeInIndex = "LD";

			FileEntry dataBackupFile = findBackupFile(be.getInBackupJob(), be.getFullPath(), dataFileTypeInIndex, be.getBackupJob());
			if (dataBackupFile == null)
			{
				dataBackupFile = findBackupFile(be.getInBackupJob(), be.getFullPath(), "I", be.getBackupJob());
			}

			// A data entry whose checksum is -2 is remembered, and its own checksum entry is never
			// taken as latest; later delta checksums whose data depends on it are passed over.
			if (dataBackupFile != null && dataBackupFile.getCheckSum() == -2L)
			{
				deltaFileFullBackupFile = dataBackupFile;
				continue;
			}

			if (deltaFileFullBackupFile != null && dataBackupFile != null && dependsOn(dataBackupFile, deltaFileFullBackupFile))
			{
				continue;
			}

			latestFullBackupFile = be;
		}
		// LAST returns the newest eligible checksum entry, full or delta; otherwise the full
		// checksum entry is returned, or, when none was seen, the one found by following the
		// path's full backup.
		if ("LAST".equals(filteredJob))
			return latestFullBackupFile;

		if (fullBackupFile == null)
		{
			fullBackupFile = findFullBackupRecursive(file);
		}

		return fullBackupFile;
	}

	private FileEntry findFullBackupRecursive(String file) throws BfsException
	{
		FileEntry fullBackupFile = null;

		// Same listing as findFullBackup, but the answer is a checksum entry: C for a full backup,
		// LC for a link to one, and for a link to a delta the search moves to the link target's
		// path.
		Collection c = listFiles(FileOps.getParent(file), new FileSelectionFilter(),
			  0, -1, file, false, "", "").getList();
		for (Iterator i = c.iterator(); i.hasNext(); )
		{
			FileEntry be = (FileEntry) i.next();

			if (!file.equals(be.getFullPath())) continue;

			if (be.isFullBackupFile())
			{
				return findBackupFile(be.getInBackupJob(), file, "C", be.getBackupJob());
			}
			if (be.isLink2Full())
			{
				return findBackupFile(be.getInBackupJob(), file, "LC", be.getBackupJob());
			}
			if (be.isLink2Delta())
			{
				// file is the source of this link backup file so we need to get the target
				fullBackupFile = findFullBackupRecursive(BackupLink.parseLink(be.getTarget()).decodedPath);
				break;
			}
		}
		return fullBackupFile;
	}

	/**
	 * Determines whether a full backup file has a delta file based on it.
	 *
	 * @return True if a later delta file refers to this full backup file.
	 */
	public boolean hasDeltaAfterFull(FileEntry bf)
	{
		boolean found = false;
		// Only full backups and links to them can have deltas; anything else answers false.
		if (!bf.isFullBackupFile() && !bf.isLink2Full())
			return found;

		Collection c = listFiles(FileOps.getParent(bf.getFullPath()),
		      new FileSelectionFilter(), 0, -1, bf.getFullPath(), false, "", "").getList();
		for (Iterator i = c.iterator(); i.hasNext(); )
		{
			FileEntry be = (FileEntry) i.next();

			// A match is another data version of the same path, neither full nor a checksum, from
			// the same or a later job, that is a delta or link to a delta naming this entry's job
			// as its full backup job.
			if (be.getFullPath().equals(bf.getFullPath()) && !be.isFullBackupFile()
			        && !be.isChecksumPairFile() && !be.isLinkChecksumFile()
			        && be.getBackupJob().compareTo(bf.getBackupJob()) >= 0
			        && (be.isDeltaFile() || be.isLink2Delta())
			        && be.getFullBackupJob().equals(bf.getBackupJob()))
			{
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Pages an iterator into a BackupFileResult of entries and a count. toIndex is a page size,
	 * not an end index: -1 takes every entry from fromIndex on, and a positive value takes up to
	 * toIndex entries starting at fromIndex while scanning on only to fromIndex + 10 * toIndex
	 * entries. fromIndex -1 keeps the last page instead, and below -1 only counts.
	 */
	private BackupFileResult collectRange(Iterator mc,
			long fromIndex, long toIndex, String listLevel)
	{
		long currentFromIndex = 0;
		ArrayList range;
		// The page size only sets the initial capacity.
		if (toIndex > 0) range = new ArrayList((int)toIndex);
		else range = new ArrayList();

		boolean fetch = false;
		if (toIndex == 0)
			fetch = false;
		else
		{
			fetch = (currentFromIndex < (fromIndex+toIndex)) ? true : false;
		}

		// fromIndex -1 keeps the last page: whenever the page is full it is cleared, so with 25
		// entries and toIndex 10 it ends holding entries 20 to 24 and the count is 25.
		boolean after = fromIndex == -1;
		boolean past = false;

		boolean all = toIndex == -1;
		boolean done = false;

		if (all) fetch = true;
		else
		{
			// A fromIndex below -1 counts without collecting: past blocks every add while the scan
			// runs on to 10 * toIndex entries.
			if (fromIndex < -1)
			{
				fromIndex = 0;
				past = true;
			}
		}

		for (; mc.hasNext() && !done; )
		{
			FileEntry bf = (FileEntry) mc.next();

			// DIR listings stop at the first entry that is not a directory.
			if ("DIR".equals(listLevel) && !(bf.isDir())) break;

			if (!all)
			{
				if (fetch && after && range.size() >= toIndex) range.clear();
			}

			if ((currentFromIndex >= fromIndex || after) && fetch && !past)
			{
				range.add(bf);
			}

			currentFromIndex++;

			// For a normal page, say fromIndex 20 and toIndex 10, entries 20 to 29 are kept,
			// adding stops after the 30th, and the scan stops once 120 entries have been seen.
			if (!after && toIndex >= 0)
			{
				done = currentFromIndex >= (fromIndex+toIndex*10);
				fetch = currentFromIndex < (fromIndex+toIndex);
			}
		}

		// a negative count tells that the listing stopped early
		if (toIndex > 0 && done) currentFromIndex = -currentFromIndex;

		// In that example the count comes back as -120, telling the caller there were at least
		// that many entries.
		return new BackupFileResult(range, currentFromIndex);
	}

	/**
	 * Updates a file metadata entry with a new next job.
	 *
	 * @param fe            metadata entry to update
	 * @param nextJob       next job
	 *
	 * @throws IOException  if operation fails
	 */
	private void updateNextByJob(FileEntry fe, String nextJob)
	throws IOException
	{
		// Same length-keeping pattern as incNumDeltaMade: length measured, next job set, header
		// and index rewritten, length restored, all through fileSystem.
		File existingFile = fe.getFile();
		long currentLength = -1;
		boolean dirExists = false;
		if (fileSystem != null)
		{
			dirExists = fileSystem.exists(existingFile.getAbsolutePath());
		}
		else
		{
			dirExists = FileOps.exists(existingFile.getAbsoluteFile());
		}

		if (existingFile != null && dirExists)
			currentLength = FileOps.length(existingFile);

		fe.setNextByJob(nextJob);

		writeBackupHeader(fe, rpsSender, fileSystem);

		// update the metadata to database
		persistBackupFile(fe);

		if (currentLength != -1)
		{
			if (fileSystem != null)
				fileSystem.setFileLength(existingFile.getAbsolutePath(), currentLength);
			else
				FileOps.setLength(existingFile.getAbsoluteFile(), currentLength);
		}
	}

	/**
	 * Collects the backup files that a backup file depends on.
	 *
	 * @param oldestDateStr	path the listing starts from
	 * @param newestDateStr	passed on to nested calls
	 * @param files			list where the backup files are collected
	 * @param target        the backup file whose dependencies are collected
	 * @param fullpath      full path of the backup file
	 * @param job           backup job of the backup file
	 * @param collectFile   also collect the checksum files
	 */
	public void collectDependencies(
	    String oldestDateStr, String newestDateStr, ArrayList files,
	    FileEntry target, String fullpath, String job, boolean collectFile) throws BfsException
	{
		// Lists without paging and with ascSrtFlg true, oldestDateStr as the folder and fullpath
		// as the entry the per-job listing narrows to.
		Collection c = listFiles(oldestDateStr, new FileSelectionFilter(),
					0, -1, fullpath, false, "", "", true).getList();
		// Computed once over the whole listing; it decides whether a link to a delta leads to
		// another path.
		boolean hasFullBackupFile = hasFullBackup(new ArrayList(c));

		for (Iterator i = c.iterator(); i.hasNext(); )
		{
			FileEntry be = (FileEntry) i.next();

			if (!fullpath.equals(be.getFullPath()) || be.isChecksumPairFile() || be.isLinkChecksumFile())
				continue;

			// With no full backup in the listing, a link to a delta hands over to the chain of its
			// target's path and ends this level.
			if (be.isLink2Delta() && !hasFullBackupFile)
			{
				FileEntry bef = getLinkTarget(be.getTarget());
				collectDependencies(oldestDateStr, newestDateStr, files, bef,
				                    bef.getFullPath(), bef.getBackupJob(), collectFile);
				break;
			}

			// Versions from job or later are skipped, and so, while exactly one file is collected
			// and target is a link to an incremental delta, are versions outside target's full
			// backup job.
			if (job.compareTo(be.getBackupJob()) <= 0
			        || files.size() == 1 && target.isLink2IncDelta()
			           && !target.getFullBackupJob().equals(be.getBackupJob()))
			{
				continue;
			}

			// A D version is added unless a collected link already stands for it, with its
			// checksum companion when collectFile is set, followed by the full backup it is based
			// on; once any full backup is collected the walk ends.
			if ("D".equals(be.getType()))
			{
				if (!containsLink(be, files))
				{
					if (collectFile)
						addFullBackup(be, files);
					if (job.compareTo(be.getBackupJob()) != 0)
						files.add(be);
				}

				// Only handle the full backup file which has the same
				// job id as the full backup job of the delta file.
				FileEntry fullBackupFile = findFullInJob(be.getFullBackupJob(), fullpath, c);
				if (fullBackupFile != null && !containsLink(fullBackupFile, files))
				{
					if (collectFile)
						addFullBackup(fullBackupFile, files);
					files.add(fullBackupFile);
				}

				if (hasFullBackup(files))
					return;
			}

			// A full backup or a link to one closes the chain.
			if (be.isFullBackupFile() || be.isLink2Full())
			{
				if (!containsLink(be, files))
				{
					if (collectFile)
						addFullBackup(be, files);
					if (job.compareTo(be.getBackupJob()) != 0)
						files.add(be);
				}

				break;
			}

			// Other versions, including links to deltas when a full backup exists, are added and
			// the walk goes on.
			if (!be.isLink2Delta() || hasFullBackupFile)
			{
				if (!containsLink(be, files))
				{
					if (collectFile)
						addFullBackup(be, files);
					if (job.compareTo(be.getBackupJob()) != 0)
						files.add(be);
				}
				continue;
			}

			if (!containsLink(be, files))
			{
				if (collectFile)
					addFullBackup(be, files);
				if (job.compareTo(be.getBackupJob()) != 0)
					files.add(be);
			}

			// The link points to the delta chain of another path
			FileEntry linkBackupFile = getLinkTarget(be.getTarget());
			collectDependencies(oldestDateStr, newestDateStr, files,
			                    linkBackupFile,
			                    linkBackupFile.getFullPath(),
			                    linkBackupFile.getBackupJob(), collectFile);
			break;
		}
	}

	/**
	 * Returns the checksum backup file that belongs to a data backup file.
	 */
	public FileEntry getFullBackupFile(FileEntry be)
	{
		FileEntry fullBackupFile = null;
		// Type codes pick the checksum companion: 2 looks for C, 4 and 5 for CD, 7 for LC; any
		// other code gives null.
		if (2 == be.getTypeCode())
			fullBackupFile = findBackupFile(be.getInBackupJob(), be.getFullPath(),
			   "C", be.getBackupJob());

		if (4 == be.getTypeCode() || 5 == be.getTypeCode())
			fullBackupFile = findBackupFile(be.getInBackupJob(), be.getFullPath(),
				"CD", be.getBackupJob());

		if (7 == be.getTypeCode())
			fullBackupFile = findBackupFile(be.getInBackupJob(), be.getFullPath(),
			   "LC", be.getBackupJob());

		return fullBackupFile;
	}

	/**
	 * True as soon as any entry is a full backup or a link to one; an empty list gives false.
	 */
	public boolean hasFullBackup(ArrayList files)
	{
		boolean hasFullBackupFile = false;
		for (Iterator j = files.iterator(); j.hasNext(); )
		{
			FileEntry be = (FileEntry) j.next();
			if (be.isFullBackupFile() || be.isLink2Full())
			{
				hasFullBackupFile = true;
				break;
			}
		}
		return hasFullBackupFile;
	}

	/**
	 * True when a collected link file targets exactly bf's job, backup job, path and type; an
	 * entry without reverse links is never counted as covered.
	 */
	private static boolean containsLink(FileEntry bf, ArrayList files) throws BfsException
	{
		for (Iterator i = files.iterator(); i.hasNext(); )
		{
			FileEntry suspect = (FileEntry) i.next();
			if (!suspect.isLinkFile()) continue;
			if ("".equals(bf.getReverseLink())) continue;
			BackupLink bl = BackupLink.parseLink(suspect.getTarget());
			String sourceId = bl.sourceId;
			String targetId = bl.targetId;
			String path = bl.decodedPath;
			String type = bl.suffix;

			if (sourceId.equals(bf.getInBackupJob()) &&
			        targetId.equals(bf.getBackupJob()) &&
			        path.equals(bf.getFullPath()) &&
			        type.equals(bf.getType()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The first full backup or link to one of fullpath whose full backup job is job, or null.
	 */
	private static FileEntry findFullInJob(String job, String fullpath, Collection c)
	{
		for (Iterator i = c.iterator(); i.hasNext(); )
		{
			FileEntry be = (FileEntry) i.next();
			if (!fullpath.equals(be.getFullPath())) continue;

			if (!be.isFullBackupFile() && !be.isLink2Full()) continue;
			else if (!job.equals(be.getFullBackupJob())) continue;
			else return be;
		}

		return null;
	}

	/**
	 * Adds the checksum companion of be when it has one.
	 */
	private void addFullBackup(FileEntry be, ArrayList ret)
	{
		FileEntry fullBackupFile = getFullBackupFile(be);

		if (fullBackupFile != null)
			ret.add(fullBackupFile);
	}

	/**
	 * Determines whether a backup file depends on another backup file.
	 */
	public boolean dependsOn(FileEntry displayFile, FileEntry fullBackupFile) throws BfsException
	{
		// Two full backups never depend on each other; otherwise the chain of displayFile is
		// collected without checksum files and searched for fullBackupFile.
		if (!fullBackupFile.isFullBackupFile() && !fullBackupFile.isLink2Full()
		        || !displayFile.isFullBackupFile() && !displayFile.isLink2Full())
		{
			ArrayList chain = new ArrayList();
			ArrayList dependencies = new ArrayList();
			collectDependencies(getBackupRoot().getAbsolutePath(), getBackupSetId(), chain,
			                    displayFile, displayFile.getFullPath(), displayFile.getBackupJob(), false);
			// The first collected entry decides: a full backup is the only dependency; a D or a
			// link to a differential delta depends on the first full in the chain; any other delta
			// follows full backup job references through the chain. A chain of one such delta
			// depends on nothing.
			Iterator i = chain.iterator();
			if (i.hasNext())
			{
				FileEntry first = (FileEntry) i.next();
				if (!first.isFullBackupFile() && !first.isLink2Full())
				{
					if (!"D".equals(first.getType()) && !first.isLink2DiffDelta())
					{
						if (!i.hasNext())
							return false;
						dependencies.add(first);
						for (Iterator k = chain.iterator(); k.hasNext(); )
						{
							FileEntry bf = (FileEntry) k.next();
							if (bf.getBackupJob().equals(first.getFullBackupJob()))
							{
								dependencies.add(bf);
								first = bf;
							}
						}
					}
					else
					{
						FileEntry full = findFullBackupInList(chain);
						if (full == null)
							return false;
						dependencies.add(first);
						dependencies.add(full);
					}
				}
				else
				{
					dependencies.add(first);
				}
			}

			for (Iterator k = dependencies.iterator(); k.hasNext(); )
			{
				FileEntry bf = (FileEntry) k.next();
				String inBackupJob = bf.getInBackupJob();
				String backupJob = bf.getBackupJob();
				String type = bf.getType();
				// Links compare by what they point at, so a link and its target count as the same
				// dependency.
				if (bf.isLinkFile())
				{
					BackupLink bl = BackupLink.parseLink(bf.getTarget());
					inBackupJob = bl.sourceId;
					backupJob = bl.targetId;
					type = bl.suffix;
				}
				if (inBackupJob.equals(fullBackupFile.getInBackupJob())
				        && backupJob.equals(fullBackupFile.getBackupJob())
				        && type.equals(fullBackupFile.getType()))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private FileEntry findFullBackupInList(ArrayList files)
	{
		for (Iterator i = files.iterator(); i.hasNext(); )
		{
			FileEntry be = (FileEntry) i.next();
			if (!be.isFullBackupFile() && !be.isLink2Full())
				continue;
			return be;
		}
		return null;
	}

	/**
	 * Moves a backup file to another path.
	 *
	 * @throws IOException if move failed.
	 */
	public long moveFile(
	    String runInBackupJob, String oldFullpath, String newFullpath,
	    String newBackupJob, String filePermission, String oldBackupJob,
	    String existAfter, BackupFileList2 backupList)
	    throws IOException
	{
		long[] fileInfo = { 0 };

		// The latest Current version of the old path sets the reference job; without one a
		// BfsException is thrown.
		FileEntry backupFile = findLatestBackupFileByPath("Current", oldFullpath);
		if (backupFile == null)
		{
			String s = "[BackupSet.doMovedFile] Backup File not found."
			           + " File='" + oldFullpath + "'";
			throw new BfsException(s);
		}

		BackupFileIterator2 iter = findBackupFile2("Current",
		                                           FileOps.getParent(oldFullpath),
		                                           new FileSelectionFilter(),
		                                           oldFullpath);
		while (iter.hasNext())
		{
			FileEntry targetBackupFile = (FileEntry) iter.next();

			// The listing may hold other entries of the folder, so only versions of oldFullpath
			// are moved.
			if (!oldFullpath.equals(targetBackupFile.getFullPath()))
				continue;

			String targetType = targetBackupFile.getType();
			String targetJob = targetBackupFile.getBackupJob();
			try
			{
				FileEntry finalTargetBackupFile = null;
				if (targetBackupFile.isLinkFile())
				{
					finalTargetBackupFile = getLinkTarget(targetBackupFile.getTarget());
				}
				else
				{
					finalTargetBackupFile = targetBackupFile;
				}

				// A link to the resolved data entry stays at oldFullpath in runInBackupJob,
				// existing after runInBackupJob, so the old path keeps an entry in that job.
				createLinkNewPath(targetBackupFile.getBackupJob(),
				                  "",
				                  oldFullpath,
				                  runInBackupJob,
				                  targetBackupFile.getFilePermission(),
				                  targetBackupFile.getExtType(),
				                  targetBackupFile.getActualOrgFileSize(),
				                  runInBackupJob,
				                  backupList,
				                  finalTargetBackupFile);

				if (!shouldList(targetBackupFile))
				{
					markExistAfter(runInBackupJob, targetJob, oldFullpath,
					               targetBackupFile.isChecksumPairFile() ?
					                 "LC" : "LD");
				}

				// Under a delta latest, versions from other jobs move without being listed and are
				// marked at the new path through markExistAfter; all others are listed in
				// backupList.
				if (needsDelta(backupFile, targetBackupFile))
				{
					moveBackupFileInternal("Current", oldFullpath, "Current",
					                       newFullpath, targetType, targetJob, "Current",
					                       new BackupFileList2(), false, false);
				}
				else
				{
					moveBackupFileInternal("Current", oldFullpath, "Current",
					                       newFullpath, targetType, targetJob, "Current",
					                       backupList, false, false);
				}

				updateLinkInfo("Current", "Current", oldFullpath,
				               newFullpath, targetBackupFile);

				// Special case to mark original path as not in Current
				if (needsDelta(backupFile, targetBackupFile))
				{
					markExistAfter("Current", targetJob, newFullpath, targetType);
				}

				// Only versions of the latest job take the new permission and are renamed into
				// runInBackupJob.
				if (targetBackupFile.getBackupJob().equals(backupFile.getBackupJob()))
				{
					setPermissionOfFile("Current", targetJob, newFullpath, targetType, filePermission);

					renameBackupJob("Current", targetJob, newFullpath, targetType, runInBackupJob);
				}
			}
			catch (BfsStoreException e)
			{
				removeBackupFileIndex(oldFullpath, "Current", targetType, targetJob);
				backupList.addError(new BfsStoreException("Backup File index is removed. " + e.getMessage()));
			}
		}

		backupList.groupChecksumPairs();

		return fileInfo[0];
	}

	private void markExistAfter(String newBackupJob, String targetJob,
	                            String oldFullpath, String targetType) throws IOException
	{
		// Only a listed entry is changed; its existAfter becomes a fixed value later in string
		// order than timestamp-shaped job names, header first, then index.
		FileEntry bf = findBackupFile(newBackupJob, oldFullpath, targetType, targetJob);
		if (bf == null)
			return;

		if (!bf.shouldBeListed())
			return;

		bf.setExistAfter("9999-01-01-00-00-00");

		// Write the file metadata to file system
		writeBackupHeader(bf, rpsSender, fileSystem);

		// Update metadata to database
		persistBackupFile(bf);
	}

	private boolean needsDelta(FileEntry backupFile, FileEntry targetBackupFile)
	{
		// True when the reference is a delta or a link to one and the other version comes from a
		// different job.
		return isDeltaOrLink(backupFile) &&
		   !targetBackupFile.getBackupJob().equals(backupFile.getBackupJob());
	}

	private boolean isDeltaOrLink(FileEntry backupFile)
	{
		return backupFile.isDeltaFile() || backupFile.isLink2Delta();
	}

	private boolean shouldList(FileEntry targetBackupFile)
	{
		return targetBackupFile.shouldBeListed();
	}

	/**
	 * Changes the backup job of a file metadata entry and moves its file
	 * accordingly.
	 *
	 * @param backupJobToChange             name of the backup job it will be changed to
	 */
	private void renameBackupJob(String oldBackupDate, String targetJob,
	                             String existingPath, String targetType, String backupJobToChange)
	                                 throws IOException
	{
		// Nothing happens when the entry is missing or already in the target job.
		FileEntry bf = findBackupFile(oldBackupDate, existingPath, targetType, targetJob);

		if (bf == null)
		{
			return;
		}

		if (targetJob.equals(backupJobToChange))
		{
			return;
		}

		// The old location is captured before the entry's fields change.
		String sFullPathOld = bf.getFile().getAbsolutePath();

		// to remove old index
		removeBackupFileFromIndex(bf.getInBackupJob(), bf);

		bf.setBackupJob(backupJobToChange);

		String fullPathNew = bf.getBSetPath() + File.separator
			+ bf.getHashedPath() + File.separator + bf.getHashedName();
		// A non-full file keeps its name parts but takes the new job as the middle part, so h.J1.x
		// becomes h.J2.x. Full backups keep their hashed name and take the new job as full backup
		// job too.
		if (!bf.isFullBackupFile())
		{
			String[] hashedNameExt = StringUtil.split(bf.getFile().getName(), ".");
			fullPathNew = bf.getBSetPath() + File.separator
				+ bf.getHashedPath() + File.separator + hashedNameExt[0]
				+ "." + backupJobToChange + "." + hashedNameExt[2];
		}
		else
		{
			bf.setFullBackupJob(backupJobToChange);
		}
		// existAfter follows the new job.
		bf.setExistAfter(backupJobToChange);
		bf.setFile(new File(fullPathNew));

		// Rename file in the file system
		if (fileSystem == null)
			FileOps.move(new File(sFullPathOld), new File(fullPathNew));
		else
			fileSystem.move(sFullPathOld, fullPathNew);

		try
		{
			addBackupFileInternal(bf.getInBackupJob(), bf, true, false, false,
			                      true, true);
		}
		catch (BfsInvalidException e)
		{
		}

		writeBackupHeader(bf, rpsSender, fileSystem);

		if ("".equals(bf.getReverseLink()))
			return;

		// Update the target of each link file
		ArrayList bfl = ReverseLinkCodec.parseReverseLink(bf.getReverseLink());
		// Every readable link is pointed at the renamed entry; links that can no longer be read
		// are skipped.
		for (Iterator j = bfl.iterator(); j.hasNext(); )
		{
			BackupLink entry = (BackupLink) j.next();

			FileEntry linkBackupFile = null;
			try
			{
				linkBackupFile = getTargetBackupFile(entry);
			}
			catch (BfsLockException | BfsIoException e)
			{
				// Link backup file no longer exists
				continue;
			}

			linkBackupFile.setTarget(createLinkTarget(bf.getInBackupJob(), bf.getBackupJob(), bf.getFullPath(), bf.getType()));
			// Write the file metadata to file system
			writeBackupHeader(linkBackupFile, rpsSender, fileSystem);

			// Update metadata to database
			persistBackupFile(linkBackupFile);
		}
	}

	/**
	 * <code>writeFileTree</code> collects the backup files of a path as of
	 * a job, and writes them if a writer is given.
	 *
	 * @param fullPath      path to write
	 * @param mainJob       job as of which the files are collected
	 * @param fileType      backup file type, "T" for a directory
	 * @param result        list where the backup files are collected
	 * @param writer        XML writer, or <code>null</code>
	 *
	 * @throws IOException if an I/O error occurred
	 */
	public void writeFileTree(String fullPath, String mainJob, String fileType,
	                          ArrayList result, Writer writer)
	throws IOException
	{
		Collection c = listJobs();
		// Newest first; the jobs kept for later lookups are Current and every job at or after
		// mainJob.
		Collections.sort((List)c, reverseJobNameComparator);

		Collection jobs = new ArrayList();
		for (Iterator i = c.iterator(); i.hasNext(); )
		{
			String job = (String) i.next();
			if (job.compareTo("Current") == 0 || job.compareTo(mainJob) >= 0)
				jobs.add(job);
		}

		// For a file, versions come from Current plus mainJob, or, when mainJob has none, from
		// every dated job after mainJob.
		if (!"T".equals(fileType))
		{
			BackupFileList currents = listBackupFilesSorted("Current", fullPath, "F", false);
			BackupFileList fulls = listBackupFilesSorted(mainJob, fullPath, "F", false);
			if (fulls.isEmpty())
			{
				for (Iterator j = c.iterator(); j.hasNext(); )
				{
					String job = (String) j.next();
					if (job.compareTo(mainJob) > 0 && !"Current".equals(job))
					{
						currents.addAll(listBackupFilesSorted(job, fullPath, "F", false));
					}
				}
			}
			else
			{
				currents.addAll(fulls);
			}

			// Incomplete entries are skipped. Non-link data entries from mainJob or earlier are
			// collected; the first link met is collected with its dependencies and ends the scan.
			for (Iterator i = currents.iterator(); i.hasNext(); )
			{
				FileEntry bf = (FileEntry) i.next();
				if (!bf.isCompleted())
					continue;

				if (!bf.isLinkFile())
				{
					if (!bf.isChecksumPairFile() && !bf.isDeltaChecksumFile()
					        && !bf.isLinkChecksumFile() && bf.getBackupJob().compareTo(mainJob) <= 0)
						result.add(bf);
					continue;
				}

				try
				{
					result.add(bf);
					collectDependencies(getBackupRoot().getAbsolutePath(),
					                    getBackupSetId(), result, bf, fullPath, mainJob, false);
				}
				catch (Exception t)
				{
					BfsException be = new BfsException("[doGetFileTreeInfoPIT]", t);
					eventSender.fireSystemErrorEvent(be);
				}
				break;
			}

			// Nothing found: listFilesInJobs looks up a directory entry at the path across the
			// kept jobs and writes or collects it instead.
			if (result.isEmpty())
			{
				try
				{
					listFilesInJobs(jobs, fullPath, "T", mainJob, result, writer);
					return;
				}
				catch (Exception t)
				{
					BfsException be = new BfsException("[doGetFileTreeInfoPIT]", t);
					eventSender.fireSystemErrorEvent(be);
					return;
				}
			}

			// writeFileList needs a non-empty result, which this point guarantees.
			if (writer != null)
				writeFileList(getBackupSetId(), writer, result, true);

			return;
		}

		try
		{
			// The root is a directory
			listFilesInJobs(jobs, fullPath, fileType, mainJob, result, writer);
		}
		catch (Exception t)
		{
			BfsException be = new BfsException("[doGetFileTreeInfoPIT]", t);
			eventSender.fireSystemErrorEvent(be);
		}
	}

	/**
	 * Looks through the jobs for the first backup file of a path.  For
	 * type "F", a link delta file is looked for if nothing is found.
	 *
	 * @param jobs job id list
	 * @param fullpath target full path
	 * @param writer XML writer, or <code>null</code> to add to <code>result</code>
	 *
	 * @return true if a backup file was found
	 */
	protected boolean listFilesInJobs(Collection jobs, String fullpath, String fileType, String backupJob, ArrayList result, Writer writer)
	throws IOException
	{
		boolean found = false;
		// The first job in the given order with a match wins; the entry is written when a writer
		// is given, otherwise collected.
		for (Iterator j = jobs.iterator(); j.hasNext(); )
		{
			String job = (String) j.next();
			// A directory lookup ignores backupJob and matches any job.
			if (fileType.equals("T")) backupJob = "";
			FileEntry bf = findBackupFile(job, fullpath, fileType, backupJob);
			if (bf != null)
			{
				found = true;
				if (writer != null)
					RestoreXmlWriter.writeEntry(writer, getBackupSetId(), bf);
				else if (result != null)
					result.add(bf);
				break;
			}
		}

		// A file with no F entry in any job is retried as an LD link in the same job order.
		if (!found && "F".equals(fileType))
		{
			for (Iterator j = jobs.iterator(); j.hasNext(); )
			{
				String job = (String) j.next();
				FileEntry bf = findBackupFile(job, fullpath, "LD", backupJob);
				if (bf != null)
				{
					found = true;
					if (writer != null)
						RestoreXmlWriter.writeEntry(writer, getBackupSetId(), bf);
					else if (result != null)
						result.add(bf);
					break;
				}
			}
		}

		return found;
	}

	public static void writeFileList(String backupSetId, Writer writer, ArrayList result, boolean closeTag)
	throws IOException
	{
		// result must hold at least one entry; its first entry is copied into a placeholder with
		// job Dummy, type F, crypto Dummy and size 0.
		FileEntry be = new FileEntry((FileEntry) result.get(0));
		be.setBackupJob("Dummy");
		be.setType("F");
		be.setCrypto("Dummy");
		be.setFileSize(0L);

		// Each entry is written as a delta against the next: for A, B and C the pairs are A with
		// B, B with C, and C with the placeholder, after which the method returns.
		for (int i = 0, len = result.size(); i < len; i++)
		{
			FileEntry includeFile = (FileEntry) result.get(i);
			FileEntry compareto = nextEntry(result, i);
			if (compareto == null)
			{
				RestoreXmlWriter.writeDeltaEntry(writer, backupSetId,
				                                 includeFile, be, closeTag);
				return;
			}

			RestoreXmlWriter.writeDeltaEntry(writer, backupSetId,
			                                 includeFile, compareto, closeTag);
		}
	}

	public static FileEntry nextEntry(ArrayList result, int i)
	{
		// The entry after i, or null at the end.
		if (result.size() > (i+1))
		{
			return (FileEntry) result.get(i+1);
		}
		return null;
	}

	public FileSystemProxy getFileSystemProxy()
	{
		return getLFS();
	}

	/** The names of the backup set's jobs, Current included. */
	public List listJobs()
	{
		// Appends Current to the folder names, which listBackupNames returns as a mutable
		// ArrayList; callers sort the result themselves.
		List jobs = (List) listBackupNames(getLFS(), getHome());
		jobs.add("Current");
		return jobs;
	}

	public static Collection listJobDirs(FileSystemProxy dosProxy, File dir)
	{
		return listBackupNames(dosProxy, dir);
	}

	public static File getBackupSetDir(String baseDir, String backupSetName)
	{
		return getHomeDir(baseDir, backupSetName);
	}

	/** The folder of the backup set's jobs. */
	public File getJobRoot()
	{
		return getHome();
	}

	/** The folder the backup sets are kept under. */
	public File getBackupRoot()
	{
		return getBaseDir();
	}

	/** The name of the folder of a path's data. */
	public static String hashFile(String path)
	{
		return init(path);
	}

	public static String hashFile(String path, String type, String backupJob)
	{
		return getFileNameForType(path, type, backupJob);
	}

	/** The link string of a link file to the backup file of the given jobs, path and type. */
	public static String createLinkTarget(String inBackupJob, String backupJob, String path, String type)
	{
		return new BackupLink(inBackupJob, backupJob, path, type).toLinkString();
	}

	/** Closes and deletes the block files queued to be. */
	public void releaseResources()
	{
		// Also runs at the start of clearFileSystem, before the job folders are deleted.
		processQueue();
	}

	public BackupFileIterator2 listChildBackupFiles(String backupJob, String path)
	{
		return listFiles(backupJob, path, new FileSelectionFilter());
	}

	/** Closes and deletes the block files queued to be, before the index is committed. */
	public void flush()
	{
		processQueue();
	}

	/**
	 * Lists the entries of a job in a folder. When <code>fullPath</code> names an entry of the
	 * folder, only the versions of that entry are listed; any other value (a job name or
	 * nothing) lists the whole folder.
	 */
	public BackupFileIterator2 findBackupFile2(String backupJob, String folder,
	                                           FileSelectionFilter filter, String fullPath)
	{
		// A path whose parent is exactly folder narrows the listing to its versions; a timestamp
		// argument fails this test and lists the whole folder.
		if (fullPath != null && fullPath.length() > 0 && folder.equals(FileOps.getParent(fullPath)))
			return listBackupFilesInJob(backupJob, folder, filter, fullPath);
		return listFiles(backupJob, folder, filter);
	}

	/**
	 * Copies a directory: a directory entry is made at toFullPath, and every entry under
	 * fromFullPath is copied under it through copyFile.
	 */
	private void copyDirectory(String fromRunInBackupJob, String fromFullPath,
	                           String fromBackupJob, String toFullPath, String type,
	                           String backupJob, String toRunInBackupJob,
	                           BackupFileList2 backupList) throws IOException
	{
		// The new directory entry is made in toRunInBackupJob under backupJob before any child is
		// copied.
		createDirectoryEntry(toRunInBackupJob, toFullPath, backupJob, backupList);

		// The paths are collected first, as copyFile changes the index being listed.
		ArrayList children = new ArrayList();
		for (Iterator i = listFiles(fromRunInBackupJob, fromFullPath, new FileSelectionFilter()); i.hasNext(); )
		{
			String childPath = ((FileEntry) i.next()).getFullPath();
			// Several versions of one child collapse to one path.
			if (!children.contains(childPath))
				children.add(childPath);
		}

		for (Iterator i = children.iterator(); i.hasNext(); )
		{
			String childPath = (String) i.next();
			// Each child keeps its place below the folder: copying /a to /b turns child /a/x into
			// /b/x.
			copyFile(fromRunInBackupJob, childPath, fromBackupJob,
			         toFullPath + childPath.substring(fromFullPath.length()),
			         toRunInBackupJob, "", "", backupList);
		}
	}

	/**
	 * Marks the entries of a path and type in a job as existing after existAfter, and lists
	 * them in action. With incrementalIndex the index entry is updated too, not just the
	 * header of the backup file.
	 */
	private void updateIndexEntry(String runInBackupJob, String file, String type,
	                              String existAfter, BackupFileList2 action,
	                              boolean followLinks, boolean incrementalIndex) throws IOException
	{
		BackupFileList entries = listIndexedBackupFiles(runInBackupJob, file, type);
		for (Iterator i = entries.iterator(); i.hasNext(); )
		{
			FileEntry bf = (FileEntry) i.next();
			// The listing may return related types, so only exact type matches are marked.
			if (!type.equals(bf.getType()))
				continue;

			// With followLinks the link's target is marked instead; applyFileOperation always
			// passes false.
			if (followLinks && bf.isLinkFile())
			{
				FileEntry target = getLinkTarget(bf.getTarget());
				if (target != null)
					bf = target;
			}

			bf.setExistAfter(existAfter);
			writeBackupHeader(bf, rpsSender, fileSystem);
			// The header always gets the new existAfter; the index record only with
			// incrementalIndex.
			if (incrementalIndex)
				persistBackupFile(bf);
			action.addToPrimaryList(bf);
		}
	}

	public List getJobNames()
	{
		return listJobs();
	}

	public FileEntry findVersion(String backupJob, String path, String type, String fullBackupJob,
	                             boolean isCDPUser, boolean ignoreRealFile) throws BfsIoException, BfsLockException
	{
		return getBackupFileOrFail(backupJob, path, type, fullBackupJob, isCDPUser, ignoreRealFile);
	}

	public FileEntry lookupFile(String backupJob, String path, String type, String fullBackupJob) throws BfsException
	{
		return getBackupFile(backupJob, path, type, fullBackupJob);
	}

	public FileEntry getDirEntry(String backupJob, String path, String type, String fullBackupJob)
	{
		return findBackupFile(backupJob, path, type, fullBackupJob);
	}

	public BackupFileList listEntries(String backupJob, String path, String type, boolean isSort)
	{
		return listBackupFilesSorted(backupJob, path, type, isSort);
	}
}
