/*
 * Stores backup file contents and index entries for a backup set, lists stored files across jobs
 * in merged sorted order, and removes old jobs. writeBackupFile replaces any existing entry,
 * writes a reserved 1536-byte header followed by the streamed content, and fires progress events;
 * it then marks the file complete and saves its index, or deletes the partial file on cancel.
 * listFiles and listFilesSince build one filtered iterator per job and pass them to
 * filterBackupFiles, which merges them, groups entries by path and pages the result. removeOldJobs
 * and removeExpiredJobs choose jobs by sorted name or by parsed date and call removeJob. Storage
 * steps use the FileStore handler when one is set and FileUtil on local files otherwise.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPINodes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BackupSetBase extends BackupFileSystem implements BackupSetConstants
{
	private static final int bufferSize = LicenseFlags.IS_HEADLESS ? 16 : 32;
	/**
	 * Read once at class load; the flag is on only when this property equals "true" in any letter
	 * case.
	 */
	private static final String debugSetting = System.getProperty("com.ixdaria.afc.bfs.BackupSetBasic.debug");
	private static final boolean debugEnabled3 = "true".equalsIgnoreCase(debugSetting);

	protected long numDeltaMade = 0;
	protected long bytesTransferred = 0;
	protected long skippedBytes = 0;
	protected long pendingBytes = 0;
	protected long retriedBytes = 0;
	protected long lastReportedBytes = 0;
	/**
	 * Grows by the header length plus every chunk copied in writeBackupFile, summed over all calls
	 * on this instance.
	 */
	protected long totalBytes = 0;

	/**
	 * Reset to false at the start of each writeBackupFile and checked on every loop pass and after
	 * the copy; when it is true the partial output file is deleted and the index is not written.
	 */
	protected boolean cancelled = false;
	/**
	 * Incremented once for each writeBackupFile call that had a stream and read it to the end.
	 */
	protected int fileCount = 0;

	protected BackupIndex currentIndex2 = null;

	protected BackupSetEvent event;

	/**
	 * Holds BrafQueueEntry items that processQueue drains.
	 */
	private EventPipe fileQueue = new FileQueueImpl();

	/**
	 * When true, progress events carry the path from MAPINodes.getDisplayPath, built from the
	 * email subject, instead of the raw path.
	 */
	private boolean displayPath = false;

	public BackupSetBase(String setId, String setBaseDir, String jobId, boolean create, BackupSetSource source, String backupJob, GeneralEventBroadcaster eventHandler, BackupSetEvent event) throws ObcException2, BackupInitException
	{
		super(setId, setBaseDir, jobId, create, source, backupJob, eventHandler);
		this.event = event;
	}

	public final void writeBackupFile(String job, String file, BackupFile bFile, ThrottledStream stream, String label, String encKeySecret, BackupSetEvent event, String progressKey) throws IOException
	{
		if (bFile == null && debugLogging)
		{
			eventHandler.fireDebugEvent("BackupFile is null path = " + file);
		}

		// The flag is cleared here, so a cancel set before this call has no effect on this write.
		this.cancelled = false;
		String myPath = BackupFile.encodePath(file);

		//check if need to delete existing backup File
		BackupFile delFile = findBackupFile(job, file, encKeySecret, bFile.getBackupJob());
		// An older entry for the same path is removed with a fresh queue before the new index
		// entry and file entry are created.
		if (delFile != null)
		{
			this.deleteRecursive(job, delFile, new ItemQueue(), false);
		}
		// update index
		createIndexEntry(job, myPath, label, bFile.getFPermit(), bFile.getEtype(), bFile.getAoSizeText());
		// create entry
		this.addFile(job, bFile);
		File aFile = bFile.getFile();

		File parent = aFile.getParentFile();
		FileStore fHandler = getFileHandler();

		// Either the handler or the local file system ensures the parent folder exists before the
		// output stream is opened.
		if (fHandler != null ? !fHandler.isDeleted(parent.getPath()) : !FileUtil.exists(parent))
			if (fHandler != null)
				fHandler.ensureDirectory(parent.getPath());
			else
				FileUtil.ensureDirectory(parent);

		long delta = 0;

		long length = 0;

		// Types "D" and "I" report progress against the stored size; every other type uses the
		// original size.
		if ("D".equals(bFile.getTypeName()) || "I".equals(bFile.getTypeName()))
		{
			length = bFile.getSize();
		}
		else
		{
			length = bFile.getOriginalSize();
		}

		// With a length under 100 the delta is 0, so every chunk fires progress; for 10485760
		// bytes it is 104857, which eight-kilobyte chunks pass after 13 reads.
		long reportDelta = length / 100; // report progress about every 1%
		long checkPoint = 0;
		int checkCount = 0;

		// 1536-byte header written ahead of the content
		byte[] buff = new byte[1536];
		// Counting starts at the header length, so the header bytes are included in count and
		// totalBytes.
		long count = buff.length;
		totalBytes += count;

		OutputStream out = null;
		if (fHandler != null)
		{
			out = fHandler.openOutputStream(aFile.getPath(), false);
		}
		else
		{
			out = new FileOutputStream(aFile, false);
		}

		// This time, taken before any content is written, is stored on the file through
		// setCountValue and setLastCrc.
		long crcCheck = System.currentTimeMillis();

		try
		{
			if (stream != null)
			{
				// The 1536 zero bytes go out first, so content always starts after the header and
				// the stored size below adds 1536.
				out = new BufferedOutputStream(out, (1024 * 8));
				// reserve the header
				out.write(buff);

				int localRead = 0;
				buff = new byte[1024 * 8];

				while (!cancelled && (localRead = stream.readBuffer(buff)) != -1)
				{
					// A cancel seen after a read stops before that chunk is written; the stream is
					// closed and nulled so the finally block does not close it again.
					if (cancelled)
					{
						out.close();
						out = null;
						if (fHandler != null)
							fHandler.delete(aFile.getPath());
						else
							FileUtil.deleteFile(aFile);
						return;
					}
					out.write(buff, 0, localRead);

					count += localRead;
					totalBytes += localRead;
					checkPoint += localRead;

					// A progress report goes out when the bytes since the last report reach 1% of
					// the length or 524288 bytes, whichever comes first; checkPoint then restarts
					// at zero.
					if (count == localRead || checkPoint >= reportDelta || checkPoint >= 524288L) // or every 512 KB
					{
						checkPoint = 0;
						if (displayPath)
							file = MAPINodes.getDisplayPath(file, bFile.getEmailSubject());
						int percent = (int) (stream.getProgress() * 100);

						KeyValueEntry eventEntry = new KeyValueEntry();
						eventEntry.key = progressKey;
						eventEntry.value = file;
						eventEntry.index = percent;

						event.fireFileProgressPercentageEvent(eventEntry);
						event.fireLogBackupEvent(eventEntry);

						ByteRange byteRange2 = new ByteRange();
						byteRange2.offset = this.bytesTransferred + stream.getElapsedTime();
						event.fireSetBackupDialogEvent(byteRange2);
					}
				} // while

				// Once the stream is exhausted, a final progress report is fired so listeners see
				// the closing percentage even if no checkpoint fell on the last chunk.
				fileCount++;
				int percent = (int) (stream.getProgress() * 100);

				KeyValueEntry eventEntry = new KeyValueEntry();
				eventEntry.key = progressKey;
				eventEntry.value = file;
				eventEntry.index = percent;

				event.fireFileProgressPercentageEvent(eventEntry);
				event.fireLogBackupEvent(eventEntry);

				ByteRange byteRange2 = new ByteRange();
				byteRange2.offset = this.bytesTransferred + stream.getElapsedTime();
				event.fireSetBackupDialogEvent(byteRange2);
				this.bytesTransferred += stream.getElapsedTime();
				// For 100000 content bytes the stored size becomes 101536.
				bFile.setSize(stream.getBytesTransferred() + 1536); // content length plus the header
				bFile.setChecksum(stream.getBytesTotal());
				bFile.setCountValue(crcCheck);
				bFile.setLastCrc(crcCheck);
			} // if (stream != null)

			// A cancel seen after the loop also deletes the output; without a stream this only
			// runs when the flag was set during the call.
			if (cancelled)
			{
				out.close();
				out = null;
				if (fHandler != null)
					fHandler.delete(aFile.getPath());
				else
					FileUtil.deleteFile(aFile);
				return;
			}
		}
		finally
		{
			if (out != null)
				out.close();
		}

		// Reached only when not cancelled; the complete flag is set before writeIndex and
		// saveIndexEntry persist the entry.
		bFile.setComplete(true);
		writeIndex(bFile);
		saveIndexEntry(bFile);
	}

	/**
	 * Merges the heads of all job iterators in comparator order, keeping one pending head per job,
	 * groups consecutive entries that share a path, and flushes each group into the page. In a
	 * group the first entry is marked setCompressed(false) and the rest true. Entries are added
	 * while count lies in [offset, offset+limit). With offset 20 and limit 10, entries 20 to 29
	 * are kept, and the merge stops once count reaches 20+100=120, returning the count negated. An
	 * offset of -1 keeps a sliding window of the last limit entries.
	 */
	private final ResultBatch filterBackupFiles(ArrayList jobList, Comparator comp, long offset, long limit, String startVer, String type)
	{
		long count = 0;
		boolean doFilter = (startVer != null && startVer.length() > 0);

		ArrayList arrayList = null;

		if (limit > 0)
		{
			arrayList = new ArrayList((int) limit);
		}
		else
		{
			arrayList = new ArrayList();
		}

		FileList list = new FileList(comp);
		FileList endList = new FileList(groupComparator);

		BackupFile backupfile;
		FileIterator jobIter;

		int jobId = 0;

		// Each node records the position of its iterator in jobList, so that iterator can be
		// refilled after its head is taken.
		for (Iterator iter = jobList.iterator(); iter.hasNext();)
		{
			jobIter = (FileIterator) iter.next();
			if (jobIter.hasNext())
			{
				backupfile = (BackupFile) jobIter.next();
				list.add(new IndexedNode(jobId, backupfile));
			}
			jobId++;
		}

		boolean allIsBlank = false;

		if (limit < 0)
		{
			allIsBlank = !list.isEmpty();
		}
		else if (limit == 0)
		{
			allIsBlank = false;
		}
		else
		{
			// count is still 0 here, so this is true whenever offset+limit is positive.
			allIsBlank = count < (offset + limit);
		}

		String lastName = "";

		// an offset of -1 keeps only the last "limit" entries
		boolean fromLatest = (offset == -1L);

		boolean emptyList = list.isEmpty();

		boolean isAllList = (limit == -1);

		boolean invalidOffset = false;

		if (isAllList)
		{
			allIsBlank = true;
		}
		else
		{
			// An offset below -1 becomes 0 and sets invalidOffset, which keeps every entry out of
			// the page while count still advances.
			if (offset < -1L)
			{
				offset = 0;
				invalidOffset = true;
			}
		}

		while (!emptyList)
		{
			IndexedNode node = (IndexedNode) list.get(0);
			backupfile = node.getItem();

			// For "DIR" the merge stops at the first head that is not type zero, leaving the rest
			// of the iterators unread.
			if ("DIR".equals(type) && !backupfile.isTypeZero())
			{
				break;
			}

			list.remove(0);

			// transfer next file from current file list to sorted file list.
			jobId = node.getIndex();
			jobIter = (FileIterator) jobList.get(jobId);
			// Refilling from the same job keeps at most one head per job in the sorted list.
			if (jobIter.hasNext())
			{
				BackupFile nextFile = (BackupFile) jobIter.next();
				list.add(new IndexedNode(jobId, nextFile));
			}

			boolean insert = false;

			// skip all incremental or non complete files
			if ((backupfile.isIncremental() || !backupfile.isComplete() || ("FILE".equals(type) && backupfile.isTypeZero())))
			{}
			else
				insert = true;

			if (insert)
			{
				String fileName1 = backupfile.getDecodedPath();

				// An empty decoded path falls back to the client path as the grouping key.
				if (fileName1 == null || fileName1.length() == 0)
				{
					fileName1 = backupfile.getClientPath();
				}

				String fileName = fileName1;

				// A new path flushes the group gathered for the previous path; the same path only
				// extends the group.
				if (!fileName.equals(lastName))
				{
					boolean isFirstLast = true;

					// The flush stops early once emptyList is set by the page bound.
					for (Iterator lastIter = endList.iterator(); lastIter.hasNext() && !emptyList;)
					{
						BackupFile lastFile = (BackupFile) lastIter.next();

						if (isFirstLast)
						{
							lastFile.setCompressed(false);
							isFirstLast = false;
						}
						else
						{
							lastFile.setCompressed(true);
						}

						// skip versions newer than the requested one, except "Current"
						if (doFilter)
						{
							String seenVer = lastFile.getBackupJob();

							// Versions are compared as strings; an entry whose version sorts after
							// startVer is skipped unless it is "Current".
							if (seenVer.compareTo(startVer) > 0 && !seenVer.equals("Current"))
							{
								continue;
							}
						}

						// In latest mode the oldest kept entry is dropped when the page is full,
						// so only the last limit entries remain.
						if (!isAllList && allIsBlank && fromLatest && arrayList.size() >= limit)
						{
							arrayList.remove(0);
						}

						if ((count >= offset || fromLatest) && allIsBlank && !invalidOffset)
						{
							arrayList.add(lastFile);
						}

						count++;

						if (!fromLatest && limit >= 0)
						{
							emptyList = (count >= offset + (limit * 10));
							allIsBlank = count < (offset + limit);
						}

						// A type-zero entry ends the flush of its group, and with a version filter
						// only the first accepted entry of each group is kept.
						if (lastFile.isTypeZero())
							break;
						if (doFilter)
							break;
					}

					endList.clear();
					endList.add(backupfile);
				} // if not equal
				else
				{
					endList.add(backupfile);
				}

				lastName = fileName;
			} // if insert

			if (list.isEmpty())
			{
				break;
			}
		} // while

		// push the last group of files
		boolean isFirstLast = true;

		for (Iterator lastIter = endList.iterator(); lastIter.hasNext() && !emptyList;)
		{
			BackupFile lastFile = (BackupFile) lastIter.next();

			if (isFirstLast)
			{
				lastFile.setCompressed(false);
				isFirstLast = false;
			}
			else
			{
				lastFile.setCompressed(true);
			}

			// skip versions newer than the requested one, except "Current"
			if (doFilter)
			{
				String seenVer = lastFile.getBackupJob();

				if (seenVer.compareTo(startVer) > 0 && !seenVer.equals("Current"))
				{
					continue;
				}
			}

			if (!isAllList && allIsBlank && fromLatest && arrayList.size() >= limit)
			{
				arrayList.remove(0);
			}

			if ((count >= offset || fromLatest) && allIsBlank && !invalidOffset)
			{
				arrayList.add(lastFile);
			}

			count++;

			if (!fromLatest && limit >= 0)
			{
				emptyList = (count >= offset + (limit * 10));
				allIsBlank = count < (offset + limit);
			}

			if (lastFile.isTypeZero())
				break;
			if (doFilter)
				break;
		}

		endList.clear();

		// A negative count tells the caller the merge stopped at the bound rather than running out
		// of entries.
		if (limit > 0 && emptyList)
		{
			return new ResultBatch(arrayList, -count);
		}

		return new ResultBatch(arrayList, count);
	}

	/**
	 * Job names are sorted case-insensitively, and an empty startVer turns off the version filter.
	 * Jobs whose filtered iterator is null are left out, so job indexes in the merge refer to
	 * positions in iterList, not in names.
	 */
	public final ResultBatch listFiles(String filterPath, SearchFilter filter, long offset, long max, String version, String type) throws AccessException, BackupException, ObcException2
	{
		Collection names = getFileNames();
		Collections.sort((List) names, caseInsensitiveComparator);

		ArrayList iterList = new ArrayList();

		FileIterator jobIter;

		// fill list with BackupFile iterators
		for (Iterator it = names.iterator(); it.hasNext();)
		{
			String job = (String) it.next();
			jobIter = this.iterateFilesFiltered(job, filterPath, filter, version);

			if (jobIter != null)
			{
				iterList.add(jobIter);
			}
		}

		return filterBackupFiles(iterList, fileComparator, offset, max, "", type);
	}

	/**
	 * Job names are sorted by descendingComparator, and collection stops at the first name other
	 * than "Current" that compares less than or equal to lfbVer. With jobs "c", "b", "a" and
	 * lfbVer "b", only "c" is read before the loop ends. lfbVer is also passed as the version
	 * filter, so each path keeps its first version that is not newer than lfbVer.
	 */
	public final ResultBatch listFilesSince(String lfbVer, String filterPath, SearchFilter filter, long offset, long max, String version, String type) throws AccessException, BackupException, ObcException2
	{
		Collection names = getFileNames();
		Collections.sort((List) names, descendingComparator);

		ArrayList iterList = new ArrayList();

		FileIterator jobIter;

		// fill list with BackupFile iterators
		for (Iterator it = names.iterator(); it.hasNext();)
		{
			String job = (String) it.next();

			// "Current" is always included
			if ("Current".equals(job))
			{}
			else
			{
				// stop at jobs not newer than lfbVer
				if (job.compareTo(lfbVer) <= 0)
				{
					break;
				}
			}

			jobIter = this.iterateFilesFiltered(job, filterPath, filter, version);

			if (jobIter != null)
			{
				iterList.add(jobIter);
			}
		}

		return filterBackupFiles(iterList, fileComparator, offset, max, lfbVer, type);
	}

	/**
	 * Returns the names of job folders, excluding "Current". Index entries must be valid and plain
	 * files must be directories to count. A null listing or an empty folder gives an empty list.
	 */
	public static final Collection listJobNames(FileStore fs, File folder) throws BackupException
	{
		Collection list = new ArrayList();
		if (fs != null)
			list = fs.listFiles(folder.getPath());
		else if (folder != null)
		{
			File[] files = folder.listFiles();
			if (files != null)
			{
				list = Arrays.asList(files);
			}
		}

		if (list.isEmpty())
		{
			return new ArrayList(1);
		}

		ArrayList names = new ArrayList(list.size());
		Iterator iter = list.iterator();

		while (iter.hasNext())
		{
			IndexEntry indexFile = null;
			File jobFolder = null;
			Object obj = iter.next();
			// support both with or without using getFileHandle
			if (obj instanceof IndexEntry)
			{
				indexFile = (IndexEntry) obj;
			}
			else if (obj instanceof File)
			{
				jobFolder = (File) obj;
			}

			if (indexFile != null)
			{
				if (indexFile.isValid() && !indexFile.getName().equals("Current"))
					names.add(indexFile.getName());
			}
			else if (jobFolder != null && jobFolder.isDirectory() && !jobFolder.getName().equals("Current"))
			{
				names.add(jobFolder.getName());
			}
		}

		return names;
	}

	public final void setDisplayPath(boolean b)
	{
		this.displayPath = b;
	}

	public final void resetNumDeltaMade(String job, String file) throws IOException
	{
		resetNumDeltaMadeTo(job, file, 0);
	}

	/**
	 * Finds the full backup file definition for the key and sets its "dno" field.
	 */
	protected final void resetNumDeltaMadeTo(String user, String key, int dno) throws IOException
	{
		FileStore fs = getFileHandler();
		BackupFile bf = findBackupFile(user, key, "F", "");

		if (bf == null)
		{
			String msg = "[BackupFileSystem.resetNumDeltaMade]" + " No full backup found for this checksum file." + " Job='" + user + "' " + "File='" + key + "' ";
			throw new IOException(msg);
		}

		File f = bf.getFile();
		long size = -1L;
		boolean exists = ((fs != null) ? fs.isDeleted(f.getAbsolutePath()) : FileUtil.exists(f.getAbsoluteFile()));

		if (f != null && exists)
			size = FileUtil.fileLength(f);

		bf.setDno(dno);
		writeIndex(bf);
		saveIndexEntry(bf);

		if (size > 0)
		{
			if (fs != null)
				fs.setLength(f.getAbsolutePath(), size);
			else
				FileUtil.setLength(f.getAbsoluteFile(), size);
		}

	}

	/**
	 * Finds the full backup file definition for the key and increments its "dno" field.
	 */
	public final String incNumDeltaMade(String fileJob, String file) throws IOException
	{
		FileStore fs = getFileHandler();
		BackupFile bf = findBackupFile(fileJob, file, "F", "");

		if (bf == null)
		{
			String msg = "[BackupFileSystem.incNumDeltaMade]" + " No full backup found for this delta file." + " Job='" + fileJob + "' " + "File='" + file + "' ";
			throw new IOException(msg);
		}

		File f = bf.getFile();
		long size = -1L;
		boolean exists = ((fs != null) ? fs.isDeleted(f.getAbsolutePath()) : FileUtil.exists(f.getAbsoluteFile()));

		if (f != null && exists)
			size = FileUtil.fileLength(f);

		bf.setDno(bf.getDno() + 1);
		writeIndex(bf);
		saveIndexEntry(bf);
		if (size != -1)
		{
			if (fs != null)
				fs.setLength(f.getAbsolutePath(), size);
			else
				FileUtil.setLength(f.getAbsoluteFile(), size);
		}

		return bf.getFbJob();
	}

	/**
	 * Runs checkBackupFile with a fresh queue and no deletions, ignoring MoveNonEmptyFolderItem.
	 */
	public final void checkFileStatus(String file, String encPath, String existTime) throws IOException
	{
		try
		{
			checkBackupFile(file, encPath, existTime, new ItemQueue(), false, false);
		}
		catch (MoveNonEmptyFolderItem ex)
		{
		}
	}

	/**
	 * Moves entries of the "Current" job for encPath, according to existTime; any other value
	 * returns at once. "T" moves one entry with an empty version, "F" moves every listed version,
	 * and "D" moves only types "I", "D" and "CD". A failed move removes that index entry and
	 * queues the exception, so the remaining versions are still processed.
	 */
	public final void checkBackupFile(String file, String encPath, String existTime, ItemQueue queue, boolean deleteRecursive, boolean deleteFileFlag) throws IOException
	{

		long count = 0;
		String fType = "0";
		String path = file;

		if (!"T".equals(existTime) && !"F".equals(existTime) && !"D".equals(existTime))
		{
			return;
		}

		if ("T".equals(existTime))
		{
			try
			{
				doMove("Current", encPath, file, encPath, "T", "", path, queue, deleteRecursive, deleteFileFlag);
			}
			catch (ClientException e)
			{
				// the move failed; drop the index entry
				removeBackupFileIndex(encPath, "Current", "T", "");

				queue.addException(new ClientException("File does not exist in index.", e));
			}

		}
		else if ("F".equals(existTime))
		{
			FileList list = listVersions("Current", encPath, existTime);
			for (Iterator it = list.iterator(); it.hasNext();)
			{
				BackupFile fileMove = (BackupFile) it.next();
				String moveType = fileMove.getTypeName();
				String moveVersion = fileMove.getBackupJob();

				try
				{
					this.doMove("Current", encPath, file, encPath, moveType, moveVersion, path, queue, deleteRecursive, false);
				}
				catch (ClientException e)
				{
					// the move failed; drop the index entry
					removeBackupFileIndex(encPath, "Current", moveType, moveVersion);

					queue.addException(new ClientException("File does not exist in index.", e));
				}
			}

			// When more than one item is queued and any of them is incremental, promoteFlaggedItem
			// runs once.
			List items = queue.getItems();

			if (items.size() > 1)
			{
				for (Iterator it = items.iterator(); it.hasNext();)
				{
					if (((BackupFile) it.next()).isIncremental())
					{
						queue.promoteFlaggedItem();
						break;
					}
				}
			}
		}
		else if ("D".equals(existTime))
		{
			FileList diffList = listVersions("Current", encPath, existTime);
			for (Iterator it = diffList.iterator(); it.hasNext();)
			{
				BackupFile diffFile = (BackupFile) it.next();
				String diffType = diffFile.getTypeName();
				if (!"I".equals(diffType) && !"D".equals(diffType) && !"CD".equals(diffType))
				{
					continue;
				}
				String diffVersion = diffFile.getBackupJob();

				try
				{
					this.doMove("Current", encPath, file, encPath, diffType, diffVersion, path, queue, deleteRecursive, false);
				}
				catch (ClientException e)
				{
					// the move failed; drop the index entry
					removeBackupFileIndex(encPath, "Current", diffType, diffVersion);

					queue.addException(new ClientException("File does not exist in index.", e));
				}
			}

		} //end of F/D
	}

	public final long getNumDeltaMade()
	{
		return numDeltaMade;
	}

	public final void setNumDeltaMade(long x)
	{
		numDeltaMade = x;
	}

	/**
	 * Drops "Current", sorts the other job names ascending, and removes all but the last count of
	 * them. With 7 jobs and count 5, the first 2 are removed; a count at or above the size removes
	 * none. A failure is reported as an error event and the loop goes on.
	 */
	public final void removeOldJobs(int count, ItemQueue queue) throws BackupException
	{
		Collection col = getFileNames();

		// iterate and remove off the current entry
		for (Iterator iter = col.iterator(); iter.hasNext();)
		{
			String str = (String) iter.next();
			if (("Current").equals(str))
			{
				iter.remove();
				break;
			}
		}

		ArrayList list = new ArrayList(col);
		Collections.sort(list);

		for (int i = 0; list != null && i < (list.size() - count); i++)
		{
			String job = (String) list.get(i);

			try
			{
				removeJob(job, queue);
			}
			catch (Throwable e)
			{
				String msg = Thread.currentThread().getName() + "[BackupSetBasic.removeJobsByJob]" + " UserHome='" + getBackupJobName() + "'" + ", BackupSet='" + getSetId() + "'";
				BfsException exp = new BfsException(msg, e);
				eventHandler.fireErrorEvent(exp);
			}
		}
	}

	/**
	 * Job names are parsed as yyyy-MM-dd in the given time zone; a name that fails to parse is
	 * reported and skipped. A job is kept while its date plus retainDays days is later than now,
	 * so with retainDays 7 a job dated 10 days back is removed. Removal failures are reported and
	 * the loop continues.
	 */
	public final void removeExpiredJobs(TimeZone timeZone, int retainDays, ItemQueue queue) throws BackupException
	{
		long dayTime = (24L * 3600L * 1000L); // which is a day number of millis
		long nowTime = System.currentTimeMillis();

		Collection col = getFileNames();

		for (Iterator iter = col.iterator(); iter.hasNext();)
		{
			String job = (String) iter.next();
			if (("Current").equals(job))
			{
				continue;
			}

			Date backupDate = DateUtil.parseDate(job, "yyyy-MM-dd", Locale.US, timeZone);

			if (backupDate == null)
			{
				String msg = Thread.currentThread().getName() + "[BackupSetBasic.removeJobsByCustomSetting] " + job + " is not in yyyy-MM-dd format";
				eventHandler.fireErrorEvent(msg);
				continue;
			}
			if ((backupDate.getTime() + dayTime * retainDays) > nowTime)
			{
				continue;
			}

			try
			{
				removeJob(job, queue);
			}
			catch (Throwable e)
			{
				String msg = Thread.currentThread().getName() + "[BackupSetBasic.removeJobsByTime]" + " UserHome='" + getBackupJobName() + "'" + ", BackupSet='" + getSetId() + "'";
				BfsException exp = new BfsException(msg, e);
				eventHandler.fireErrorEvent(exp);
			}
		}
	}

	/**
	 * Queued close and delete requests are drained after the base reset.
	 */
	protected void onReset()
	{
		super.onReset();
		processQueue();
	}

	/**
	 * Type 1 flushes and then closes the store; type 0 closes it and deletes its file; entries of
	 * other types are dropped. A failure fires an error event and the next entry is still
	 * processed.
	 */
	public final void processQueue()
	{
		BrafQueueEntry entry;
		while ((entry = (BrafQueueEntry) fileQueue.poll()) != null)
		{
			byte type = entry.getType();
			RandomAccessStore braf = entry.getBraf();

			try
			{
				// 1 = close, 0 = delete
				if (type == 1)
				{
					if (queueDebug)
					{
						String pattern = "[BackupSetBasic.processQueue] Closing braf={0} ...";
						Object[] arguments =
						{ braf.getFile().getPath() };
						eventHandler.fireInfoEvent(MessageFormat.format(pattern, arguments));
					}

					braf.flushBuffer(true);
					braf.closeFile(false);
				}
				else if (type == 0)
				{
					if (queueDebug)
					{
						String pattern = "[BackupSetBasic.processQueue] Deleting braf={0} ...";
						Object[] arguments =
						{ braf.getFile().getPath() };
						eventHandler.fireInfoEvent(MessageFormat.format(pattern, arguments));
					}

					braf.closeFile(false);
					braf.getFile().delete();
				}
			}
			catch (Throwable e)
			{
				String pattern = "";

				if (type == 1)
				{
					pattern = "[BackupSetBasic.processQueue] Unable to close braf=" + braf.getFile().getPath();
				}
				else if (type == 0)
				{
					pattern = "[BackupSetBasic.processQueue] Unable to delete braf=" + braf.getFile().getPath();
				}

				BfsException exp = new BfsException(pattern, e);
				eventHandler.fireErrorEvent(exp);
			}
		}
	}

	/**
	 * Chooses the newest type-zero entry, or the last four-or-five style entry before an older
	 * job, and re-adds it under jobId. A matching incremental from the same job is moved along
	 * with it. The copy is taken before the delete, and permit, encryption type and size are
	 * replaced only when non-empty. Returns the chosen old entry, or null when none matched.
	 */
	public final BackupFile renameBackupFile(String path, String versionId, String jobId, String permit, String encKeyHint, String aoSize) throws IOException
	{

		BackupFile bFile = null;
		BackupFile incBF = null;
		BackupFile bfile;
		// search the versions from the newest one
		FileList files = listVersions("Current", path, versionId);

		for (int i = files.size() - 1; i >= 0; --i)
		{
			bfile = (BackupFile) files.get(i);

			// loop through to get last instance of full back up
			if (bFile != null && bfile.getBackupJob().compareTo(bFile.getBackupJob()) < 0)
			{
				break;
			}
			else if (bfile.isIncremental() && bFile != null && bFile.getBackupJob().equals(bfile.getBackupJob()))
			{
				incBF = bfile;
				break;
			}
			else if (bfile.isTypeZero())
			{
				bFile = bfile;
				break;
			}
			else if (bfile.isTypeFourOrFive() || bfile.isTypeFour() || bfile.isTypeZeroOrFour())
			{
				bFile = bfile;
			}
		}

		if (bFile != null)
		{
			File oldFile = bFile.getFile();
			// The attribute path is read before the entry is deleted, because the old entry is
			// needed to find it.
			String oldAttrPath = bFile.getAttributeFileOfFile().getPath();

			// delete the old backup entry
			BackupFile newBFile = new BackupFile(bFile);
			this.deleteBackupFile("Current", bFile);

			newBFile.setBackupJob(jobId);
			if (!"".equals(permit))
				newBFile.setFPermit(permit);
			if (!"".equals(encKeyHint))
				newBFile.setEtype(encKeyHint);
			if (!"".equals(aoSize))
				newBFile.setAoSize(aoSize);

			boolean isFolder = bFile.isTypeZero();
			boolean isContent = bFile.isTypeFourOrFive();

			this.addFileInternal("Current", newBFile, isFolder, false, isContent, true);
			File newFile = newBFile.getFile();

			// For content types, any file already at the new location is deleted before the old
			// file is renamed into it.
			if (isContent)
			{
				if (fileHandler != null)
				{
					fileHandler.delete(newFile.getPath());
					fileHandler.rename(oldFile.getPath(), newFile.getPath());
				}
				else
				{
					FileUtil.deleteFile(newFile);
					FileUtil.renameFile(oldFile, newFile);
				}
			}

			// delete the old attribute file
			File oldAttrFile = new File(oldAttrPath);
			if (((fileHandler != null) ? fileHandler.isDeleted(oldAttrPath) : FileUtil.exists(oldAttrFile)))
			{
				if (fileHandler != null)
				{
					fileHandler.delete(oldAttrPath);
				}
				else
				{
					FileUtil.deleteFile(oldAttrFile);
				}
			}
			writeIndex(newBFile);
		}

		if (incBF != null)
		{
			// delete the old backup entry
			File oldIncFile = incBF.getFile();
			BackupFile newBFile = new BackupFile(incBF);

			this.deleteBackupFile("Current", incBF);

			newBFile.setBackupJob(jobId);
			boolean isFolder = false;
			boolean isContent = incBF.isIncremental();
			this.addFileInternal("Current", newBFile, isFolder, false, isContent, true);

			File newIncFile = newBFile.getFile();

			if (isContent)
			{
				if (fileHandler != null)
				{
					fileHandler.delete(newIncFile.getPath());
					fileHandler.rename(oldIncFile.getPath(), newIncFile.getPath());
				}
				else
				{
					FileUtil.deleteFile(newIncFile);
					FileUtil.renameFile(oldIncFile, newIncFile);
				}
			}
			writeIndex(newBFile);
		}
		return bFile;
	}

	/**
	 * In the MessageFormat pattern, doubled quotes print single quotes, and the arguments fill
	 * slots 0 to 3 as thread, set, job and user. Every entry of the job is deleted recursively
	 * before its folder is removed.
	 */
	public final void removeJob(String job, ItemQueue queue) throws IOException
	{
		String msg = "{0} Removing User=''{3}'' BackupSet=''{1}'' BackupJob=''{2}''";
		Object[] args =
		{ Thread.currentThread().getName(), getSetId(), job, getBackupJobName() };
		eventHandler.fireInfoEvent(MessageFormat.format(msg, args));

		FileIterator iter = listAll(job);
		while (iter.hasNext())
		{
			deleteRecursive(job, (BackupFile) iter.next(), queue, true);
		}

		// delete the job folder
		File folder = resolveFile(job);

		if (fileHandler != null)
		{
			fileHandler.deleteFolder(folder.getPath());
		}
		else
		{
			FileUtil.deleteQuietly(folder);
		}
	}

	/**
	 * A missing class is rethrown as NoClassDefFoundError with the same message.
	 */
	static final Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw (new NoClassDefFoundError(e.getMessage()));
		}
	}
}
