/*
 * Writes incoming backup data into per-job backup files and maintains the backup set's index, link
 * records and job folders on top of the folder and index lookups inherited from
 * BackupFolderLocator. Listing calls sort the job names, open one BackupFileIterator2 per job and
 * merge them; when a folder yields nothing, findFileLocation resolves where that folder lived at a
 * given job name and the listing is retried there. Copy, move, permission and retention calls
 * rewrite a record's header through writeFileHeader and its index through updateIndexEntry or
 * replaceIndexEntry. They then re-point the link files named in the record's reverse-link list, or
 * the reverse links of the record a link targets. The cancelled flag, the store returned by
 * getStore (or the store field) and the event dispatcher are shared by all of them, and the queued
 * file handles are drained only when the set is closed.
 */
package com.ixdaria.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public class BackupSetBasic extends BackupFolderLocator
implements BackupFileConstants
{
	/**
	 * Copy buffer setting fixed at class load: 16 when Platform.useSmallBuffer is set, otherwise
	 * 32.
	 */
	private static final int bufferSize = Platform.useSmallBuffer?16:32;
	/**
	 * The system property is read once, when the class is loaded, so changing it later has no
	 * effect.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetBasic.debug");
	/**
	 * True only for the literal value true in any letter case; a missing property gives false.
	 */
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	/**
	 * Volatile so that a cancel() call from another thread is seen by the write loop in
	 * writeBackupFile, which checks the flag before every read from the stream.
	 */
	protected volatile boolean cancelled = false;
	protected DeltaEventDispatcher fileStore = null;
	/**
	 * Queue of BrafQueueEntry items whose file handles are flushed and released, or released and
	 * deleted, by processQueue when the set is closed.
	 */
	private BackupOptions processQueue = new BackupOptionsImpl();
	/**
	 * Set through setDeleteLater.
	 */
	private boolean deleteLater = false;
	
	/**
	 * Same as the full constructor with no debug event dispatcher.
	 */
	public BackupSetBasic(
		String userHome
		, String targetPath
		, String setId
		, boolean createSet
		, BackupLocation backupLocation
		, String version
		, com.ixdaria.afc.event.EventHandler eventDispatcher
		) 
		throws BackupSetException, OpenIndexException
	{
		this(userHome, targetPath, setId, createSet, backupLocation, version, eventDispatcher, null);
	}
	
	public BackupSetBasic(
		String userHome
		, String targetPath
		, String setId
		, boolean createSet
		, BackupLocation backupLocation
		, String version
		, com.ixdaria.afc.event.EventHandler eventDispatcher
		, com.ixdaria.afc.event.DebugEventDispatcher debugEventDispatcher
		) 
		throws BackupSetException, OpenIndexException
	{
		super(userHome, targetPath, setId, createSet, backupLocation, version, eventDispatcher, debugEventDispatcher);
	}

	/**
	 * Only raises the flag; a running writeBackupFile stops at its next read, removes the
	 * half-written entry and deletes its file.
	 */
	public void cancel()
	{
		cancelled = true;
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	/**
	 * Replaces any existing record for the path, registers the folder and entry, then streams the
	 * data after a 1536-byte reserved area. It finally seeks back to offset 0 to write the header
	 * and updates the index. Progress and speed events go to the dispatcher while copying. A
	 * cancel at any point ends with the entry removed and the file deleted instead of an index
	 * update.
	 */
	public void writeBackupFile(
		String currJobName,
		String currFullPath,
		BackupFile currFileObject,
		BackupOutputStream fileBacked_Stream,
		String uploadSizeString,
		String fileStatus,
		String uploadStart,
		com.ixdaria.afc.event.UploadStatusEvent updateStatus)
	throws IOException
	{
		// A cancel before anything is written leaves the index and the file system untouched.
		if (cancelled) return;
		// A null record is only reported as a debug event when verbose is on; nothing here returns
		// early for it.
		if(currFileObject == null)
		{
			if(verbose)
			{
				dispatcher.fireDebugEvent("BackupFile is null path = " + currFullPath);
			}
		}
		// A single time value is taken up front so the backup time and the update time set at the
		// end of the stream are identical.
		long now = System.currentTimeMillis();
		String encodedDir = BackupFile.parentPath(currFullPath);
		// An existing record with the same job, path, status and backup job is deleted first, so
		// the new write replaces it rather than adding a second copy.
		BackupFile  entry = this.findFile(currJobName,currFullPath,fileStatus,currFileObject.getJob());
		if (entry != null)
		{
			deleteFile(currJobName, entry, new BackupFileList(), false);
		}
		
		// The parent folder is registered in the job before the file entry itself is added.
		recordFileEntry(currJobName, encodedDir,uploadSizeString, currFileObject.getPermission(),currFileObject.getOwner(),currFileObject.getGroup());

		addEntry(currJobName, currFileObject);
		File file = currFileObject.getFile();

		File parent = file.getParentFile();

		BackupFileStore store = getStore();
		
		// Existence checks and directory creation go through the store when one is configured,
		// otherwise through the local file system.
		boolean pass = false;
		if (store != null) pass = !store.exists(parent.getPath());
		else pass = !FileOps.exists(parent);
		if (pass)
		{
			if (store != null) store.mkdirs(parent.getPath());
			else FileOps.mkdirs(parent);
		}

		long bytesSinceLastCommit = 0;
		long commitInterval =
			(
				("D".equals(currFileObject.getType())
					|| "I".equals(currFileObject.getType())
				) ? currFileObject.getDeltaSize() : currFileObject.getFileSize()) / 10;

		long lastCumulativeBytes = 0;
		long cumulativeBytes;
		int lastBufferNum = 0;
		int bufferNum = 0;

		// Zero-filled space written before the data so the header can be written later at offset 0
		// without moving the data; its 1536 bytes are added to the recorded size.
		byte[] trailerBuffer = new byte[1536];

		// Any leftover local file at the target is removed so the new handle starts from an empty
		// file.
		if (file.exists()) file.delete();

		int pageSize = 40;
		// The handle is opened read-write because the header is written by seeking back to offset
		// 0 after the data.
		FileHandle braf = new FileHandle(file, "rw", pageSize, -1, pageSize, 0);
		try
		{
			if (fileBacked_Stream != null)
			{
				// Only the streamed case reserves the header area; with no stream the file gets
				// just the header.
				braf.write(trailerBuffer);
				byte buffer[] = new byte[65536];

				for (;;)
				{
					// Returning here runs the finally block, which removes the entry and deletes
					// the partial file.
					if (this.cancelled) return;
					int count = fileBacked_Stream.read(buffer);
					// A report is made at the end of the stream or once the bytes since the last
					// report reach the interval or 10,485,760, whichever is smaller. For a
					// 500,000,000-byte file the interval is 50,000,000, so the 10,485,760 cap
					// triggers first.
					boolean endOfStream = count == -1;

					// report progress at the end of the stream or once enough bytes were written
					if (
						endOfStream
						|| !(bytesSinceLastCommit < commitInterval
							&& bytesSinceLastCommit < 10485760L)
					)
					{
						bytesSinceLastCommit = 0;

						// A status event is fired only when the stream's buffer number has changed
						// since the last report, so repeated reports for the same buffer are
						// suppressed.
						bufferNum = fileBacked_Stream.getBufferNum();
						if (bufferNum != lastBufferNum)
						{
							if (updateStatus != null)
							{
								updateStatus.currBufferNum = bufferNum;
								dispatcher.fireSystemInfoEvent(updateStatus);

							}
							lastBufferNum = bufferNum;
						}

						// The speed event carries the bytes read since the previous report: with
						// 30,000,000 read in total and 20,000,000 at the last report it carries
						// 10,000,000.
						cumulativeBytes = fileBacked_Stream.getBytesRead();
						long chunkBytes = cumulativeBytes - lastCumulativeBytes;
						lastCumulativeBytes = cumulativeBytes;

						com.ixdaria.afc.event.SpeedEvent updateSpeed = new com.ixdaria.afc.event.SpeedEvent();
						updateSpeed.bytes = chunkBytes;
						dispatcher.fireSystemInfoEvent(updateSpeed);
					}

					// Size, checksum and times are taken from the stream only once it is
					// exhausted, so they describe the complete data.
					if (endOfStream)
					{
						// The stored size includes the 1536-byte reserved area in front of the
						// data.
						currFileObject.setSize(fileBacked_Stream.getSize() + 1536L);
						currFileObject.setChecksum(fileBacked_Stream.getChecksum());
						currFileObject.setBackupTime(now);
						currFileObject.setUpdateTime(now);
						currFileObject.setTimestamp(currJobName);
						break;
					}

					braf.write(buffer, 0, count);
					bytesSinceLastCommit += count;
				}
			}
			else
			{
				// With no stream no data is copied; listeners receive buffer number -1 and the
				// file holds only the header.
				if (updateStatus != null)
				{
					updateStatus.currBufferNum = -1;
					dispatcher.fireSystemInfoEvent(updateStatus);
				}
			}

			// The finished state is set before the header is written at offset 0.
			currFileObject.setFinished(true);
			braf.seek(0);
			currFileObject.writeHeader(
				false, braf);
		}
		finally
		{
			// The handle is closed on every exit. On cancel the entry and file are removed, and
			// the return inside finally discards any exception thrown in the try block.
			braf.close();
			if (this.cancelled)
			{
				this.removeFileEntry(currJobName, currFileObject);
				FileOps.delete(file);
				return;
			}
		}
		
		// Reached only when the write completed without cancellation.
		updateIndexEntry(currFileObject);
	}
	
	/**
	 * Lists a folder across all jobs as one merged iterator. When nothing is found and a job name
	 * is given, it asks findFileLocation where the folder lived at that job and opens the
	 * relocated folder in every job.
	 */
	public Iterator listFiles(
		String decodedDir, 
		QueryOptions decodedSort,
		String sortType,
		String timestamp
		)
	{
		// The sort mutates the collection returned by listJobNames, so that collection must be a
		// modifiable List.
		Collection jobNames = listJobNames();
		Collections.sort((List)jobNames, DEFAULT_COMPARATOR);

		StringBuffer returnPath = new StringBuffer();
		ArrayList iterList = new ArrayList();
		String jobName;
		Iterator itor = jobNames.iterator();
		while (itor.hasNext())
		{
			jobName = (String) itor.next();
			iterList.add(
				openFileIterator(
					jobName, decodedDir, decodedSort, sortType));
		}
		MergedFileIterator mergedIter =
			new MergedFileIterator(iterList,this,"","ALL",false);
		// returnPath is never filled in this method, so with an empty timestamp the first, empty
		// iterator is returned.
		if (!mergedIter.hasNext())		
		{
			String targetPath = "";	
			// A relocation equal to the requested folder, or none at all, means a retry would list
			// the same folder, so the empty iterator is returned.
			if (timestamp.length() > 0)
			{
				targetPath = findFileLocation(decodedDir,timestamp,new ArrayList(jobNames),new ArrayList());
				if (targetPath.length() == 0 || targetPath.equals(decodedDir))
					return mergedIter;
			}
			else if (returnPath.length() == 0 || returnPath.toString().equals(decodedDir))
				return mergedIter;
			if (targetPath.length() > 0)
				decodedDir = targetPath;
			else
				decodedDir = returnPath.toString();
			// The relocated folder's iterators are appended to the same list, so the new merged
			// iterator also holds the first-pass iterators.
			itor = jobNames.iterator();
			while (itor.hasNext())
			{
				jobName = (String) itor.next();
				iterList.add(
					openFileIterator(
						jobName, decodedDir, decodedSort, sortType));
			}
			mergedIter = new MergedFileIterator(iterList,this,"","ALL",false);
		}

		return(mergedIter);
	}
	
	/**
	 * Delegates with empty start path and backup time.
	 */
	public EntryResultSet listEntries(
		String encodedDir,
		QueryOptions decodedSort,
		long start,
		long limit,
		String folderType,
		boolean dirOnly
		)
	{
		return listEntries(encodedDir,decodedSort,start,limit,folderType,dirOnly,"","");
	}
	public EntryResultSet listEntries(
		String encodedDir,
		QueryOptions decodedSort,
		long start,
		long limit,
		String folderType,
		boolean dirOnly,
		String startPath,
		String backupTime
		)
	{
		return listEntries(encodedDir,decodedSort,start,limit,folderType,dirOnly,startPath,backupTime,false);

	}
	/**
	 * dirOnly selects the filter code DIR or ALL, which collectFileRange later uses to stop at the
	 * first non-folder. startPath becomes the job-name cutoff, backupTime becomes the job used for
	 * relocation, and the timestamp argument is passed as empty.
	 */
	public EntryResultSet listEntries(
		String encodedDir,
		QueryOptions decodedSort,
		long start,
		long limit,
		String folderType,
		boolean dirOnly,
		String startPath,
		String backupTime,
		boolean deletedEntry
		)
	{		
		// Folder-only listings pass DIR as the filter code, all others ALL.
		if (dirOnly)
			return listEntries(encodedDir, decodedSort, start, limit, folderType, "DIR", startPath, backupTime, "", deletedEntry);
		else
			return listEntries(encodedDir, decodedSort, start, limit, folderType, "ALL", startPath, backupTime, "", deletedEntry);
	}
	
	public EntryResultSet listEntries(
		String decodedDir, 
		QueryOptions decodedSort,
		long   start,
		long   size,
		String sortType,		
		String sortType_parameter,
		String sortField,
		String sortField_parameter,
		String timestamp
		)
	{
		return listEntries(decodedDir, decodedSort, start, size, sortType, sortType_parameter, sortField, sortField_parameter, timestamp, false);
	}
	
	/**
	 * Returns a page of the merged listing of a folder across jobs whose names are not after
	 * sortField, Current included. sortField_parameter names the job whose view of the folder is
	 * wanted; when the folder was moved at that point, the listing is taken from the relocated
	 * path. An empty page from a folder that was not already relocated triggers one retry at the
	 * relocated path.
	 */
	public EntryResultSet listEntries(
		String decodedDir, 
		QueryOptions decodedSort,
		long   start,
		long   size,
		String sortType,		
		String sortType_parameter,
		String sortField,
		String sortField_parameter,
		String timestamp,
		boolean deletedEntry
		)
	{
		Collection jobNames = listJobNames();
		Collections.sort((List)jobNames, FOLDER_FIRST_COMPARATOR);
		ArrayList iterList = new ArrayList();
		ArrayList jobsList = new ArrayList();

		StringBuffer returnPath = new StringBuffer();
		boolean searchHistory = false;
		// Folder records of type T are used to decide whether the folder exists under this name
		// for the requested job or whether a pointer record sends the search elsewhere.
		if (sortField_parameter.length() > 0)
		{
			BackupFile info;
			// Without a timestamp the Current job is checked, and its folder record counts only if
			// it belongs to the requested job.
			if (timestamp.length() == 0)
			{
				info = findFile("Current", decodedDir, "T", sortField_parameter);
				if (info == null || !info.getJob().equals(sortField_parameter))
					info = null;
			}
			else
			{
				info = findFile(timestamp, decodedDir, "T", sortField_parameter);
				// A real folder record found at the timestamp means the folder already existed
				// there, so the no-results retry is suppressed.
				if (info != null && !info.isPointer())
				{
					searchHistory = true;
				}
			}
			if (info == null)
				info = findFile(sortField_parameter, decodedDir, "T", sortField_parameter);
			// No folder record, or only a pointer, means the folder lived elsewhere; the directory
			// is resolved now and the retry is suppressed because it would resolve the same place.
			if (info == null || info.isPointer())
			{
				decodedDir = findFileLocation(decodedDir,sortField_parameter,new ArrayList(jobNames),new ArrayList());				
				searchHistory = true;
			}
		}
		Iterator itor;
		for (itor = jobNames.iterator(); itor.hasNext();)
		{
			String jobName = (String) itor.next();
			// Job names are compared as strings; every job whose name sorts after sortField is
			// left out, except Current.
			if (sortField.length() > 0
				&& !"Current".equals(jobName)
				&& jobName.compareTo(sortField) > 0)
				continue;
			jobsList.add(jobName);
			BackupFileIterator2 it =
				openFileIterator(jobName, decodedDir, decodedSort, sortType);
			if (it != null)
				iterList.add(it);
		}
		MergedFileIterator mergedIter =
			new MergedFileIterator(iterList,this,sortField,sortType_parameter,false,deletedEntry);
		// The merged iterator is consumed by collectFileRange, which applies start, size and the
		// filter code.
		EntryResultSet result = collectFileRange(mergedIter, start, size, sortType_parameter);
		// A retry needs a non-empty folder, no prior relocation and a zero count; a negative count
		// from collectFileRange means rows were found and skips the retry.
		if (result.getCount() == 0
			&& decodedDir.length() > 0 && !searchHistory)
		{
			String targetPath = "";	
			if (sortField_parameter.length() > 0)
			{
				targetPath = findFileLocation(decodedDir,sortField_parameter,new ArrayList(jobNames),new ArrayList());				
				if (targetPath.length() == 0 || targetPath.equals(decodedDir))
					return result;
			}
			else if (returnPath.length() == 0 || returnPath.toString().equals(decodedDir))
				return result;
			if (targetPath.length() > 0)
				decodedDir = targetPath;
			else
				decodedDir = returnPath.toString();
			// The relocated folder's iterators are appended to iterList, so the retry also holds
			// the first-pass iterators.
			for (itor = jobNames.iterator(); itor.hasNext();)
			{
				String jobName = (String) itor.next();
				if (sortField.length() > 0
					&& !"Current".equals(jobName)
					&& jobName.compareTo(sortField) > 0)
					continue;
				jobsList.add(jobName);
				BackupFileIterator2 it =
					openFileIterator(jobName, decodedDir, decodedSort, sortType);
				if (it != null)
					iterList.add(it);
			}
			mergedIter =
				new MergedFileIterator(iterList,this,sortField,sortType_parameter,false,deletedEntry);
			result = collectFileRange(mergedIter, start, size, sortType_parameter);
		}

		return(result);
	}
	
	/**
	 * Merges the folder's listing from Current and from the jobs that come before the first job
	 * named at or below timestamp in the FOLDER_LAST order. When nothing is found, it retries once
	 * at the location findFileLocation returns.
	 */
	public Iterator listFilesAfter(
		String timestamp, 
		String decodedDir, 
		QueryOptions decodedSort,
		String sortType
		)
	{
		Collection jobNames = listJobNames();
		Collections.sort((List)jobNames, FOLDER_LAST_COMPARATOR);
		ArrayList iterList = new ArrayList();
		MergedFileIterator mergedIter;
		String jobName;
		Iterator itor = jobNames.iterator();
		while (itor.hasNext())
		{
			jobName = (String) itor.next();
			// The loop stops at the first non-Current job whose name is at or below timestamp;
			// later jobs in the sorted order are never opened.
			if (!"Current".equals(jobName)
				&& jobName.compareTo(timestamp) <= 0)
				break;
			iterList.add(
				openFileIterator(
					jobName, decodedDir, decodedSort, sortType));
		}
		mergedIter =
			new MergedFileIterator(iterList,this,timestamp,"ALL",true);
		if (!mergedIter.hasNext()) {
			// findFileLocation returns the folder unchanged when it cannot relocate it, which ends
			// the method with the empty iterator.
			String targetPath = findFileLocation(decodedDir,timestamp,new ArrayList(jobNames),new ArrayList());
			if (targetPath.equals(decodedDir))
				return(mergedIter);
			decodedDir = targetPath;
			itor = jobNames.iterator();
			while (itor.hasNext())
			{
				jobName = (String) itor.next();
				if (!"Current".equals(jobName)
					&& jobName.compareTo(timestamp) <= 0)
					break;
				BackupFileIterator2 it =
					openFileIterator(jobName, decodedDir, decodedSort, sortType);
				if (it != null)
					iterList.add(it);
			}
			mergedIter =
				new MergedFileIterator(iterList,this,timestamp,"ALL",true);
		}
		return(mergedIter);
	}
	
	/**
	 * deletedEntry picks the DIR filter code, otherwise ALL.
	 */
	public EntryResultSet listEntriesFrom(
		String startPath,
		String encodedDir,
		QueryOptions decodedSort,
		long start,
		long limit,
		String timestamp,
		boolean deletedEntry
		)
	{
		if (deletedEntry)
			return listEntriesFrom(startPath,encodedDir,decodedSort,start,limit,timestamp,"DIR");
		else
			return listEntriesFrom(startPath,encodedDir,decodedSort,start,limit,timestamp,"ALL");
	}
	
	/**
	 * Lists a folder from Current and from the jobs sorting before the first job named at or below
	 * startPath. The timestamp is passed to openFileIterator as its last argument. An empty page
	 * triggers one retry at the location found among the same jobs.
	 */
	public EntryResultSet listEntriesFrom(
		String startPath,
		String decodedDir, 
		QueryOptions decodedSort,
		long start,
		long size,
		String timestamp,
		String sortType)
	{
		Collection jobNames = listJobNames();
		Collections.sort((List)jobNames, FOLDER_LAST_COMPARATOR);
		ArrayList iterList = new ArrayList();
		ArrayList jobsList = new ArrayList();
		BackupFileIterator2 it;
		String jobName;
		String targetPath = startPath;
		for (Iterator itor = jobNames.iterator();itor.hasNext();)
		{
			jobName = (String) itor.next();
			// The first job that fails the test ends the loop, so only the leading run of jobs in
			// FOLDER_LAST order is opened.
			if ("Current".equals(jobName) || jobName.compareTo(startPath) > 0)
			{
				jobsList.add(jobName);
				it = openFileIterator(jobName, decodedDir, decodedSort, timestamp);
				if (it != null)
					iterList.add(it);
			}
			else
			{
				// When startPath ends with that suffix, the relocation search starts from the name
				// of the job that ended the loop instead of startPath.
				if (startPath.endsWith("24-00-00"))
					targetPath = jobName;	
				break;
			}
		}
		MergedFileIterator mergedIter =
			new MergedFileIterator(iterList, this, startPath,sortType,true);
		EntryResultSet result = collectFileRange(mergedIter, start, size, sortType);
		// The first-pass iterators are dropped here, so the retry merges only the relocated
		// folder's iterators.
		iterList.clear();
		if (result.getCount() == 0
			&& decodedDir.length() > 0)
		{
			// The relocation search covers only the jobs opened in the first pass.
			targetPath = findFileLocation(decodedDir,targetPath,new ArrayList(jobsList),new ArrayList());
			if (targetPath.equals(decodedDir))
				return(result);
			decodedDir = targetPath;
			for (Iterator itor = jobsList.iterator();itor.hasNext();)
			{
				jobName = (String) itor.next();
				it = openFileIterator(jobName,decodedDir,decodedSort,timestamp);
				if (it != null)
					iterList.add(it);
			}
			mergedIter = new MergedFileIterator(iterList,this,startPath,sortType,true);
			result = collectFileRange(mergedIter, start, size, sortType);
		}

		return(result);
	}
	
	/**
	 * Resolves the directory from the two path forms and lists job folders in it through the store
	 * or the local file system.
	 */
	public static Collection listJobFolders(BackupFileStore store, String path, String decodePath)
	{
		File theDir = resolveDir(path, decodePath);
		return listJobs(store, theDir);
	}

	/**
	 * Returns the names of subdirectories of parentDir, excluding Current. With a store the
	 * store's listing is used; otherwise the local listing, and a null directory or a failed local
	 * listing gives an empty list.
	 */
	public static Collection listChildEntries(BackupFileStore store, File parentDir)
	{
		Collection c = new ArrayList();

		// A store listing yields StoreEntry objects and a local listing yields File objects;
		// entries of other types are ignored below.
		if (store != null) c = store.list(parentDir.getPath());
		else if (parentDir != null)
		{
			File[] entries = parentDir.listFiles();
			if (entries != null) c = Arrays.asList(entries);
		}

		// A fresh list is returned instead of the source collection, so callers can change the
		// result.
		if (c.isEmpty())
		{
			return new ArrayList(1);
		}

		ArrayList entries = new ArrayList(c.size());
		for (Iterator itor = c.iterator(); itor.hasNext();)
		{
			Object object = itor.next();

			StoreEntry fse = null;
			File entry = null;
			// Both entry kinds are reduced to their names, so callers see only strings.
			if (object instanceof StoreEntry) fse = (StoreEntry) object;
			else if (object instanceof File) entry = (File) object;

			if (fse != null)
			{
				if (fse.isDirectory() && !fse.getName().equals("Current"))
					entries.add(fse.getName());
			}
			else
			{
				if (entry != null && FileOps.isDirectory(entry) && !entry.getName().equals("Current"))
					entries.add(entry.getName());
			}
		}
		return entries;
	}
	
	/**
	 * Sets the deleteLater field.
	 */
	public void setDeleteLater(boolean option)
	{
		deleteLater = option;
	}
	
	/**
	 * Resets the delta count of the full backup for the path to 0.
	 */
	public void resetNumDeltaMade(
			String jobName,
			String fullBackupPath)
			throws IOException
		{
			resetNumDeltaMade(
				jobName, fullBackupPath,
				0);
		}
		
		/**
		 * Finds the full backup record for the path, first in the job, then across the folder
		 * listing through findFullBackup. It sets the delta count, rewrites header and index, and
		 * restores the file length measured before the rewrite. Throws IOException when no full
		 * backup is found.
		 */
		protected void resetNumDeltaMade(
			String jobName,
			String fullBackupPath,
			int value)
		throws IOException
		{
			BackupFileStore store = this.getStore();
			
			BackupFile fullBackupFile = findFile(jobName,fullBackupPath,"F","");
			if (fullBackupFile == null) {
				fullBackupFile = findFullBackup(fullBackupPath);
			}
			if (fullBackupFile != null)
			{		
				File fullBackup = fullBackupFile.getFile();
	
				// Stays -1 when the file is missing, which disables the length restore.
				long prevSize = -1L;
				
				boolean pass = false;
				if (store != null) pass = store.exists(fullBackup.getAbsolutePath());
				else pass = FileOps.exists(fullBackup.getAbsoluteFile());
				if (fullBackup != null && pass)
				{
					prevSize = FileOps.length(fullBackup);
				}
				
				// The count is stored in both the header and the index so the two agree.
				fullBackupFile.setNumDeltaMade(value);
				writeFileHeader(fullBackupFile, this.version, store);
				updateIndexEntry(fullBackupFile);
				
				// Restoring the earlier length keeps the file as long as before the header
				// rewrite; a length of 0 is not restored here.
				if (prevSize > 0)
				{
					if (store != null) store.setLength(fullBackup.getAbsolutePath(), prevSize);
					else FileOps.setLength(fullBackup.getAbsoluteFile(), prevSize);
				}
				return;
			}
			// Reached only when neither lookup found a full backup.
			throw new IOException(
				"[BackupFileSystem.resetNumDeltaMade] No full backup found for this checksum file. Job='"
					+ jobName
					+ "' "
					+ "File='"
					+ fullBackupPath
					+ "' ");
		}
		
		/**
		 * Moves a checksum record of type C from job jobName2 to the job of the full backup for
		 * the same path. It copies its file to the location derived for the full backup's job,
		 * converts the old record through updateFileType, and writes the new record's header and
		 * index. Throws IOException when no full backup is found.
		 */
		public void alignChkBackupByJob2Full(
				String jobName,
				String fullBackupPath,
				String jobName2)
				throws IOException
			{
				BackupFileStore store = this.getStore();
				
				BackupFile fullBackupFile = findFile(jobName,fullBackupPath,"F","");
				if (fullBackupFile == null)
				{
					// Without a plain full record, the first link-full record of type F in the job
					// is used instead.
					Iterator it = findFiles(jobName, fullBackupPath, "F").iterator();
					while (it.hasNext())
					{
						BackupFile info = (BackupFile)it.next();
						if (info.isLinkFull())
						{
							fullBackupFile = info;
							break;
						}
					}
				}
				// Nothing is moved when no full backup exists.
				if (fullBackupFile == null)
				{
					throw new IOException(
						"[BackupFileSystem.alignChkBackupByJob2Full] No full backup found for this checksum file. In Job='"
							+ jobName
							+ "' "
							+ "Full Path='"
							+ fullBackupPath
							+ "' ");
				}
				BackupFile chkFile = findFile(jobName,fullBackupPath,"C",jobName2);
				if (chkFile != null)
				{
					// only align a checksum file of the same path made in another job
					if (!chkFile.getPath().equals(fullBackupFile.getPath())
						|| chkFile.getJob().equals(fullBackupFile.getJob()))
					{
						// Leaves the checksum alone when it is for another path or already belongs
						// to the full backup's job.
						return;
					}						

					File oldFile = chkFile.getFile();

					long prevSize = -1L;
					
					boolean pass = false;
					if (store != null) pass = store.exists(oldFile.getAbsolutePath());
					else pass = FileOps.exists(oldFile.getAbsoluteFile());
					if (oldFile != null && pass)
					{
						prevSize = FileOps.length(oldFile);
					}
					
					// The copy keeps the checksum's attributes; only job, full backup job and the
					// encoded path are changed, and the new output location is derived from them.
					BackupFile newFile = new BackupFile(chkFile);
					newFile.setJob(fullBackupFile.getJob());
					newFile.setFullBackupJob(fullBackupFile.getJob());
					newFile.setPath(toEntryPath(newFile.getPath(),newFile.getType(),newFile.getJob()));
					File newPlace = newFile.getOutputFile(false);

					// Both streams are wrapped with 64 KiB buffers, and the copy uses a 64 KiB
					// array.
					InputStream in = null;
					OutputStream out = null;
					try
					{
						if (store != null) in = store.openInputStream(oldFile.getPath());
						else in = new FileInputStream(oldFile);
						in = new BufferedInputStream(in,0x10000);
						if (store != null) out = store.openOutputStream(newPlace.getPath(), false);
						else out = new FileOutputStream(newPlace,false);
						out = new BufferedOutputStream(out,0x10000);
						byte[] buffer = new byte[0x10000];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, bytesRead);
						}
					}
					finally
					{
						// The nested finally closes the input even when closing the output throws;
						// the output is closed first so its buffered data is written before
						// anything else.
						try
						{
							if (out != null) out.close();
						}
						finally
						{
							if (in != null) in.close();
						}
					}
		
					newFile.setFile(newPlace);
					
					// Type code C is passed as the third argument, which doUpdateFileType matches
					// against type codes. C matches none of its special cases, so only one
					// doCopyBackupFile call is made for it.
					this.updateFileType(jobName,fullBackupPath,"C",new BackupFileList(),jobName2);
					writeFileHeader(newFile, this.version, store);
					// A failure to replace the index entry is ignored, so the header and file copy
					// stay in place even when the index update fails.
					try
					{
						replaceIndexEntry(newFile.getRunJob(),newFile,true,false,false,true,true);
					}
					catch (IndexFileException e)
					{
						
					}						
					// The new file is cut back to the old checksum file's measured length.
					if (prevSize > 0)
					{
						if (store != null) store.setLength(newPlace.getAbsolutePath(), prevSize);
						else FileOps.setLength(newPlace.getAbsoluteFile(), prevSize);
					}
				}
			}

	/**
	 * Increments the delta count of the full backup for the path, persists header and index,
	 * restores the earlier file length, and returns the full backup's job. Throws IOException when
	 * no full backup is found.
	 */
	public String incNumDeltaMade(
			String jobName,
			String fullBackupPath)
			throws IOException
		{
			BackupFileStore store = this.getStore();
			
			BackupFile fullBackupFile = findFile(jobName,fullBackupPath,"F","");
			if (fullBackupFile == null)
			{
				fullBackupFile = findFullBackup(fullBackupPath);
			}
			if (fullBackupFile != null)
			{		
				File fullBackup = fullBackupFile.getFile();
	
				long prevSize = -1L;
				
				boolean pass = false;
				if (store != null) pass = store.exists(fullBackup.getAbsolutePath());
				else pass = FileOps.exists(fullBackup.getAbsoluteFile());
				if (fullBackup != null && pass)
				{
					prevSize = FileOps.length(fullBackup);
				}
				
				// Each new delta adds one, for example 3 becomes 4.
				fullBackupFile.setNumDeltaMade(fullBackupFile.getNumDeltaMade() + 1);
				writeFileHeader(fullBackupFile, this.version, store);
				updateIndexEntry(fullBackupFile);
				// Unlike resetNumDeltaMade, a measured length of 0 is restored as well.
				if (prevSize != -1)
				{
					if (store != null) store.setLength(fullBackup.getAbsolutePath(), prevSize);
					else FileOps.setLength(fullBackup.getAbsoluteFile(), prevSize);
				}
				
				// Callers receive the job of the full backup, not the job in which the record was
				// found.
				return fullBackupFile.getFullBackupJob();
			}
			throw new IOException(
				"[BackupFileSystem.incNumDeltaMade] No full backup found for this delta file. Job='"
					+ jobName
					+ "' "
					+ "File='"
					+ fullBackupPath
					+ "' ");
		}
	
	/**
	 * Scans the folder listing for the path and returns the first record of that path that is
	 * neither a copy nor removed and is full or link-full. When it meets a link-ref first and the
	 * listing holds no full or link-full record, it follows the link's target path recursively.
	 * Returns null when none is found.
	 */
	public BackupFile findFullBackup(String fullBackupPath)
	{
		BackupFile fullFile = null;
		// The path is passed in the folderType slot, reaching openFileIterator as its last
		// argument, the same way doCopyFile passes a path; start 0 and size -1 collect every row.
		Collection c = listEntries(
			FileOps.getParent(fullBackupPath), 
			new QueryOptions(),
			0L,
			-1L,
			fullBackupPath,
			false,
			"",
			"").getEntries();
		Iterator it = c.iterator();
		while (it.hasNext())
		{
			BackupFile info = (BackupFile)it.next();
			// Copies and removed records never count as the full backup.
			if (fullBackupPath.equals(info.getPath()) && !info.isCopy() && !info.isRemoved())
			{
				if (info.isFull() || info.isLinkFull())
				{
					fullFile = info;
					break;
				}
				else if (info.isLinkRef() && !containsFullOrLink(new ArrayList(c)))
				{
					// Only the target's encoded path is used, so the recursion searches that
					// path's folder listing again.
					fullFile = findFullBackup(EntryPath.parse(info.getTarget()).encodedPath);
					break;
				}
			}			
		}
		return fullFile;
	}
	
	/**
	 * Same as doCopyBackupFileEx with fullPathOnly off.
	 */
	public void copyBackupFile(
		String jobName,
		String fullPath, 
		String type,
		BackupFileList buffer,
		boolean reverse,
		boolean passwordFile)
		throws IOException
	{
		doCopyBackupFileEx(jobName, fullPath, type, buffer, reverse, passwordFile, false);
	}
	
	/**
	 * Copies the Current records of one path into job jobName for the type codes T, F, LD and D,
	 * and re-points links after each copy. Missing index records are repaired through
	 * updateFilePermission and reported as errors in the buffer instead of being thrown.
	 */
	public void doCopyBackupFileEx(
		String jobName,
		String fullPath, 
		String type,
		BackupFileList buffer,
		boolean reverse,
		boolean passwordFile,
		boolean fullPathOnly)
		throws IOException
	{
		String timestamp = "0";
		String jobName2 = jobName;
		BackupFile fileInfo;
		// Any other type code returns without doing anything.
		if (!"T".equals(type) && !"F".equals(type) && !"D".equals(type) && !"LD".equals(type))
			return;
		// Folder records are copied from Current under the same path in a single step.
		if ("T".equals(type))
		{
			String decodedDir = "";
			try
			{
				copyFileEntry("Current",fullPath,jobName,fullPath,"T",decodedDir,jobName2,buffer,reverse,passwordFile);
			}
			catch (BackupFileException e)
			{
				updateFilePermission(fullPath, "Current", "T", decodedDir);
				buffer.addError(new BackupFileException("File does not exist in index." + e));			
			}
		}
		else if ("F".equals(type) || "LD".equals(type))
		{
			// Every record of the given type in Current is copied and its link information
			// updated; records of kind 8 are skipped.
			for (Iterator it = findFilesOfType("Current", fullPath, type).iterator();it.hasNext();)
			{
				fileInfo = (BackupFile)it.next();
				String extType = fileInfo.getType();
				String jobName3 = fileInfo.getJob();
				try
				{
					// Skipped records are neither copied nor relinked.
					if (8 == (fileInfo.getKind()))
						continue;
					copyFileEntry("Current",fullPath,jobName,fullPath,extType,jobName3,jobName2,buffer,reverse,false);
					updateLinkInfo("Current",jobName,fullPath,fullPath,fileInfo);
				}
				catch (BackupFileException e)
				{
					updateFilePermission(fullPath, "Current", extType, jobName3);
					buffer.addError(new BackupFileException("File does not exist in index." + e));
				}

			}
			// With more than one file collected, any copy or removed record among them clears the
			// whole buffer.
			List removedList = buffer.getFiles();
			if (removedList.size() > 1)	
				for (Iterator itor = removedList.iterator(); itor.hasNext();)
				{
					BackupFile element = (BackupFile) itor.next();
					if (element.isCopy() || element.isRemoved())
					{
						buffer.clear();
						break;
					}
				}
		}
		else if ("D".equals(type))
		{
			// For D, only records of type I, D or CD, link-delete records and link-ref records are
			// copied.
			for (Iterator it = findFilesOfType("Current", fullPath, type).iterator();it.hasNext();)
			{
				fileInfo = (BackupFile)it.next();
				String extType = fileInfo.getType();
				// Other record kinds found under D are left where they are.
				if (!"I".equals(extType)
					&& !"D".equals(extType)
					&& !"CD".equals(extType)
					&& !fileInfo.isLinkDelete()
					&& !fileInfo.isLinkRef())
					continue;
				
				// With fullPathOnly set, records already belonging to the target job are skipped.
				if (fileInfo.getJob().equals(jobName) && fullPathOnly) continue;
				String jobName3 = fileInfo.getJob();
				try
				{
					copyFileEntry("Current",fullPath,jobName,fullPath,extType,jobName3,jobName2,buffer,reverse,false);
					updateLinkInfo("Current",jobName,fullPath,fullPath,fileInfo);
				}
				catch (BackupFileException e)
				{
					updateFilePermission(fullPath, "Current", extType, jobName3);
					buffer.addError(new BackupFileException("File does not exist in index." + e));
				}
			}
		}
	}
	
	//-------------------------------------------------------------------------
	/**
     * Remove old backup file jobs and update indices
	 * 
	 * @param howManyToInclude
	 * 		number of history jobs to keep
	 *
	 */
	public void removeJobsByCount(int howManyToInclude, BackupFileList buffer)
	{
		// Job names are sorted naturally, and the loop removes all but the last howManyToInclude
		// names. With six names and a count of 2, the first four are handled; Current is counted
		// but never removed.
		Collection jobNames = listJobNames();
		ArrayList jobNameList = new ArrayList(jobNames);
		Collections.sort(jobNameList);
		
		String jobName = "";
		// A count equal to or above the number of jobs removes nothing.
		for (int i=0; jobNameList!=null && i<jobNameList.size()-howManyToInclude; i++)
		{
			String currJob = (String) jobNameList.get(i);
			if ("Current".equals(currJob))
				continue;
			
			// A failing job is reported as a system error and the loop continues with the next
			// one.
			try
			{
				removeJob(currJob, buffer);
			}
			catch (Throwable t)
			{
				String msg = "[BackupSetBasic.removeJobsByJob]"
					+ " UserHome='" + getUserHome() + "'"
					+ ", BackupSet='" + getBackupSetId() + "'"
					+ ", Cause='" + t.getMessage() + "'";
				BackupSetIndexException e = new BackupSetIndexException(msg, t);
				dispatcher.fireSystemErrorEvent(e);				
			}
			jobName = currJob;
		}
		
		// Recreates the directory of the last job handled, or the one getJobDir gives for an empty
		// name when no job was handled.
		File dir = getJobDir(jobName);
		dir.mkdirs();
	}
	
	/**
	 * Remove old backup file jobs and update indices
	 * 
	 * @param keepJobDays
	 * 		number of days to keep history jobs
	 * @param tz
	 * 		TimeZone Client Computer
	 *
	 */
	public void removeJobsByTime(TimeZone tz, int keepJobDays, BackupFileList buffer)
	{
		// One day in milliseconds, 86,400,000.
		long DAYLENGTH = 24 * 3600 * 1000;	// length for a day
		long currMillis = System.currentTimeMillis();
		
		Iterator itor = this.listJobNames().iterator();
		while (itor.hasNext())
		{
			String jobName = (String) itor.next();
			if ("Current".equals(jobName))
				continue;
			
			// Job names are parsed as dates in the client's time zone; names that do not parse are
			// reported and skipped.
			Date jobDate = com.ixdaria.afc.util.DateFormatter.parseDate(jobName, "yyyy-MM-dd", Locale.US, tz);
			if (jobDate == null)
			{
				String msg = Thread.currentThread().getName() 
					+ "[BackupSetBasic.removeJobsByCustomSetting] " 
					+ jobName 
					+ " is not in yyyy-MM-dd format";
				this.dispatcher.fireSystemErrorEvent(msg);
				continue;
			}
			
			long jobMillis = jobDate.getTime();
			// A job is kept while its date plus keepJobDays days is still after now. With 7 days
			// it is kept for 604,800,000 ms after its date.
			if (jobMillis + DAYLENGTH * keepJobDays > currMillis)
			{
				// don't remove so soon, keep the old jobs within grace period defined
				continue;
			}
			
			// Removal errors are reported and do not stop the scan of the remaining jobs.
			try
			{
				removeJob(jobName, buffer);
			}
			catch (Throwable t)
			{
				String msg = "[BackupSetBasic.removeJobsByTime]"
					+ " UserHome='" + getUserHome() + "'"
					+ ", BackupSet='" + getBackupSetId() + "'"
					+ ", Cause='" + t.getMessage() + "'";
				BackupSetIndexException e = new BackupSetIndexException(msg, t);
				dispatcher.fireSystemErrorEvent(e);				
			}
		}
	}
	
	/**
	 * The set is closed before the queue is drained, so queued handles are flushed or deleted
	 * last.
	 */
	@Override
	protected void onClose()
	{
		super.onClose();
		processQueue();
	}
	
	/**
	 * Takes entries until poll returns null: opcode 1 flushes and releases the handle, opcode 0
	 * releases it and deletes its file, and any other opcode is dropped. A failure on one entry is
	 * reported and the loop goes on to the next.
	 */
	public void processQueue()
	{
		BrafQueueEntry queuedData;
		while((queuedData = (BrafQueueEntry) processQueue.poll()) != null)
		{
			byte opcode = queuedData.getType();
			FileHandle braf = queuedData.getBraf();
			try
			{
				// Debug messages here depend on debugOn, not on the class-level debugEnabled flag.
				if(opcode == 1)
				{
					if (debugOn)
					{
						String exception = "[BackupSetBasic.processQueue] Closing braf={0} ...";
						String msg = MessageFormat.format(exception, new Object[]{ braf.getFile().getPath()});
						dispatcher.fireDebugEvent(msg);
					}

					braf.flush(true);
					braf.release(false);
				}
				else if(opcode == 0)
				{
					if (debugOn)
					{
						String exception = "[BackupSetBasic.processQueue] Deleting braf={0} ...";
						String msg = MessageFormat.format(exception, new Object[]{ braf.getFile().getPath()});
						dispatcher.fireDebugEvent(msg);
					}

					// The handle is released before its file is deleted.
					braf.release(false);
					braf.getFile().delete();
				}
			}
			catch(Throwable t)
			{
				// An unknown opcode that throws is reported with an empty message.
				String s = "";
				if(opcode == 1) s = "[BackupSetBasic.processQueue] Unable to close braf=" + braf.getFile().getPath();
				else if(opcode == 0) s = "[BackupSetBasic.processQueue] Unable to delete braf=" + braf.getFile().getPath();

				BackupSetIndexException e = new BackupSetIndexException(s, t);
				dispatcher.fireSystemErrorEvent(e);
			}
		}
	}
	
	/**
	 * Passes each entry of the job to removeFile and then deletes the whole job directory through
	 * the store or the local file system. Entry failures propagate as IOException before the
	 * directory is deleted.
	 */
	public void removeJob(String backupJobName, BackupFileList buffer)
	throws IOException
	{
		String method = "{0} Removing User=''{3}'' BackupSet=''{1}'' Files uploaded before backup job=''{2}''";
		Object[] parameters = { Thread.currentThread().getName(), getBackupSetId(), backupJobName, getUserHome() };
		String msg = MessageFormat.format(method, parameters);
		dispatcher.fireSystemInfoEvent(msg);

		// The directory is deleted only after every entry has been processed, so files still
		// linked from other jobs can be moved out first.
		Iterator it = getJobFiles(backupJobName);

		while (it.hasNext())
		{
			BackupFile f = (BackupFile)it.next();
			removeFile(backupJobName, f, buffer);
		}
		// Anything left in the job folder, including files not reached through the iterator, is
		// deleted with the directory.
		File jobDir = getJobDir(backupJobName);

		if (store != null) store.deleteDir(jobDir.getPath());
		else FileOps.deleteDir(jobDir);
	}
	
	/**
	 * Acts only on folders: records below the folder are grouped by path and each group goes
	 * through removeRetentionChain, subfolders are handled recursively, and then the folder record
	 * is deleted. Non-folder entries return true without any change; null returns false.
	 */
	private boolean removeFile(String jobName, BackupFile info, BackupFileList buffer) throws IOException
	{
		boolean isFileRemoved = true;
		if(info == null) return false;
		String path = info.getPath();

		// Files are removed only through the chains of their parent folder.
		if (info.isFolder())
		{
			// Children of a linked path are not touched; only the folder record itself is deleted
			// below.
			if (!isLinkedPath(jobName, path))
			{
				ArrayList list = new ArrayList();
				String validOwner = "";
				// Records are expected to arrive grouped by path, because a group is closed as
				// soon as the path changes.
				BackupFileIterator2 it = findFilesByPath(jobName, path);
				while (it.hasNext())
				{
					BackupFile fp = (BackupFile) it.next();
					// validOwner starts empty, so the first record closes an empty group, which
					// removeRetentionChain turns into no work.
					if (validOwner.equals(fp.getPath()))
						list.add(fp);
					else
					{
						removeRetentionChain(jobName, buffer, list);
						list.clear();
						list.add(fp);
						if (fp.getPath() != null)
							validOwner = fp.getPath();
						else
							validOwner = "";
					}
					// Subfolders are removed depth first, while their own records still belong to
					// the current group.
					if (fp.isFolder()) isFileRemoved &= removeFile(jobName, fp, buffer);
				}
				// The last group is flushed after the loop, since no later path change closes it.
				removeRetentionChain(jobName, buffer, list);
			}
			
			// The result returned is that of deleting the folder itself; the results of the
			// recursive calls are overwritten.
			isFileRemoved = deleteFile(jobName, info, buffer, true);
			
		}
		
		return isFileRemoved;
	}

	/**
	 * Handles one group of records sharing a path. A group of four or more whose last record has
	 * reverse links keeps the other jobs' records alive by moving their files next to the first
	 * linking file and re-indexing them under that file's job and path; records of the last
	 * record's job are deleted. Otherwise, or after an exception, every non-folder record in the
	 * group is deleted.
	 */
	private void removeRetentionChain(String currBackupJob, BackupFileList buffer, ArrayList linkList) throws IOException
	{
		boolean isRemoveChain = false;
		// Groups of three or fewer are not handled as chains and fall through to plain deletion
		// below.
		if (linkList.size() < 4){
			//nothing to remove;
		}
		else
		{
			try
			{
				// The last record of the group is taken as the latest full backup.
				BackupFile latestFullFile = (BackupFile) linkList.get(linkList.size() - 1);
				String latestFullJobName = latestFullFile.getJob();
				String srcStmp = latestFullFile.getReverseLink();
				// Without reverse links nobody refers to the chain, so it is deleted like a short
				// group.
				if ("".equals(srcStmp))
				{
					isRemoveChain = false;
				}else{
					// Only the first reverse link is used as the new home for the moved files.
					ArrayList refList = ReverseLinks.parse(srcStmp);
					
					BackupFile curLinkFile = null;
					
					// only the first reverse link is looked up
					if (refList.size() > 0)
					{
						// A missing or inaccessible link entry leaves curLinkFile null, and the
						// records are then deleted instead of moved.
						EntryPath path = (EntryPath)refList.get(0);			
						try
						{
							curLinkFile = findEntry(path);
							if (verbose)
							{
								dispatcher.fireDebugEvent("[BackupFileSystem.deleteFile] Found the link file referring to the backup file, in job='" + curLinkFile.getRunJob() + "', by job='" + curLinkFile.getJob()
									+ "', path='" + curLinkFile.getPath() + "', type='" + curLinkFile.getType() + "', target='" + curLinkFile.getTarget() + "'");
							}
						}
						catch (EntryNotFoundException t)
						{						
						}
						catch (EntryAccessException t)
						{
						}
					}
					// isRemoveChain starts false, so the &= updates in this loop keep it false;
					// only the assignment after the loop marks the chain as handled.
					for (Iterator it = linkList.iterator();it.hasNext();)
					{
						BackupFile info = (BackupFile)it.next();
						// Records of the latest full's job, that record itself included, take the
						// deletion branch at the end.
						if (!info.getJob().equals(latestFullJobName))
						{
							// Without a link file to move to, the record is deleted.
							if (curLinkFile == null)
							{
								isRemoveChain &= deleteFile(currBackupJob, info, buffer, false);
								continue;
							}
							// The extension is everything from the first dot. For a record file
							// a.123.dat and a link file b.456.lnk the new name is b.123.dat.
							String file = info.getFile().getName();
							int subPos = file.indexOf('.');
							String ext = "";
							if (subPos > 0)
							{
								ext = file.substring(subPos);
							}
							
							// A link file name without a dot gets the extension appended to the
							// whole name.
							file = curLinkFile.getFile().getName();						
							subPos = file.indexOf('.');
							String linkFile = "";
							if (subPos > 0)
							{
								linkFile = file.substring(0,subPos) + ext;
							}
							else
								linkFile = file + ext;
							
							File setDir = curLinkFile.getFile().getParentFile();			
							File newFile = new File(setDir, linkFile);
							// neither one link file should have same name in this case
							if (store != null ? store.exists(newFile.getPath()) : newFile.exists())
							{
								// A taken name gets .0, .1 and so on until a free name is found,
								// for example b.123.dat.0.
								int order = 0;
								while (true)
								{
									String orderedFileName = linkFile + "." + order;
									if (!(store != null ? store.exists(new File(setDir, orderedFileName).getPath()) : new File(setDir, orderedFileName).exists()))
									{
										newFile = new File(setDir, orderedFileName);
										break;
									}
									order += 1;
								}
							}
							// The file is renamed before the index changes, so the index never
							// points at the new location before the file is there.
							if (store != null) store.rename(info.getFile().getPath(), newFile.getPath());
							else FileOps.rename(info.getFile(), newFile);
							
							// The record leaves its old run job's index and buffer before being
							// rewritten under the link file's run job and path.
							removeLinkEntry(info.getRunJob(), info);						
							buffer.remove(info);
							
							// The record takes the link file's run job and path, so it now lives
							// where the surviving link does.
							info.setRunJob(curLinkFile.getRunJob());
							info.setFullPath(curLinkFile.getPath());

							// The index entry is written under the new run job first; after the
							// file location changes the entry is updated again and the header
							// rewritten.
							writeIndexEntry(info.getRunJob(),info,true,false,false,true);
							buffer.add(info);
							
							// The new file location is set only after the index entry for the new
							// run job exists.
							info.setFile(newFile);
							updateIndexEntry(info);
							writeFileHeader(info, this.version, store);
							
							// The list parsed here is the latest full's reverse links; each link
							// entry found there is re-pointed to this record's new target, and
							// missing ones are skipped.
							if (!"".equals(info.getReverseLink()))
							{
								ArrayList tmpList = ReverseLinks.parse(srcStmp);
								BackupFile tmpFile = null;
								String linkPath = "";
								for(int i=0; i< tmpList.size();i++)
								{
									EntryPath path = (EntryPath)tmpList.get(i);			
									try
									{
										tmpFile = findEntry(path);
										if (verbose)
										{
											dispatcher.fireDebugEvent("[BackupFileSystem.deleteFile] Found the link file referring to the backup file, in job='" + curLinkFile.getRunJob() + "', by job='" + curLinkFile.getJob()
												+ "', path='" + curLinkFile.getPath() + "', type='" + curLinkFile.getType() + "', target='" + curLinkFile.getTarget() + "'");
										}
										
										linkPath = findFileTarget(info.getRunJob(), info.getJob(), info.getPath(), info.getType());
										tmpFile.setTarget(linkPath);
										writeFileHeader(tmpFile,this.version,store);
										updateIndexEntry(tmpFile);
									}
									catch (EntryNotFoundException t)
									{						
									}
									catch (EntryAccessException t)
									{
									}
								}
								
							}
						}
						else
						{
							// Records sharing the latest full's job are deleted.
							isRemoveChain &= deleteFile(currBackupJob,info,buffer,false);
						}
					}
					
					// Marks the chain as handled so the plain deletion below is skipped; an
					// exception before this line leaves it false.
					isRemoveChain = true;
				}
				
			}catch (Exception e)
			{
				dispatcher.fireErrorEvent("[removeRetentionDeltaChain] " + e.getMessage());
			}			
		}
	
		// Deletes every non-folder record of a short, unlinked or failed group.
		if (!isRemoveChain){
			for (Iterator itor = linkList.iterator(); itor.hasNext();)
			{
				BackupFile f = (BackupFile) itor.next();
				if (f.isFolder())
					continue;
				isRemoveChain &= deleteFile(currBackupJob, f, buffer, false);
			}
		}
	}
	
	/**
	 * Builds a link record from oldFile: a copy with the new job, old run job, new path,
	 * permission, owner, target and timestamp, typed LD for full or delta and LC for copy. It
	 * replaces any duplicate, registers folder and entry, writes a header-only file at the link's
	 * output location, and appends the new link to oldFile's reverse links.
	 */
	public BackupFile createLinkFile(BackupFile oldFile, String oldJobName, String newJobName, String newFullPath, String newPermission, 
		String newOwner, 
		String targetPath, 
		String timestamp, BackupFileList buffer)
		throws IOException
	{
		String encodedDir = BackupFile.parentPath(newFullPath);
		
		BackupFile newFile = new BackupFile(oldFile);
		newFile.setJob(newJobName);
		newFile.setRunJob(oldJobName);
		newFile.setFullPath(newFullPath);
		
		newFile.setPermission(newPermission);
		newFile.setOwner(newOwner);
		newFile.setTarget(targetPath);
		newFile.setReverseLink("");
		newFile.setTimestamp(timestamp);
		
		// Records that are neither full, delta nor copy keep oldFile's type.
		if (oldFile.isFull() || oldFile.isDelta()) 
		{
			newFile.setType("LD");
		}
		else if (oldFile.isCopy())
		{
			newFile.setType("LC");
		}
		
		// A record with the same run job, path, type and job is deleted first, so the new link is
		// the only one.
		BackupFile deletedFile = findFile(newFile.getRunJob(),newFullPath,newFile.getType(),newFile.getJob());
		if (deletedFile != null)
		{
			deleteFile(newFile.getJob(),deletedFile,buffer,false);
			if (BackupFileConstants.verboseLog)
			{
				String s = "user = '" + getUserHome()
					 + "', backup set = '" + getBackupSetName()
					 + "', full path = '" + newFile.getPath()
					 + "', file type = '" + newFile.getType()
					 + "', run in backup job = '" + newFile.getRunJob()
					 + "', backup job = '" + newFile.getJob()
					 + "', full backup job = '" + newFile.getFullBackupJob()
					 + "', CDP = '" + (newFile.isCdp() ? "Y" : "N")
					 + "', target = '" + targetPath + "'"
					 + "', exist after = '" + timestamp + "'";
		 		dispatcher.fireDebugEvent("Delete duplicated file " + s);
			}
		}

		// The folder is registered with the link's job in the slot where writeBackupFile passes an
		// upload size.
		recordFileEntry(newFile.getRunJob(), encodedDir,newFile.getJob() ,"", newFile.getOwner(),newFile.getGroup());

		// The storage path is the link's job followed by the encoded folder, so link files are
		// stored under their own job.
		newFile.setFilePath(newFile.getJob() + File.separator + encodePath(encodedDir));
		newFile.setPath(toEntryPath(newFile.getPath(),newFile.getType(),newFile.getJob()));
		
		// The entry is added to the run job's index and the buffer before the file exists.
		File newPlace = newFile.getOutputFile(true);
		addEntry(newFile.getRunJob(), newFile);
		buffer.add(newFile);
		
		File parent = newPlace.getParentFile();
		boolean pass = false;
		if (store != null) pass = store.exists(parent.getPath());
		else pass = FileOps.exists(parent);
		if (!pass)
		{
			if (store != null) store.mkdirs(parent.getPath());
			else FileOps.mkdirs(parent);
		}
		
		// An old file at the output location is removed before the header is written.
		if (store != null)
		{
			String oldPath = newPlace.getPath();
			if (store.exists(oldPath)) store.delete(oldPath);
		}
		else
		{
			if (newPlace.exists())
				newPlace.delete();		
		}
		
		// Only the header is written; the link file carries no data of its own.
		writeFileHeader(newFile, this.version, store);

		EntryPath path = new EntryPath(newFile.getRunJob(),newFile.getJob(),newFile.getPath(),newFile.getType());

		// The reverse link is stored on the target so later moves can find and re-point this link;
		// oldFile's header and index are rewritten with it.
		ArrayList refList = ReverseLinks.parse(oldFile.getReverseLink());
		refList.add(path);			
		oldFile.setReverseLink(ReverseLinks.format(refList));		
		writeFileHeader(oldFile, this.version, store);
		updateIndexEntry(oldFile);

		return newFile;
	}

	
	/**
	 * Copies the record of oldFullPath found in oldJobName to newFullPath. Folders go through
	 * copyFolder; files have every non-link, non-removed record at the old path copied from
	 * Current, with links re-pointed and flags cleared. Empty or null job names or paths skip all
	 * work.
	 */
	public long doCopyFile(
		String oldJobName, String oldFullPath, String newJobName, String newFullPath,
		String newPermission, 
		String newOwner, 
		String timestamp,
		BackupFileList tagList)
		throws IOException
	{
		long nMovedFiles = 0;
		
		// Any null or empty argument among the four skips all work.
		if(
		oldFullPath != null && newFullPath != null &&
		oldJobName != null && newJobName != null &&
		!"".equals(oldFullPath) && !"".equals(newFullPath) && !"".equals(oldJobName) && !"".equals(newJobName)
		)
		{
			//-----------------------------------------------------
			// Find the original backup file
			//-----------------------------------------------------
			BackupFile oldFileObject = findBackupFile(oldJobName,oldFullPath);
			
			//-----------------------------------------------------
			// Throw if unable to find the backup file
			//-----------------------------------------------------
			if(oldFileObject == null)
			{
				String msg = "[BackupSetBasic.doCopyFile] Backup File not found. File='" + oldFullPath
					+ "', From Backup Job= '" + oldJobName + "'";
				throw new BackupSetIndexException(msg);
			}

			//-----------------------------------------------------
			// Update reference to the new file location
			//-----------------------------------------------------
			if (oldFileObject.isDelta() || oldFileObject.isLinkRef())
			{
				// Deltas and link-refs store the value passed as newPermission as their delta
				// target before anything is copied.
				setDeltaTarget(oldFileObject, newPermission);
			}

			// The iterator is opened on the old path's parent folder with the old path as its last
			// argument.
			if (!oldFileObject.isFolder())
			{
				BackupFileIterator2 it =
					openFileIterator(
						oldJobName, FileOps.getParent(oldFullPath), new QueryOptions(), oldFullPath);
				while (it.hasNext())
				{
					BackupFile info = (BackupFile) it.next();
					// Link and removed records are not copied here.
					if (info.isLinkFile() || info.isRemoved())
						continue;	
					String type = info.getType();
					String jobName = info.getJob();
					try
					{
						// A flagged record first gets a link record created from it through
						// createLinkNewPath.
						if (isFlagged(info))
						{
							createLinkNewPath(
								info.getJob(),
								oldFullPath,
								oldFullPath,
								"Current",
								info.getPermission(),
								info.getOwner(),
								info.getGroup(),
								newPermission,
								tagList,
								info);
						}
						// When the old record is a delta or link-ref and this record belongs to
						// another job, the copy goes into a throwaway list so it is not reported
						// in tagList.
						if(hasLinkedTarget(oldFileObject,info))
							copyFileEntry("Current",oldFullPath,"Current",newFullPath,type,jobName,"Current",
								new BackupFileList(),
								false,false);
						else
							copyFileEntry("Current",oldFullPath,"Current",newFullPath,type,jobName,"Current",
								tagList,
								false,false);
						updateLinkInfo("Current","Current",oldFullPath,newFullPath,info);
						if (hasLinkedTarget(oldFileObject,info))
							clearFileFlag(newJobName,jobName,newFullPath,type);
						// For the old record's own job the copied entry is moved to newJobName,
						// taking the value passed as newPermission as its type argument.
						if (info.getJob().equals(oldFileObject.getJob()))
						{
							updateFileAttributeOf(newJobName,jobName,newFullPath,type,newPermission);								
							// The first non-copy, non-removed record of the old record's job ends
							// the method.
							if (!info.isCopy() && !info.isRemoved())
								return (nMovedFiles);
						}
					}
					catch (BackupFileException e)
					{
						updateFilePermission(oldFullPath, oldJobName, type, jobName);
						tagList.addError(new BackupFileException("Backup File index is removed. " + e.getMessage()));			
					}
				}
			}
			else
			{
				// Folders are copied as a whole with their own type and job.
				copyFolder(oldJobName,oldFullPath,newJobName,newFullPath,oldFileObject.getType(),oldFileObject.getJob(),
					newPermission,
					tagList);
			}
		}

		return (nMovedFiles);
	}
	
	/**
	 * Stores the old and new permission in the buffer and applies the new permission to the
	 * Current record found by type code encodedPath. A folder (T) keeps a copy of its old record
	 * under run job encodedDir. Files create link records for flagged entries and update records
	 * of the found record's job until the first non-copy, non-removed one. Throws
	 * BackupSetIndexException when the record is missing.
	 */
	public void updateLinkPermissionEx(String filename, String encodedDir, String fileNewPermission, String timestamp, String encodedPath, BackupFileList buffer)
	throws IOException
	{
		//-----------------------------------------------------------
		// Store the new permission in the file result set.
		//-----------------------------------------------------------
		buffer.setNewPermission(fileNewPermission);
		
		String debug = "[Debug][BackupSetBasic.doUpdatePermission] sRunInBackupJob=" + encodedDir
		+ " sFilename=" + filename
		+ " sFilePermission=" + fileNewPermission
		+ " sType=" + encodedPath
		+ " sExtType=" + timestamp;
		dispatcher.fireDebugEvent(debug);

		//-----------------------------------------------------------
		// Find the original backup file
		//-----------------------------------------------------------
		BackupFile oldFile = findBackupFileByType("Current",filename,encodedPath);
		// Nothing is changed when no Current record of that type exists.
		if(oldFile == null)
		{
			String msg = "[BackupSetBasic.doUpdatePermission] Backup File not found. File='" + filename + "'";
			throw new BackupSetIndexException(msg);
		}
		
		//-----------------------------------------------------------
		// Store the old permission in the file result set.
		//-----------------------------------------------------------
		String preAttr = oldFile.getPermission();
		// An empty or null old permission is reported as New.
		if(preAttr != null && !"".equals(preAttr))
		{
			buffer.setOldPermission(preAttr);
			
		}
		else
		{
			buffer.setOldPermission("New");
		}
		
		// Folders are handled without the per-record loop below.
		if ("T".equals(encodedPath))
		{
			// The copy keeps the old attributes and is filed under run job encodedDir, while the
			// Current record gets the new permission and job.
			BackupFile sourceFile = new BackupFile(oldFile);
			sourceFile.setRunJob(encodedDir);
			
			recordFileEntry(sourceFile.getRunJob(), BackupFile.parentPath(oldFile.getPath()),
				sourceFile.getJob(),"", sourceFile.getOwner(),sourceFile.getGroup());
			
			addEntry(encodedDir,sourceFile);
			writeFileHeader(sourceFile,this.version,this.store);
			
			// The Current record now carries encodedDir as its job.
			oldFile.setPermission(fileNewPermission);
			oldFile.setJob(encodedDir);
			updateIndexEntry(oldFile);
			writeFileHeader(oldFile,this.version,this.store);
			buffer.addChanged(oldFile);
			return;
		}
		
		// All records at the found path are walked in Current.
		String encodedDir2 = oldFile.getPath();
		BackupFileIterator2 it =
			openFileIterator("Current", FileOps.getParent(encodedDir2),new QueryOptions(),encodedDir2);

		while (it.hasNext())
		{
			BackupFile info = (BackupFile) it.next();
			String extType = info.getType();
			String jobName = info.getJob();
			
			try
			{
				// A flagged record gets a link carrying its permission; a link record passes its
				// target instead of itself.
				if (isFlagged(info))
				{
					BackupFile targetInfo = info;
					if (info.isLinkFile())
						targetInfo = findEntryTarget(info.getTarget());

						createLinkUpdatePermission(encodedDir,jobName,info.getPermission(),timestamp,buffer,targetInfo,
							info.getPath(),jobName);						
						// For a non-copy in the found record's job, its LD record in encodedDir is
						// reported as changed, and a link-ref one is re-targeted to encodedDir
						// first.
						if (!info.isCopy() && jobName.equals(oldFile.getJob()))
						{
							BackupFile tagFile = findFile(encodedDir,info.getPath(),"LD",jobName);
							if (tagFile != null)
							{
								if (tagFile.isLinkRef())
									setDeltaTarget(tagFile,encodedDir);
								buffer.addChanged(tagFile);
							}
						}
				}
				
				// Records of other jobs only have their flag cleared when the found record is a
				// delta or link-ref.
				if(hasLinkedTarget(oldFile,info))
					clearFileFlag("Current",jobName,encodedDir2,extType);
				// Only records of the found record's job get the new permission.
				if (!info.getJob().equals(oldFile.getJob()))
					continue;
				setFileAttr(info,fileNewPermission);
				updateFileAttributeOf("Current",jobName,encodedDir2,extType,encodedDir);
				// The first non-copy, non-removed record ends the walk.
				if (!info.isCopy() && !info.isRemoved())
					break;
			}
			catch (BackupFileException e)
			{
				updateFilePermission(encodedDir2, "Current", extType, jobName);
				buffer.addError(new BackupFileException("Backup File index is removed. " + e.getMessage()));			
			}
		}
		
		return;
	}
	
	/**
	 * Writes the new permission only when the record exists and its permission differs, avoiding a
	 * header rewrite for no change.
	 */
	private void updateLinkPermission(
		String oldJobName,
		String backupJob,
		String oldFullPath,
		String fileType,
		String newPermission)
		throws IOException
	{
		BackupFile info = findFile(oldJobName,oldFullPath,fileType,backupJob);
		if (info == null) return;
		if (info.getPermission().equals(newPermission)) return;
		
		info.setPermission(newPermission);
		writeFileHeader(info, this.version, store);	
		updateIndexEntry(info);
	}

	/**
	 * Same as updateLinkPermission for a record already in hand; null or unchanged permission does
	 * nothing.
	 */
	private void setFileAttr(BackupFile info,String attr)
		throws IOException
	{
		if (info == null) return;
		
		if (info.getPermission().equals(attr)) return;
		
		info.setPermission(attr);
		writeFileHeader(info,this.version,this.store);	
		updateIndexEntry(info);		
	}	
	
	/**
	 * Re-points links after a record moved to fullPath in job jobName. For a full, copy or delta,
	 * every link named in its reverse links gets the record's current target. For a link or
	 * removed record, the matching reverse link on its target is rewritten from the old job and
	 * path (oldJobName and userOnly) to the record's run job and path.
	 */
	protected void updateLinkInfo(
		String oldJobName, 
		String jobName,
		String userOnly, 
		String fullPath,
		BackupFile oldFileObject
		)
		throws IOException
	{
		String decodedDir = fullPath;

		FileOps.getParent(decodedDir);
	
		// The moved record is found by its new path and the old record's type and job.
		BackupFile info = findFile(jobName,decodedDir,oldFileObject.getType(),oldFileObject.getJob());
		if (info == null)
		{
			if(verbose)
			{
				dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Invalid backup file, in job='" + jobName + "', by job='" + oldFileObject.getJob()
					+ "', path='" + decodedDir + "', type='" + oldFileObject.getType() + "'");
			}
			return;
		}
		// Data-bearing records push their new location to the links that point at them.
		if (info.isFull() || info.isCopy() || info.isDelta() )
		{
			String linkStr = info.getReverseLink();			
			if (!"".equals(linkStr))
			{
				if(verbose)
				{
					dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Start to update the target of link file referring to the file, in job='" + info.getRunJob() + "', by job='" + info.getJob()
						+ "', path='" + info.getPath() + "', type='" + info.getType() + "', reverse link='" + linkStr + "'");
				}
				
				// A link entry that cannot be found ends the method, leaving the remaining links
				// unchanged.
				ArrayList refList = ReverseLinks.parse(linkStr);
				for (int i=0; i<refList.size(); i++)
				{
					EntryPath path = (EntryPath) refList.get(i);					
					if (verbose)
					{	
						dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Found the reverse link in file, in job='" + info.getRunJob() + "', by job='" + info.getJob()
							+ "', path='" + info.getPath() + "', type='" + info.getType() + "', reverse link='" + path.toLinkString() + "'");
					}
					
					BackupFile linkFile = null;

					try
					{
						linkFile = findEntry(path);
					}
					catch (EntryNotFoundException t)
					{
						if(verbose)
						{
							dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Invalid link file, in job='" + path.getName() + "', by job='" + path.getDirPath()
								+ "', path='" + path.getEncodedPath() + "', type='" + path.getTail() + "'");
						}
						return;
					}

					if(verbose)
					{		
						dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Found the link file, in job='" + linkFile.getRunJob() + "', by job='" + linkFile.getJob()
							+ "', path='" + linkFile.getPath() + "', type='" + linkFile.getType() + "', target='" + linkFile.getTarget() + "'");
					}
					
					// The target string is rebuilt from the record's run job, job, path and type.
					String newFile = findFileTarget(info.getRunJob(), info.getJob(), info.getPath(), info.getType());
					linkFile.setTarget(newFile);
					writeFileHeader(linkFile,this.version,store);
					updateIndexEntry(linkFile);
					
					if(verbose)
					{		
						dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Updated the target of each link file, in job='" + linkFile.getRunJob() + "', by job='" + linkFile.getJob()
							+ "', path='" + linkFile.getPath() + "', type='" + linkFile.getType() + "', target='" + linkFile.getTarget() + "'");
					}
				}
				if(verbose)
				{
					dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Finished to update the target of link file referring to the file, in job='" + info.getRunJob() + "', by job='" + info.getJob()
						+ "', path='" + info.getPath() + "', type='" + info.getType() + "', reverse link='" + info.getReverseLink() + "'");
				}
			}
		} 
		else if (info.isLinkFile() || info.isRemoved())
		{
			// A missing target ends the method without changes.
			BackupFile targetInfo = null;
			try
			{
				targetInfo = findEntryTarget(info.getTarget());
			}
			catch (EntryNotFoundException t)
			{
				if(verbose)
				{
					EntryPath targetPath = EntryPath.parse(info.getTarget());					
					dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Invalid target backup file, in job='" + targetPath.getName() + "', by job='" + targetPath.getDirPath()
						+ "', path='" + targetPath.getEncodedPath() + "', type='" + targetPath.getTail() + "'");
				}
				return;
			}
			
			String linkStr = targetInfo.getReverseLink();			
			if (!"".equals(linkStr))
			{
				if(verbose)
				{
					dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Start to update reverse link of target backup file, in job='" + targetInfo.getRunJob() + "', by job='" + targetInfo.getJob()
						+ "', path='" + targetInfo.getPath() + "', type='" + targetInfo.getType() + "', reverse link='" + targetInfo.getReverseLink() + "'");
				}
				
				// Only the reverse link matching the old run job, job, old path and type is
				// rewritten; the others stay as they are.
				ArrayList refList = ReverseLinks.parse(linkStr);
				for (int i=0; i<refList.size(); i++)
				{
					EntryPath reverseInfo = (EntryPath) refList.get(i);
					String jName = reverseInfo.name;
					String jPath = reverseInfo.dirPath;
					String path = reverseInfo.encodedPath;
					String type = reverseInfo.tail;		
					
					// All four parts must match, so links of other types or jobs at the same path
					// are left alone.
					if (oldJobName.equals(jName)
						&& info.getJob().equals(jPath)
						&& userOnly.equals(path)
						&& info.getType().equals(type))
					{
						reverseInfo.name = info.getRunJob();					
						reverseInfo.encodedPath = info.getPath();											
					}				
				}	

				// The rewritten list is stored in the target's header and index.
				targetInfo.setReverseLink(ReverseLinks.format(refList));
				writeFileHeader(targetInfo,this.version,store);
				updateIndexEntry(targetInfo);
				
				if(verbose)
				{
					dispatcher.fireDebugEvent("[BackupSetBasic.updateLinkInfo] Finished to update the reverse link of target backup file, in job='" + targetInfo.getRunJob() + "', by job='" + targetInfo.getJob()
						+ "', path='" + targetInfo.getPath() + "', type='" + targetInfo.getType() + "', reverse link='" + targetInfo.getReverseLink() + "'");
				}
			}
		}
		
	}
	
	/**
	 * Creates a link record to linkInfoObject at newLocation through createLinkFile, then sets its
	 * type to F when the source is tagged and copies the attributes A to D, with A becoming the
	 * run job. Throws BackupSetIndexException when no link is returned.
	 */
	protected void createLinkUpdatePermission(String sRunInBackupJob,String sBackupJob, String sFilePermission, String sOwner, 
		BackupFileList tagList,BackupFile linkInfoObject,String newLocation,String curJob)
		throws IOException
	{
		// The target is built from the source record's run job, job, path and type.
		String targetPath = findFileTarget(linkInfoObject.getRunJob(),linkInfoObject.getJob(),
			linkInfoObject.getPath(),linkInfoObject.getType());
		BackupFile linkFile = createLinkFile(linkInfoObject, sRunInBackupJob, sBackupJob, newLocation, sFilePermission, 
			sOwner, 
			targetPath, curJob, tagList);
		if (linkFile == null)
		{
			String msg = "[BackupFileSystem.createLinkUpdatePermission] Cannot create link backup file for target backup file type = '" + linkInfoObject.getType()
				 + "'."
				 + " Backup Job = '" + sBackupJob
				 + "'"
				 + ", Run In Backup Job = '" + sRunInBackupJob
				 + "'"
				 + ", Full Path = '" + newLocation
				 + "'"
				 + ", Target = '" + targetPath + "'"
				 + ", Exist After = '" + curJob + "'";
			throw new BackupSetIndexException(msg);
		}
		// These changes are applied to the returned object after createLinkFile has written its
		// header and index entry.
		if (linkInfoObject.isTagged())
		{
			linkFile.setType("F");
		}		
		// The run job comes from the source's attribute A.
		linkFile.setRunJob(linkInfoObject.getAttrA());
		linkFile.setAttrC(linkInfoObject.getAttrC());
		linkFile.setAttrB(linkInfoObject.getAttrB());
		linkFile.setAttrD(linkInfoObject.getAttrD());
	}
	
	/**
	 * Like createLinkUpdatePermission, but its arguments reach createLinkFile in a different
	 * order, with newFullPath as the old job name and currJobName as the new job.
	 */
	protected void createLinkNewPath(
		String currJobName,
		String sRunInBackupJob,
		String sBackupJob, 
		String newFullPath, String sFilePermission, 
		String sOwner, 
		String sExtType,
		String sExistAfterTimestamp,
		BackupFileList buffer,
		BackupFile linkInfoObject)
		throws IOException
	{
		String targetPath = findFileTarget(linkInfoObject.getRunJob(),linkInfoObject.getJob(),
			linkInfoObject.getPath(),linkInfoObject.getType());
		BackupFile linkFile = createLinkFile(linkInfoObject, newFullPath, currJobName, sBackupJob, sFilePermission, 
			sOwner, 
			targetPath, sExistAfterTimestamp, buffer);
		if (linkFile == null)
		{
			String msg = "[BackupFileSystem.createLinkNewPath] Cannot create link backup file for target backup file type = '" + linkInfoObject.getType()
				 + "'."
				 + " Backup Job = '" + "Current"
				 + "'"
				 + ", Run In Backup Job = '" + currJobName
				 + "'"
				 + ", Full Path = '" + linkInfoObject.getPath()
				 + "'"
				 + ", Target = '" + targetPath + "'"
				 + ", Exist After = '" + currJobName + "'";
			throw new BackupSetIndexException(msg);
		}
		if (linkInfoObject.isTagged())
		{
			linkFile.setType("F");
		}
		linkFile.setRunJob(linkInfoObject.getAttrA());
		linkFile.setAttrB(linkInfoObject.getAttrB());
		linkFile.setAttrC(linkInfoObject.getAttrC());
		linkFile.setAttrD(linkInfoObject.getAttrD());
	}
	
	/**
	 * Same as doUpdateFileType with deleteFile on.
	 */
	public void updateFileType(
		String oldJobName,
		String oldFullPath,
		String jobName,
		BackupFileList tagList,
		String fileType)
		throws IOException
	{
		doUpdateFileType(oldJobName, oldFullPath,jobName,tagList,fileType,true);
	}
	
	public void doUpdateFileType(
		String oldJobName,
		String oldFullPath,
		String jobName,
		BackupFileList tagList,
		String fileType,
		boolean deleteFile)
		throws IOException
	{
		// The checksum-type call comes before the main call.
		if ("F".equals(jobName)) {
			doCopyBackupFile(oldJobName,oldFullPath,
				"C",
				fileType,
				tagList,false,deleteFile);
		}
		else if ("D".equals(jobName) || "I".equals(jobName)) {
			doCopyBackupFile(oldJobName,oldFullPath,
				"CD",
				fileType,
				tagList,false,deleteFile);			
		}
		else if ("LD".equals(jobName)) {
			doCopyBackupFile(oldJobName,oldFullPath,
				"LC",
				fileType,
				tagList,false,deleteFile);
		}
		// Runs for every code, the special ones included.
		doCopyBackupFile(oldJobName,oldFullPath,
			jobName,
			fileType,
			tagList,false,deleteFile);
	}
	
	/**
	 * Closes the set's open files before deleting its whole directory.
	 */
	public void removeBackupSet()
	throws IOException
	{
		// Files are closed first so no open handle remains while the directory is deleted.
		closeFiles();
		File releaseDir = getSetDirectory();
		if (store != null) store.deleteDir(releaseDir.getPath());
		else FileOps.deletePath(releaseDir.getPath());
	}
	
	/**
	 * Resolves where a folder lived as of a job named timestamp by following folder pointer
	 * records (type T, pointer target in attribute D) level by level from the root. The candidate
	 * paths for each level are collected in a list, and the first candidate after the last level
	 * is returned. searchedList holds pointer paths already followed so recursion cannot loop. An
	 * empty folder, or a path for which no candidate survives, is returned unchanged.
	 */
	public String findFileLocation(
		String decodedDir,
		String timestamp,
		List jobList,
		Collection searchedList)
	{
		// An empty folder has nothing to resolve.
		if (decodedDir.length() == 0)
			return decodedDir;
		
		// The caller's list is sorted in place.
		Collections.sort(jobList,FOLDER_FIRST_COMPARATOR);
		BackupFile info = null;		
		ArrayList folders = null;
		// splitPath gives the root and then one component per level, so each level adds one
		// component to the candidates.
		ArrayList prevList = splitPath(decodedDir);
		String separator = "" + FileOps.getSeparator(decodedDir);
		ArrayList currList = new ArrayList();
		// currList holds the candidate prefixes found so far; when a level yields none, the next
		// level starts again from its bare component.
		for (int i = 0; i < prevList.size(); i++)
		{
			String currFolder = (String)prevList.get(i);
			boolean first = false;
			// At the first level the component itself is the candidate, without joining.
			if (currList.isEmpty())
			{
				first = true;
				currList.add(currFolder);
			}
			ArrayList nextList = new ArrayList();
			for (Iterator it = currList.iterator();it.hasNext();)
			{	
				String temp = (String)it.next();
				String toSearch = temp;
				// A separator is added only when the prefix does not already end with one, so a
				// root such as / joined with a gives /a.
				if (!first)
				{
					if (!temp.endsWith(separator) && temp.length() > 0)
						temp = temp + separator;
					temp = temp + currFolder;
				}
				info = null;
				BackupFile lastInfo = null;
				BackupFile lastPointer = null;
				// Jobs named before timestamp are skipped. Real folders are remembered, and
				// pointers are kept while their job is at or before timestamp, or always for
				// Current; a pointer from a later job ends the scan.
				for (Iterator it2 = jobList.iterator(); it2.hasNext() && (info == null);)
				{
					String jobName = (String) it2.next();
					// Job names are compared as strings.
					if (jobName.compareTo(timestamp) < 0)
						continue;
					info = findFile(jobName,temp,"T","");
					if (info == null)
						continue;
					// A real folder record is remembered and the scan continues, since a later
					// pointer takes priority.
					if (!info.isPointer())
					{
						lastInfo = info;
						info = null;
						continue;
					}
					// A pointer from a job after timestamp ends the scan.
					if ("Current".equals(timestamp) || info.getJob().compareTo(timestamp) <= 0)
						lastPointer = info;
					else
						break;
				}
				// A pointer wins over a real folder record, because it shows the folder was moved.
				if (lastPointer != null)
					info = lastPointer;
				else
					info = lastInfo;
				// Only pointers with a non-empty target are followed.
				if (info != null && info.isPointer())
				{					
					// Attribute D holds the path the folder was moved to.
					String toPath = info.getAttrD();		
					if (toPath != null && toPath.length() > 0)
					{
						toSearch = temp;
						temp = toPath;
						BackupFile pointerInfo = null;
						if (folders == null)
						{
							folders = new ArrayList(jobList);
							Collections.sort(folders, FOLDER_LAST_COMPARATOR);
						}
						// The reversed order is built once and reused, and only jobs at or before
						// timestamp, plus Current, are searched.
						for (Iterator it3 = folders.iterator(); it3.hasNext() && (pointerInfo == null);)
						{
							String jobName = (String) it3.next();
							if (!"Current".equals(jobName))
							{
								if (jobName.compareTo(timestamp) > 0)
									continue;
							}
							pointerInfo = findFile(jobName,temp,"T","");
							// A pointer path already in searchedList is not followed again, which
							// ends cycles between pointers.
							if (pointerInfo != null && pointerInfo.isPointer() && !searchedList.contains(pointerInfo.getPath()))
							{
								info = pointerInfo;
								searchedList.add(pointerInfo.getPath());
								// The target's own pointer chain is resolved recursively with the
								// same job list and visited set.
								temp = findFileLocation(
									pointerInfo.getAttrD(),timestamp,jobList,searchedList);								
								break;
							}
						}
					}
				}
				// With no record at this level, older jobs are asked where the parent prefix was;
				// the component is appended to that location and kept when some job at or after
				// timestamp has it.
				if (info == null)
					for (Iterator it2 = jobList.iterator(); it2.hasNext();)
					{
						String jobName = (String) it2.next();
						// Only jobs named before timestamp are consulted.
						if (jobName.compareTo(timestamp) >= 0)
							break;
						BackupFile prevInfo = findFile(jobName,toSearch,"T","");
						if (prevInfo == null)
							continue;
						String searchPath = "";
						// A pointer gives its target; a real folder gives its own path.
						if (prevInfo.isPointer())
							searchPath = prevInfo.getAttrD();
						else
							searchPath = prevInfo.getPath();
						// A location equal to the prefix already searched adds nothing.
						if (searchPath.equals(toSearch))
							continue;
						if (!searchPath.endsWith(separator))
							searchPath = searchPath + separator;
						searchPath = searchPath + currFolder;
						// The candidate is checked in jobs at or after timestamp and added once.
						for (Iterator it3 = jobList.iterator(); it3.hasNext() && (info == null);)
						{
							String jobName3 = (String) it3.next();
							if (jobName3.compareTo(timestamp) < 0)
								continue;
							info = findFile(jobName3,searchPath,"T","");
							if (info != null)
							{
								// Duplicates are skipped so each candidate is searched once at the
								// next level.
								if (!nextList.contains(searchPath))
									nextList.add(searchPath);
								break;
							}
						}							
					}
				else
					nextList.add(temp);				
			}
			// The next level works only from the candidates found at this one.
			currList = nextList;
		}
		
		// The first candidate wins when several remain.
		if (currList.size() > 0)
		{
			return (String)currList.get(0);						
		}
		
		return decodedDir;
	}

	/**
	 * Splits a path into its root followed by one component per level, using BackupFile.parentPath
	 * to walk upward. If parentPath maps /a/b to /a, /a to / and / to null, the result is /, a and
	 * b. Null or empty input gives an empty list.
	 */
	public static ArrayList splitPath(String path)
	{
		ArrayList returnList = new ArrayList();

		if (path == null || path.equals(""))
			return returnList;

		// The stack reverses the upward walk so the root comes out first.
		Stack2 pathStack = new LinkedStack();
		pathStack.push(path);
		String currPath = BackupFile.parentPath(path);
		// The walk ends when parentPath returns null.
		while (currPath != null)
		{
			pathStack.push(currPath);
			currPath = BackupFile.parentPath(currPath);
		}

		// pathIndex is where the next component starts inside the next longer path.
		int pathIndex = 0;
		// The loop ends when pop returns null.
		while ((currPath = (String) pathStack.pop()) != null)
		{
			returnList.add(currPath.substring(pathIndex));
			pathIndex = currPath.length();
			// One extra character skips the separator that follows a prefix not ending in one. For
			// /a of length 2 the next component starts at 3.
			if (!currPath.endsWith("/") && !currPath.endsWith("\\"))
				pathIndex += 1;
		}

		return returnList;
	}
	
	/**
	 * Scans the F records of the path in the job. With timestamp LAST it returns the last relevant
	 * record; otherwise it returns the last restorable or standard record, falling back to
	 * findFullBackupRecursive. Null path gives null.
	 */
	public BackupFile findFileByPath(
		String jobName,
		String path,
		String timestamp)
	{
		BackupFile fullBackupInfo = null;
		BackupFile lastInfo = null;
		if (path == null)
			return null;
		BackupFile deleteInfo = null;
		// Records are taken in the order findFiles returns them, so last means last in that order.
		for (Iterator it = findFiles(jobName,path,"F").iterator();it.hasNext();)
		{
			BackupFile info = (BackupFile)it.next();
			// Invalid records are ignored completely.
			if (!info.isValid()) continue;
			// Restorable or standard records count both as the full backup and as the last record.
			if (info.isRestorable() || info.isStandard())
			{
				fullBackupInfo = info;
				lastInfo = info;
				continue;
			}
			// Deleted and link-delete records count as last unless their duplicate marks a
			// deletion or links back to one.
			if (info.isDeleted() || info.isLinkDelete())
			{		
				String extType = "D";
				if (info.isLinkDelete())
					extType = "LD";
				// The duplicate is looked up as D or LD matching the record, then as I.
				BackupFile duplicateInfo = findFile(info.getRunJob(),info.getPath(),extType,info.getJob());
				if(duplicateInfo == null)
					duplicateInfo = findFile(info.getRunJob(),info.getPath(),"I",info.getJob());
				// A duplicate with sequence -2 becomes the reference deletion and is not counted
				// as last.
				if (duplicateInfo != null && (duplicateInfo.getSeq() == -2L))
				{
					deleteInfo = duplicateInfo;
					continue;
				}
				// Records whose duplicate links to that reference deletion are skipped as well.
				if (deleteInfo != null && duplicateInfo != null && isLinkedTo(duplicateInfo,deleteInfo)) {
					continue;
				}				
				lastInfo = info;
			}
		}
		// LAST skips the full-backup fallback.
		if ("LAST".equals(timestamp))
			return lastInfo;
		// No full record in the job means the folder listing is searched.
		if (fullBackupInfo == null)
			fullBackupInfo = findFullBackupRecursive(path);
		return fullBackupInfo;				
	}
	
	/**
	 * Returns, for the first record of the path in the folder listing, its C record when it is
	 * full or its LC record when it is link-full. A link-ref is followed to its target path
	 * recursively. Returns null when none is found or the lookup finds nothing.
	 */
	private BackupFile findFullBackupRecursive(String path)
	{
		BackupFile fullFile = null;
		Collection c = listEntries(
			FileOps.getParent(path), 
			new QueryOptions(),
			0L,
			-1L,
			path,
			false,
			"",
			"").getEntries();		
		for (Iterator it = c.iterator();it.hasNext();)
		{
			BackupFile info = (BackupFile)it.next();			
			if (!path.equals(info.getPath()))
				continue;
			// The returned record is the one looked up, not the full record itself, so it can be
			// null.
			if (info.isFull())
			{
				
				// The lookup uses the full record's run job and job.
				BackupFile targetFile = findFile(info.getRunJob(),
					path,"C",info.getJob());
				fullFile = targetFile;
				break;				
			}
			else if (info.isLinkFull())
			{
				BackupFile targetFile = findFile(info.getRunJob(),
					path,"LC",info.getJob());
				fullFile = targetFile;
				break;								
			}
			else if (info.isLinkRef())
			{
				// Only the first matching record decides; the loop ends on any of the three kinds.
				fullFile = findFullBackupRecursive(EntryPath.parse(info.getTarget()).encodedPath);
				break;								
			}
		}
		return fullFile;
	}
	
	/**
	 * Returns true when a full or link-full record has a dependent delta or link-ref at the same
	 * path that is neither copy nor removed, whose job is not before the full's job and whose full
	 * backup job is the full's job.
	 */
	public boolean hasLinkedReference(BackupFile info)
	{
		boolean val = false;

		// Other record kinds never have dependents.
		if (!info.isFull() && !info.isLinkFull())
			return val;

		Collection c = listEntries(
			FileOps.getParent(info.getPath()), 
			new QueryOptions(),
			0L,
			-1L,
			info.getPath(),false,"","").getEntries();		
		for (Iterator it = c.iterator(); it.hasNext();)
		{
			BackupFile fp = (BackupFile) it.next();
			// Each condition here excludes a record; the first record passing all of them makes
			// the result true.
			if (!fp.getPath().equals(info.getPath())
				|| fp.isFull()
				|| fp.isCopy()
				|| fp.isRemoved()
				|| fp.getJob().compareTo(info.getJob()) < 0
				|| !((fp.isDelta() || fp.isLinkRef()) && fp.getFullBackupJob().equals(info.getJob())))
				continue;

			val = true;
			break;
		}
		return val;
	}
	
	/**
	 * Pages through the iterator. Rows from start up to start plus size are kept, and reading
	 * stops after start plus ten times size rows; a stopped scan returns the row count negated to
	 * show more rows may follow. Size -1 keeps every row from start on, and start -1 keeps the
	 * final partial page. With DIR the scan ends at the first non-folder row.
	 */
	private EntryResultSet collectFileRange(Iterator it, long start, long size, String type)
	{
		long rowCount = 0;
		ArrayList result; 
		if (size > 0)
			result = new ArrayList((int)size);
		else
			result = new ArrayList();
		// A size of 0 keeps nothing.
		boolean add =(size == 0) ? false : rowCount < start + size;
		// A start of -1 means no starting row.
		boolean unlimit = start == -1 ? true : false;
		boolean stop = false;
		boolean isReverse = false;
		
		// Size -1 keeps everything, which the full-listing callers use.
		if (size == -1)
			add = true;
		else if (start < -1)
		{
			// A start below -1 only counts rows: isReverse stops every add.
			start = 0;
			isReverse = true;
		}
		BackupFile info;
		while (it.hasNext() && stop == false)
		{
			info = (BackupFile)it.next();
			// Folders are expected first, so the first non-folder ends a DIR listing.
			if ("DIR".equals(type) && !info.isFolder())
				break;
			// With start -1 the list is emptied each time it reaches size, so only the last
			// partial page remains. With size 10 and 25 rows, the rows 21 to 25 are returned.
			if (size != -1 && add && unlimit && result.size() >= size)
			{
				result.clear();
			}			
			// With start 20 and size 10, rows 20 to 29 counting from 0 are kept.
			if ((rowCount >= start || unlimit) && add && !isReverse)
			{
				result.add(info);
			}
			rowCount += 1;
			// With start 20 and size 10, reading stops at 120 rows and the count returned is -120.
			if (!unlimit && size >= 0)
			{				
				// Rows beyond the page are still counted, up to ten pages' worth, so callers can
				// tell more rows exist.
				stop = rowCount >= (start + size * 10);
				add = rowCount < start + size;		
			}			
		}
		
		// A negative count means the scan was cut short, not that rows are missing.
		if (size > 0 && stop)
			rowCount = -rowCount;
		
		return new EntryResultSet(result,rowCount);
	}
	
	/**
	 * Stores a new delta target in the record's header and index, then restores the file length
	 * measured before the rewrite, a length of 0 included.
	 */
	private void setDeltaTarget(BackupFile oldFileObject,String newFilePath)
	throws IOException
	{
		File fFile = oldFileObject.getFile();

		// Stays -1 when the file is missing, so the length is not restored.
		long prevSize = -1L;
		
		boolean pass = false;
		if (store != null) pass = store.exists(fFile.getAbsolutePath());
		else pass = FileOps.exists(fFile.getAbsoluteFile());
		if (fFile != null && pass)
		{
			prevSize = FileOps.length(fFile);
		}
		
		oldFileObject.setDeltaTarget(newFilePath);
		writeFileHeader(oldFileObject,this.version,store);
		updateIndexEntry(oldFileObject);
		// The file is cut back to its length before the header rewrite.
		if (prevSize != -1)
		{
			if (store != null) store.setLength(fFile.getAbsolutePath(), prevSize);
			else FileOps.setLength(fFile.getAbsoluteFile(), prevSize);
		}		
	}
	
	/**
	 * Appends to fileList the records needed to rebuild fullPath as of job timestamp: deltas,
	 * their matching full backup, link-refs followed recursively into their targets and, when
	 * forWinDBU is set, the copy records that links point at. Records whose job is not before
	 * timestamp are skipped, and the walk stops once a full or link-full is added.
	 */
	public void collectTreeFiles(
		String currTimestamp,
		String backupJob,
		ArrayList fileList,
		BackupFile rootInfo,
		String fullPath,
		String timestamp,
		boolean forWinDBU)		
	{
		// The first argument of this call is used as the folder to list.
		Collection c = listEntries(
			currTimestamp, 
			new QueryOptions(),
			0L,
			-1L,
			fullPath,
			false,
			"",
			"",
			true).getEntries();
		// When the listing holds a full or link-full record, link-refs are not followed.
		boolean val = containsFullOrLink(new ArrayList(c));
		
		BackupFile info;
		for (Iterator it = c.iterator(); it.hasNext();)
		{
			info = (BackupFile) it.next();
			if (!fullPath.equals(info.getPath()) || info.isCopy() || info.isRemoved())
				continue;
			// Without a full in the listing, the first link-ref is followed to its target and the
			// walk ends there.
			if (info.isLinkRef() && !val)
			{			
				info = findEntryTarget(info.getTarget());
				collectTreeFiles(currTimestamp, backupJob,
					fileList,info,info.getPath(),info.getJob(),forWinDBU);
				break;
			}
			else
			{
				// Only records whose job sorts before timestamp are used.
				if (timestamp.compareTo(info.getJob()) > 0)
				{
					// Once the list holds one record, a root that holds a set accepts only records
					// of its full backup job.
					if (fileList.size() == 1)
						if (rootInfo.isHoldsSet() && !rootInfo.getFullBackupJob().equals(info.getJob()))
							continue;
					// A delta also brings in the full or link-full record of its full backup job
					// from the same listing.
					if ("D".equals(info.getType()))
					{
						if (!isDuplicateLink(info,fileList))
						{
							if (forWinDBU)
							{
								addLinkTarget(info,fileList);
							}
							if (timestamp.compareTo(info.getJob()) != 0)
								fileList.add(info);
						}
						// The matching full is added at once after its delta.
						BackupFile linkInfo = findLinkByRoot(info.getFullBackupJob(),fullPath,c);
						if (linkInfo != null && !isDuplicateLink(linkInfo,fileList))
						{
							if (forWinDBU)
							{
								addLinkTarget(linkInfo,fileList);
							}
							fileList.add(linkInfo);
						}							
						// The walk stops once a full or link-full is in the list.
						if (containsFullOrLink(fileList))
							break;
					}
					// A full or link-full ends the chain.
					if (info.isFull() || info.isLinkFull())
					{
						if (!isDuplicateLink(info,fileList))
						{
							if (forWinDBU)
							{
								addLinkTarget(info,fileList);
							}
							if (timestamp.compareTo(info.getJob()) != 0)
								fileList.add(info);
						}
						break;
					}
					else if (info.isLinkRef() && !val)
					{
						// A link-ref is added and then its target's chain is collected
						// recursively.
						if (!isDuplicateLink(info,fileList))
						{
							if (forWinDBU)
							{
								addLinkTarget(info,fileList);
							}
							if (timestamp.compareTo(info.getJob()) != 0)
								fileList.add(info);
						}
						
						info = findEntryTarget(info.getTarget());
						collectTreeFiles(currTimestamp, backupJob,
							fileList,info,info.getPath(),info.getJob(),forWinDBU);						
						break;
					}
					// Any other record is added unless a link in the list already points at it.
					if (!isDuplicateLink(info,fileList))
					{
						if (forWinDBU)
						{
							addLinkTarget(info,fileList);
						}
						if (timestamp.compareTo(info.getJob()) != 0)
							fileList.add(info);
					}
				}				
			}
		}
	}
	
	/**
	 * Finds the record a link's target points at by kind: kind 2 is looked up as C, kinds 4 and 5
	 * as CD, and kind 7 as LC. Other kinds give null.
	 */
	public BackupFile findLinkTarget(BackupFile info)
	{
		BackupFile linkRef = null;
		//normal file copy
		if (2 == info.getKind())
		{
			// The lookup uses the record's run job, path and job.
			linkRef = findFile(info.getRunJob(), info.getPath(), "C", info.getJob());
		}
		
		// delta file
		if (4 == info.getKind() || 5 == info.getKind())
		{
			linkRef = findFile(info.getRunJob(), info.getPath(), "CD", info.getJob());
		}
		
		if (7 == info.getKind())
		{
			linkRef = findFile(info.getRunJob(), info.getPath(), "LC", info.getJob());
		}
		
		return linkRef;
	}
	
	/**
	 * Returns true when any record in the list is full or link-full.
	 */
	public boolean containsFullOrLink(ArrayList fileList)
	{
		boolean val = false;
		for (Iterator it = fileList.iterator();it.hasNext();)
		{
			BackupFile info = (BackupFile)it.next();
			if (info.isFull() || info.isLinkFull())
			{
				val = true;
				break;
			}
		}
		return val;
	}
	
	/**
	 * Returns true when some link file in the list already targets exactly this record, matching
	 * run job, job, path and type.
	 */
	private static boolean isDuplicateLink(BackupFile info, ArrayList fileList)
	{
		boolean val = false;
		
		for (Iterator it = fileList.iterator();it.hasNext();)
		{
			BackupFile fp = (BackupFile)it.next();		
			// A record with no reverse links cannot be a link target, so it never counts as a
			// duplicate.
			if (!fp.isLinkFile() || "".equals(info.getReverseLink()))
				continue;
			
			EntryPath ep = EntryPath.parse(fp.getTarget());
			String currJobName = ep.name;
			String jobName = ep.dirPath;
			String path = ep.encodedPath;
			String type = ep.tail;
			
			// All four parts of the target must match.
			if (currJobName.equals(info.getRunJob())
				&& jobName.equals(info.getJob())
				&& path.equals(info.getPath())
				&& type.equals(info.getType())
				)
			{
				val = true;
				break;
			}					
		}
		return val;
	}
	
	/**
	 * Returns the first full or link-full record of the path in the collection whose full backup
	 * job is backupJob, or null.
	 */
	private static BackupFile findLinkByRoot(
		String backupJob,
		String path,
		Collection c)
	{
		BackupFile linkFile = null;
		for (Iterator it = c.iterator(); it.hasNext();)
		{
			BackupFile info = (BackupFile) it.next();
			if (!path.equals(info.getPath()))
				continue;
			if ((info.isFull() || info.isLinkFull()) && backupJob.equals(info.getFullBackupJob()))
			{
				linkFile = info;
				break;
			}
		}
		return linkFile;
	}
	
	/**
	 * Adds the record a link points at, when findLinkTarget finds one.
	 */
	private void addLinkTarget(BackupFile info, ArrayList fileList)
	{
		BackupFile targetInfo = findLinkTarget(info);
		if (targetInfo != null)
			fileList.add(targetInfo);
	}
	
	/**
	 * Returns true when refInfo lies on the restore chain of targetInfo, with link files compared
	 * by their targets. Two full or link-full records are never linked.
	 */
	public boolean isLinkedTo(BackupFile targetInfo,BackupFile refInfo)
	{
		boolean val = false;
		
		// Two full records have no chain between them.
		if ((refInfo.isFull() || refInfo.isLinkFull())
			&&
			(targetInfo.isFull() || targetInfo.isLinkFull()))
			return val;	
		ArrayList c = new ArrayList();		
		ArrayList path = new ArrayList();
		BackupFile info;
		// The chain is collected as of targetInfo's job, from the backup root.
		collectTreeFiles(
		    getBackupRoot().getAbsolutePath(), getBackupSetId(),
			c, targetInfo, targetInfo.getPath(), targetInfo.getJob(),false);
		Iterator it = c.iterator();		
		if (it.hasNext())
		{
			info = (BackupFile)it.next();
			// Only the first collected record decides how the path is built.
			if (!info.isFull() && !info.isLinkFull())
			{
				// A delta or pending delete pairs with the first full in the list, and the result
				// is false when there is none.
				if ("D".equals(info.getType()) || info.isPendingDelete())
				{
					BackupFile fullInfo = findFullInList(c);
					if (fullInfo == null)
						return val;
					path.add(info);
					path.add(fullInfo);
				}
				else
				{
					// A lone non-full record has nothing to link to.
					if (!it.hasNext())
						return val;
					
					path.add(info);
					BackupFile currInfo = info;
					// A single pass follows full backup job references, so a step is found only
					// when it comes after the previous step in the list.
					for (Iterator it3 = c.iterator();it3.hasNext();)
					{
						BackupFile fp = (BackupFile)it3.next();
						if (fp.getJob().equals(currInfo.getFullBackupJob()))
						{
							path.add(fp);
							currInfo = fp;
						}
					}									
				}
			}
			else
				path.add(info);
		}		
		
		// Each record on the path is compared with refInfo by run job, job and type.
		for (Iterator it2 = path.iterator();it2.hasNext();)
		{
			info = (BackupFile)it2.next();
			String realPath = info.getRunJob();
			String realJob = info.getJob();
			String realType = info.getType();
			// Link files are compared by the record they target.
			if (info.isLinkFile())
			{
				EntryPath indexInfo = EntryPath.parse(info.getTarget());
				realPath = indexInfo.name;
				realJob = indexInfo.dirPath;
				realType = indexInfo.tail;
			}
			if (realPath.equals(refInfo.getRunJob())
				&& realJob.equals(refInfo.getJob())
				&& realType.equals(refInfo.getType()))
			{
				val = true;
				break;
			}							
		}
		
		return val;
	}
	
	/**
	 * Returns the first full or link-full record in the list, or null.
	 */
	private BackupFile findFullInList(ArrayList c)
	{
		BackupFile fullInfo = null;
		for (Iterator it = c.iterator();it.hasNext();)
		{
			BackupFile info = (BackupFile)it.next();		
			if (!info.isFull() && !info.isLinkFull())
				continue;
			fullInfo = info;
			break;
		}
		return fullInfo;
	}
	
	/**
	 * Moves the Current records of oldFullPath to newFullPath. For each one it creates link
	 * records for flagged entries, copies, re-points links and clears flags. The record's own job
	 * also gets its permission and job updated. tagList is finished at the end. Throws
	 * BackupSetIndexException when no record is found.
	 */
	public long doMovedFile(
			String currJobName, String oldFullPath,
			String newFullPath,
			String newOwner,
			String newPermission,
			String oldJobName,
			String timestamp,
			BackupFileList tagList)
			throws IOException
	{		
		long nMovedFiles = 0;

		//-----------------------------------------------------
		// Find the original backup file
		//-----------------------------------------------------
		BackupFile oldFileObject = findBackupFile("Current",oldFullPath);
		// A missing record is an error, not an empty move.
		if(oldFileObject == null)
		{
			String msg = "[BackupSet.doMovedFile] Backup File not found. File='" + oldFullPath + "'";
			throw new BackupSetIndexException(msg);
		}
		
		// The iterator is opened on the parent folder with the old path as its last argument.
		BackupFileIterator2 it =
			openFileIterator("Current", FileOps.getParent(oldFullPath), new QueryOptions(), oldFullPath);
		while (it.hasNext())
		{
			BackupFile info = (BackupFile) it.next();
			String path = info.getPath();
			// Only records of exactly the old path are moved.
			if (oldFullPath.equals(path))
			{
				String type = info.getType();
				String jobName = info.getJob();
				try
				{
					// A flagged record gets a link record first, made from its target when it is
					// itself a link.
					if (isFlagged(info)) {
						BackupFile targetInfo = info;
						if (targetInfo.isLinkFile()) {
							targetInfo = findEntryTarget(targetInfo.getTarget());
						}
						createLinkNewPath(
							info.getJob(),
							"",
							oldFullPath,
							currJobName,
							info.getPermission(),
							info.getOwner(),
							info.getGroup(),
							currJobName,
							tagList,
							targetInfo);
					}
					// Copies of other jobs' records under a delta or link-ref go to a throwaway
					// list instead of tagList.
					if(hasLinkedTarget(oldFileObject,info))
						copyFileEntry("Current",oldFullPath,"Current",newFullPath,type,jobName,"Current",
							new BackupFileList(),
							false,false);
					else
						copyFileEntry("Current",oldFullPath,"Current",newFullPath,type,jobName,"Current",
							tagList,
							false,false);
					updateLinkInfo("Current","Current",oldFullPath,newFullPath,info);
					if (hasLinkedTarget(oldFileObject,info))
						clearFileFlag("Current",jobName,newFullPath,type);
					// The old record's own job also gets the new permission and is moved to job
					// currJobName.
					if (info.getJob().equals(oldFileObject.getJob())) {
						updateLinkPermission("Current",jobName,newFullPath,type,newPermission);
						updateFileAttributeOf("Current",jobName,newFullPath,type,currJobName);
					}					
				}
				catch (BackupFileException e)
				{
					updateFilePermission(oldFullPath, "Current", type, jobName);
					tagList.addError(new BackupFileException("Backup File index is removed. " + e.getMessage()));			
				}
			}
		}			
		// The list is finished only after every record has been processed.
		tagList.finish();

		return (nMovedFiles);
	}
		
	/**
	 * When the record carries a delete-date flag, replaces its timestamp with the fixed timestamp
	 * string in the code and persists header and index; otherwise nothing changes.
	 */
	private void clearFileFlag(
		String jobName,
		String backupJob,
		String filePath,
		String fileType
		)
	throws IOException
	{
		BackupFile targetInfo = findFile(jobName,filePath,fileType,backupJob);
		if (targetInfo == null) return;
		
		// Unflagged records are left untouched.
		if (!targetInfo.isDeleteDate()) return;
		
		// The same timestamp value is written to every cleared record.
		targetInfo.setTimestamp("9999-01-01-00-00-00");
		writeFileHeader(targetInfo, this.version, store);
		updateIndexEntry(targetInfo);
	}
	
	/**
	 * True when the old record is a delta or link-ref and the other record belongs to another job.
	 */
	private boolean hasLinkedTarget(BackupFile oldFileObject, BackupFile info) {
		return (isLinkOrDelta(oldFileObject) && !info.getJob().equals(oldFileObject.getJob()));
	}
	
	/**
	 * Deltas and link-refs depend on another record for their data.
	 */
	private boolean isLinkOrDelta(BackupFile info) {
		return (info.isDelta() || info.isLinkRef());
	}
	
	/**
	 * A record counts as flagged when it carries a delete date.
	 */
	private boolean isFlagged(BackupFile info)
	{
		return info.isDeleteDate();
	}
	
	/**
	 * Moves a record to job newJobName: it renames its file, replaces its index entry, rewrites
	 * its header and re-points every link in its reverse list. The parameter named fileType is
	 * used as the backup job and filePermission as the type in the lookup. A missing record, or
	 * one already in newJobName, returns without changes.
	 */
	private void updateFileAttributeOf(
		String oldJobName,
		String fileType,
		String oldFullPath,
		String filePermission,
		String newJobName)
		throws IOException
	{
		// findFile receives job, path, type and backup job; the parameter names differ from the
		// roles they fill.
		BackupFile targetInfo = findFile(oldJobName, oldFullPath, filePermission, fileType);
		if (targetInfo == null) {
			return;
		}
		
		// Nothing moves when the record already belongs to the target job.
		if (fileType.equals(newJobName)) {
			return;
		}
		
		String oldLocation = targetInfo.getFile().getAbsolutePath();
		// The entry is removed from the index before the job changes, so the old key is still
		// valid for removal.
		removeLinkEntry(targetInfo.getRunJob(), targetInfo);
		targetInfo.setJob(newJobName);
		String newLocation = targetInfo.getFilePrefix() +
			File.separator +
			targetInfo.getSetDir() +
			File.separator +
			targetInfo.getBaseName();
		// A non-full record swaps the middle part of its dot-separated name, so x.J1.dat becomes
		// x.J2.dat for job J2; the name must have at least three parts, and parts after the third
		// are dropped.
		if (!targetInfo.isFull()) {
			// Names are split on dots.
			String[] tokenList = com.ixdaria.afc.util.StringUtil.split(targetInfo.getFile().getName(),".");
			newLocation = targetInfo.getFilePrefix() +
				File.separator +
				targetInfo.getSetDir() +
				File.separator +
				tokenList[0] + "." + newJobName + "." + tokenList[2];
		}
		else {
			// A full record is its own full backup, so its full backup job follows the move.
			targetInfo.setFullBackupJob(newJobName);
		}
		targetInfo.setTimestamp(newJobName);
		targetInfo.setFile(new File(newLocation));
		// The file is renamed through the store when one exists, otherwise on the local file
		// system.
		if (store == null) {
			FileOps.rename(new File(oldLocation), new File(newLocation));
		}
		else {
			store.rename(oldLocation, newLocation);
		}
		// A failure to replace the index entry is ignored and the header is still rewritten.
		try {
			replaceIndexEntry(targetInfo.getRunJob(),targetInfo,true,false,false,true,true);
		}
		catch (IndexFileException e) {
			
		}
		writeFileHeader(targetInfo, this.version, store);
		
		// update the target of each link file
		String refList = targetInfo.getReverseLink();
		// Records without reverse links have no links to update.
		if ("".equals(refList))
			return;

		// Missing or inaccessible link entries are skipped, and the rest are updated.
		ArrayList list = ReverseLinks.parse(refList);
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			EntryPath path = (EntryPath)it.next();
			
			BackupFile info = null;
			try {
				info = findEntry(path);
			}
			catch (EntryNotFoundException t) {
				// A link entry that cannot be found is skipped without an error.
				continue;
			}
			catch (EntryAccessException t) {
				continue;
			}
			String linkPath = findFileTarget(targetInfo.getRunJob(),targetInfo.getJob(),targetInfo.getPath(),targetInfo.getType());
			info.setTarget(linkPath);
			writeFileHeader(info,this.version,store);
			updateIndexEntry(info);
		}
	}

	/**
	 * Fills outAttribList with the records describing inDecodedDir as of job inNextJobName. For
	 * type T, or when nothing else is found, it falls back to the first matching record in Current
	 * or a job not before inNextJobName. Errors are reported as system errors, not thrown.
	 */
	public void getFileTreeInfo(
		String inDecodedDir, 
		String inNextJobName, 
		String sortType,
		ArrayList outAttribList
		)
	{
		Collection jobNames = listJobNames();
		Collections.sort((List)jobNames, FOLDER_LAST_COMPARATOR);
		Collection iterList = new ArrayList();
		String pq = "";
		// Current and the jobs not before inNextJobName are kept, in FOLDER_LAST order.
		for (Iterator itor = jobNames.iterator(); itor.hasNext();)
		{
			pq = (String) itor.next();
			if (!"Current".equals(pq) && pq.compareTo(inNextJobName) < 0)
				continue;
			iterList.add(pq);
		}
		// For types other than T, the F list from Current is scanned first.
		if (!"T".equals(sortType))
		{
			EntryList currentFileList =
				listEntryFiles("Current", inDecodedDir, "F", false);
			EntryList nextFileList =
				listEntryFiles(inNextJobName, inDecodedDir, "F", false);			
			// An empty list for the next job widens the search to the F lists of all jobs named
			// after it.
			if (nextFileList.isEmpty())
				for (Iterator itor = jobNames.iterator(); itor.hasNext();)
				{
					pq = (String) itor.next();
					if (pq.compareTo(inNextJobName) > 0 && !"Current".equals(pq))
						currentFileList.addAll(
							listEntryFiles(pq, inDecodedDir, "F", false));
				}
			// Included records that are not copies, deleted or removed are kept when their job is
			// at or before inNextJobName.
			for (Iterator itor = currentFileList.iterator(); itor.hasNext();)
			{
				BackupFile info = (BackupFile) itor.next();
				if (!info.isIncluded())
					continue;				
				// Data records are checked here; a link record takes the branch below.
				if (!info.isLinkFile())	
				{
					if (!info.isCopy() && !info.isDeleted() && !info.isRemoved())
					{
						if (info.getJob().compareTo(inNextJobName) <= 0)
							outAttribList.add(info);
					}
				}
				else
				{
					// The first link record is kept together with its restore chain, and the scan
					// ends there.
					try
					{
						outAttribList.add(info);
						collectTreeFiles(
						    getBackupRoot().getAbsolutePath(), getBackupSetId(),
							outAttribList, info, inDecodedDir, inNextJobName,false);
					}
					catch (Exception e)
					{
						BackupSetIndexException t = new BackupSetIndexException("[doGetFileTreeInfoPIT]", e);
						dispatcher.fireSystemErrorEvent(t);
					}
					// Only the first link record is expanded.
					break;
				}
			}
			// Nothing found means the folder's T record is looked up instead.
			if (outAttribList.isEmpty())
				try
				{
					findFirstMatch(iterList, inDecodedDir, "T", inNextJobName, outAttribList);
				}
				catch (Exception e)
				{
					BackupSetIndexException t = new BackupSetIndexException("[doGetFileTreeInfoPIT]", e);
					dispatcher.fireSystemErrorEvent(t);
				}
			return;
		}
		// Type T goes straight to the first-match search.
		try
		{
			findFirstMatch(iterList, inDecodedDir, sortType, inNextJobName, outAttribList);
		}
		catch (Exception e)
		{
			BackupSetIndexException t = new BackupSetIndexException("[doGetFileTreeInfoPIT]", e);
			dispatcher.fireSystemErrorEvent(t);
		}		
	}	
	
	/**
	 * Adds the first record of the type found in the jobs' order, with inNextJobName as the backup
	 * job filter, cleared for T. For F with no match, LD records are tried next. Returns whether
	 * one was added.
	 */
	private boolean findFirstMatch(Collection iterList,
		String decodedDir,
		String sortType,	
		String inNextJobName,
		ArrayList outAttribList)
	{
		boolean val = false;
		for (Iterator itor = iterList.iterator(); itor.hasNext();)
		{
			String pq = (String) itor.next();
			// Folder records are matched without a backup job filter.
			if (sortType.equals("T"))
				inNextJobName = "";
			BackupFile info = null;
			info = findFile(pq, decodedDir, sortType, inNextJobName);
			if (info != null)
			{				
				val = true;
				outAttribList.add(info);
				break;
			}
		}
		// A missing F record may exist as an LD link record, so LD is tried with the same filter.
		if (!val && "F".equals(sortType))
		{		
			String linkType = "LD";
			for (Iterator itor2 = iterList.iterator(); itor2.hasNext();)
			{
				String pq = (String) itor2.next();
				BackupFile info = null;
				info = findFile(pq, decodedDir, linkType, inNextJobName);				
				if (info != null)
				{				
					val = true;
					outAttribList.add(info);
					break;
				}
			}
		}
		return val;
	}	
}
