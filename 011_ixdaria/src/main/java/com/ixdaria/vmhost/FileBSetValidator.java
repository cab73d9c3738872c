/*
 * Groups a stream of backup files by full path and validates each group before handing out a
 * single entry for it. hasNext pulls adjacent source entries with the same full path into pending,
 * keeps the first entry of the next path in peeked, sorts the group and, unless it holds a link
 * file, passes it to checkDeltaPath. That method drops incomplete entries, deletes files with a
 * bad checksum, orphan checksum files and files whose job matches a collected entry, and reports
 * missing, corrupted or extra full files as template events. next returns the last pending entry
 * and clears the group, so hasNext must run before each next. Deletions go through
 * deleteBackupFile, which uses the BackupSetSystem and the shared FileLists.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

public class FileBSetValidator
	implements Closeable, Iterator
{

	/**
	 * The debug flag is read once, when the class loads, from this system property; only "true" in
	 * any letter case enables console tracing.
	 */
	private static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.bfs.FileBSetValidator.debug");
	public static final boolean debug = "true".equalsIgnoreCase(DEBUG_PROPERTY);
	/**
	 * Set by deleteBackupFile before it attempts a deletion, and by setDirty.
	 */
	private boolean dirty = false;
	private String name;
	/**
	 * Passed to every deleteBackupFileEntry call, so all deletions made by one validator share it.
	 */
	private FileLists fileLists = new FileLists();
	/**
	 * When true, deletions are reported as info events; otherwise they are reported as system info
	 * events tagged with the backup set name.
	 */
	private boolean quiet;
	private com.ixdaria.afc.event.EventSource eventSource;
	private BackupSetSystem fileSystem;
	/**
	 * May stay null; hasMore then stays false, so hasNext returns before it would touch this
	 * iterator.
	 */
	private Iterator sourceIterator;
	/**
	 * Only appended to, through addCollected; nothing in this class reads it.
	 */
	private ArrayList collected = new ArrayList();
	/**
	 * The group for the current path; hasNext passes this same list to checkDeltaPath, which edits
	 * it in place.
	 */
	private ArrayList pending = new ArrayList();
	/**
	 * One-entry lookahead: the first source entry whose path differs from the current group, kept
	 * for the next group.
	 */
	BackupFile peeked = null;
	/**
	 * Assigned only in the constructor, so once false, hasNext returns false for good.
	 */
	private boolean hasMore = false;
	private String jobName = "";

	public String getName()
	{
		return name;
	}

	/**
	 * Empty hook that hasNext calls when the source runs out and the job name is non-empty.
	 */
	public void finish()
	{
	}

	public FileBSetValidator(String machineName, String backupSetName, String restoreSetName, boolean quiet,
							 com.ixdaria.afc.event.EventSource commEventSource, BackupSetSystem fileSystem, Iterator sourceIterator, String jobName)
	{
		// For example, machine "pc1" and set "setA" give the name "pc1(setA)", which deletion
		// events use as an argument.
		name = machineName + "(" + backupSetName + ")";
		this.quiet = quiet;
		eventSource = commEventSource;
		this.fileSystem = fileSystem;
		this.jobName = jobName;
		if(sourceIterator != null)
		{
			this.sourceIterator = sourceIterator;
			hasMore = this.sourceIterator.hasNext();
		}
	}

	/**
	 * Validates all entries for one path in place and returns true only when nothing was reported
	 * or deleted; an empty or null list gives false. Directory groups of one entry pass at once.
	 * Full and delta files each become a ValidationEntry keyed by their backup job, and these keys
	 * decide which files the second pass deletes. When the list is the pending group, its last
	 * entry is stamped with the delta settings of the last full file seen.
	 */
	public boolean checkDeltaPath(BackupSetSystem fileSystem, String curJob, String curPath, ArrayList pathFiles)
		throws IOException
	{
		int deltaBlockSize;
		int nDeltaMade;
		LongJobKey bkSetDate;
		LongJobKey fullKey;
		ValidationEntry entry;
		Object args[];
		String translatedCorruptedFull = "CORRUPTED_FULL_FILE_TPLATE";
		String translatedMissingFull = "NO_FULL_FILE_TPLATE";
		String translatedMultiDelta = "EXTRA_FULL_FILE_TPLATE";
		String translatedOrphanChecksum = "DELETE_ORPHAN_CHECKSUM_REASON_TPLATE";
		String translatedChecksumError = "DELETE_INCORRECT_CHECKSUM_TPLATE";
		String translatedBrokenLinkWarning = "BROKEN_LINK_DELTA_TPLATE";
		if(debug)
			System.out.println((new StringBuilder()).append("[FileBSetValidator][CheckDeltaPath] Checking Path = ").append(curPath).append(" In BackupJob=").append(curJob).toString());
		if(pathFiles == null || pathFiles.isEmpty())
			return false;
		// Single-entry shortcut: a directory passes, an incomplete entry is dropped, a checksum of
		// -2 is deleted and dropped, and a lone full or link-to-full file is replaced by a clone
		// whose full backup job is its own job. Each of these except the directory returns false.
		// A lone delta or checksum file falls through to the general pass.
		if(pathFiles.size() == 1)
		{
			BackupFile onlyBFile = (BackupFile)pathFiles.get(0);
			if(onlyBFile.isDir())
				return true;
			if(!onlyBFile.isCompleted())
			{
				pathFiles.remove(0);
				return false;
			}
			if(onlyBFile.getCheckSum() == -2L)
			{
				deleteBackupFile(fileSystem, onlyBFile, translatedChecksumError);
				pathFiles.remove(0);
				return false;
			}
			if(onlyBFile.isFullBackupFile() || onlyBFile.isLink2Full())
			{
				BackupFile newBFile = (BackupFile)onlyBFile.clone();
				newBFile.setFullBackupJob(newBFile.getBackupJob());
				pathFiles.set(0, newBFile);
				return false;
			}
		}
		boolean hasCurFullFile = false;
		boolean hasBadChecksum = false;
		String curEndType2 = "";
		String fullJob = "";
		String pathname = "";
		ValidationItemList entries = new ValidationItemList();

		boolean noChecksumFiles = true;
		int nLastCurFull = 0;
		String fullBackupJob = "";
		// These defaults apply only when the group has no full file: block size 4096 and no deltas
		// made.
		deltaBlockSize = 4096;
		nDeltaMade = 0;
		int n = 0;
		// n advances only when an entry is kept; after a removal, the entry that shifted into slot
		// n is examined next.
		while(n < pathFiles.size()) 
		{
			BackupFile bFile = (BackupFile)pathFiles.get(n);
			if(!bFile.isCompleted())
			{
				pathFiles.remove(n);
				continue;
			}
			if(bFile.getCheckSum() == -2L)
			{
				// A bad checksum on a full file counts as a corrupted full file and is reported
				// after the loop.
				if(bFile.isFullBackupFile() || bFile.isLink2Full())
					hasBadChecksum = true;
				deleteBackupFile(fileSystem, bFile, translatedChecksumError);
				pathFiles.remove(n);
				continue;
			}
			// pathname ends up as the path of the last entry that passed the checksum check, and
			// is used in every report below.
			pathname = bFile.getFile() != null ? bFile.getFile().getPath() : "";
			if(bFile.isFullBackupFile() || bFile.isLink2Full())
			{
				// From the second full or link-to-full file on, no entry is added, and the extra
				// one's type and full job are kept for the report. For example, [full A, full B]
				// adds an entry only for A and reports B as extra.
				if(hasCurFullFile)
				{
					nLastCurFull = 1;
					curEndType2 = bFile.getType();
					fullJob = bFile.getFullBackupJob();
				}
				if(nLastCurFull == 0)
				{
					bkSetDate = new LongJobKey(bFile.getLongBackupJob());
					entry = new ValidationEntry(this, bkSetDate, null, null, null, false, bFile.getType());
					entries.add(entry);
					hasCurFullFile = true;
				}
				// These are overwritten by each full file, so the last one in sorted order
				// supplies the values stamped at the end.
				fullBackupJob = bFile.getBackupJob();
				deltaBlockSize = bFile.getDeltaBlockSize();
				nDeltaMade = bFile.getNumOfDeltaMade();
			} else
			if(bFile.isDeltaFile() || bFile.isLink2Delta())
			{
				bkSetDate = new LongJobKey(bFile.getLongBackupJob());
				fullKey = new LongJobKey(bFile.getLongFullBackupJob());
				entry = new ValidationEntry(this, bkSetDate, fullKey, null, null, false, bFile.getType());
				entries.add(entry);
			}
			n++;
		}
		if(hasBadChecksum)
		{
			args = (new Object[] {
			pathname, curJob, curPath
		});
			fireInfo(new com.ixdaria.afc.event.TemplateEvent(translatedCorruptedFull, args));
			noChecksumFiles = false;
		}
		if(!hasCurFullFile)
		{
			args = (new Object[] {
			pathname, curJob, curPath
		});
			fireInfo(new com.ixdaria.afc.event.TemplateEvent(translatedMissingFull, args));
			noChecksumFiles = false;
		}
		if(nLastCurFull != 0)
		{
			args = (new Object[] {
			pathname, curJob, curPath, curEndType2, fullJob
		});
			fireInfo(new com.ixdaria.afc.event.TemplateEvent(translatedMultiDelta, args));
			noChecksumFiles = false;
		}
		String warningMessage = translatedBrokenLinkWarning;
		String errorMessage = translatedOrphanChecksum;
		ArrayList sortedEntryList = new ArrayList(entries.getItems());
		// A checksum-pair or link-checksum file is kept only if the next entry is a non-checksum
		// file of the same backup job; a checksum file that is last in the list, or followed by
		// another checksum file, is deleted as an orphan.
		for(ListIterator iterator = pathFiles.listIterator(); iterator != null && iterator.hasNext();)
		{
			BackupFile fileItem = (BackupFile)iterator.next();
			if(fileItem.isChecksumPairFile() || fileItem.isLinkChecksumFile())
				if(iterator.hasNext())
				{
					// Peeks at the following entry by index without moving the iterator.
					BackupFile checkBackupFile = (BackupFile)pathFiles.get(iterator.nextIndex());
					if(checkBackupFile.isChecksumPairFile() || checkBackupFile.isLinkChecksumFile() || !checkBackupFile.getBackupJob().equals(fileItem.getBackupJob()))
					{
						deleteBackupFile(fileSystem, fileItem, errorMessage);
						noChecksumFiles = false;
						iterator.remove();
						continue;
					}
				} else
				{
					deleteBackupFile(fileSystem, fileItem, errorMessage);
					noChecksumFiles = false;
					iterator.remove();
					continue;
				}
			// Any remaining file whose long backup job equals the job key of a collected entry is
			// deleted with the broken-link template. The break keeps iterator.remove from running
			// twice for the same file.
			for(int j = 0; j < sortedEntryList.size(); j++)
			{
				ValidationEntry tmpEntry = (ValidationEntry)sortedEntryList.get(j);
				LongJobKey tmpBkSetDate = (LongJobKey)tmpEntry.getJobKey();
				if(fileItem.getLongBackupJob() == tmpBkSetDate.getValue())
				{
					deleteBackupFile(fileSystem, fileItem, warningMessage);
					noChecksumFiles = false;
					iterator.remove();
					break;
				}
			}

		}

		// Trailing checksum-pair files are removed from pending; if it empties, the method returns
		// early. Otherwise the new last entry is replaced by a clone carrying the delta count,
		// full job and block size taken from the group's last full file.
		if(pending.size() > 0)
		{
			int k = pending.size() - 1;
			BackupFile backupFile = (BackupFile)pending.get(k);
			for(; backupFile.isChecksumPairFile(); backupFile = (BackupFile)pending.get(k))
			{
				pending.remove(backupFile);
				k = pending.size() - 1;
				if(k < 0)
					return noChecksumFiles;
			}

			BackupFile newBFile = (BackupFile)backupFile.clone();
			pathFiles.set(k, newBFile);
			newBFile.setNumOfDeltaMade(nDeltaMade);
			newBFile.setFullBackupJob(fullBackupJob);
			newBFile.setDeltaBlockSize(deltaBlockSize);
		}
		return noChecksumFiles;
	}

	/**
	 * Precondition: fileSystem and the file's local File must be non-null, or an IOException is
	 * thrown. An empty backup-set path is filled in with the files directory's absolute path
	 * first. The event arguments start with the reason template, then the server path, validator
	 * name, in-job, full path, type and backup job.
	 */
	public void deleteBackupFile(BackupSetSystem fileSystem, BackupFile bkFile, String template)
		throws IOException
	{
		if(fileSystem == null)
			throw new IOException((new StringBuilder()).append("[FileBSetValidator.deleteBackupFile] Unable to delete backup file, ").append(bkFile.getFullPath()).append(" Reason= BackupFileSystem=null").toString());
		if("".equals(bkFile.getBSetPath()))
			bkFile.setBSetPath(fileSystem.getFilesDir().getAbsolutePath());
		// Set before the checks and the deletion, so a call that throws afterwards still leaves
		// the validator marked dirty.
		dirty = true;
		File localFile = bkFile.getFile();
		if(localFile == null)
			throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath=null");
		String sServerPath = localFile.getPath();
		String sInBackupJob = bkFile.getInBackupJob();
		String sFullPath = bkFile.getFullPath();
		String sType = bkFile.getType();
		String sBackupByJob = bkFile.getBackupJob();
		Object args[] = (new Object[] {
			template, sServerPath, name, sInBackupJob, sFullPath, sType, sBackupByJob
		});
		if(quiet)
			fireInfo(new com.ixdaria.afc.event.TemplateEvent("DELETING_FILE_TPLATE", args));
		else
			fireSystemInfo(new com.ixdaria.afc.event.TemplateEvent("DELETING_FILE_TPLATE", args, fileSystem.getBackupSetName(), ""));
		int nMode = 0;

		boolean okay = false;
		try
		{
			// Any exception here is rethrown as an IOException with only its message appended; a
			// false result also throws, listing every field used.
			okay = fileSystem.deleteBackupFileEntry(sInBackupJob, bkFile, fileLists, false);
		}
		catch(Exception e)
		{
			throw new IOException((new StringBuilder()).append("Fail to delete ").append(bkFile.getFullPath()).append(" BackupJob=").append(bkFile.getBackupJob()).append(" during validation, reason =").append(e.getMessage()).toString());
		}
		if(!okay)
			throw new IOException((new StringBuilder()).append("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath='").append(sServerPath).append("'").append(" sInBackupJob='").append(sInBackupJob).append("'").append(" sFullPath='").append(sFullPath).append("'").append(" sType='").append(sType).append("'").append(" sBackupByJob='").append(sBackupByJob).append("'").toString());
		else
			return;
	}

	/**
	 * Does nothing when there is no source iterator; otherwise it removes from the source, not
	 * from the pending group.
	 */
	public void remove()
	{
		if(sourceIterator == null)
		{
			return;
		} else
		{
			sourceIterator.remove();
			return;
		}
	}

	/**
	 * Returns the last entry of the sorted, validated group and discards the rest by clearing
	 * pending; returns null if there is no group.
	 */
	public BackupFile next()
	{
		if(hasNext())
		{
			if(pending.size() == 0)
			{
				return null;
			} else
			{
				BackupFile bFile = (BackupFile)pending.get(pending.size() - 1);
				if(debug)
					System.out.println((new StringBuilder()).append("[FileBSetValidator.next] Full Path = '").append(bFile.getFullPath()).append("', ").append("type = '").append(bFile.getType()).append("', ").append("backup by job = '").append(bFile.getBackupJob()).append("', ").append("in backup job = '").append(bFile.getInBackupJob()).append("'").toString());
				pending.clear();
				return bFile;
			}
		}
		return null;
	}

	// Collects the consecutive source entries sharing one full path into pending and validates them together
	public boolean hasNext()
	{
		// Once hasMore is false, this method returns false without reading the source.
		if(!hasMore)
			return false;
		// A group that is still pending answers true without reading the source, so repeated calls
		// do not advance it.
		if(!pending.isEmpty()) {
			return true;
        }
		BackupFile current = null;
		String currPath = "";
		String currInBackupJob = "";
		boolean isLink = false;
		current = peeked;
		peeked = null;
		try
		{
			if(current == null)
			{
				if(sourceIterator.hasNext())
				{
					current = (BackupFile)sourceIterator.next();
				} else
				{
					// The finish hook runs only when a job name was given.
					if(jobName != null && jobName.length() > 0)
						finish();
					return false;
				}
			}
			currPath = current.getFullPath();
			currInBackupJob = current.getInBackupJob();
			if(current.isLinkFile())
				isLink = true;
			pending.add(current);
			// Same-path entries must be adjacent in the source; a repeat of a path after another
			// path starts a new group.
			while(sourceIterator.hasNext())
			{
				peeked = (BackupFile)sourceIterator.next();
				if(!currPath.equals(peeked.getFullPath()))
					break;
				if(peeked.isLinkFile())
					isLink = true;
				pending.add(peeked);
				peeked = null;
			}
			Collections.sort(pending, new BackupFileNameComparator());
			// Groups that contain a link file are handed out without validation.
			if(pending.size() > 0 && !isLink)
			{
				checkDeltaPath(fileSystem, currInBackupJob, currPath, pending);
			}
		}
		catch(IOException ioe)
		{
			eventSource.fireErrorEvent(ioe.getMessage());
			if(pending.size() > 0)
			{
				BackupFile lastest;
				for(lastest = (BackupFile)pending.get(pending.size() - 1); lastest.isChecksumPairFile(); lastest = (BackupFile)pending.get(pending.size() - 1))
				{
					pending.remove(lastest);
					if(pending.isEmpty())
						return hasNext();
				}
				lastest.setCompleted(false);
            }
		}
		// If validation left pending non-empty, this returns true at once; if it emptied the
		// group, the next path is read.
		return hasNext();
	}

    public void close()
    {
    }

	public void setDirty(boolean dirty) {this.dirty = dirty;}
	public com.ixdaria.afc.event.EventSource getEventSource() { return eventSource; }
	public String getJobName() { return jobName; }

	public ArrayList getPending() { return pending; }

    public boolean hasMoreInput() { return hasMore; }

	public ArrayList getCollected() { return collected; }

	public void addCollected(Object obj) { collected.add(obj); }


	/**
	 * An extended handler also receives the backup set name and id; other sources get the bare
	 * event.
	 */
	private void fireInfo(Object info)
	{
		if(eventSource instanceof com.ixdaria.afc.event.ExtendedEventHandler)
		{
			String bsetName = fileSystem.getBackupSetName();
			String bsetId = fileSystem.getBackupSetId();
			((com.ixdaria.afc.event.ExtendedEventHandler)eventSource).fireInfoEvent(info, bsetName, bsetId);
		} else
		{
			eventSource.fireInfoEvent(info);
		}
	}

	private void fireSystemInfo(Object info)
	{
		if(eventSource instanceof com.ixdaria.afc.event.ExtendedEventHandler)
		{
			String bsetName = fileSystem.getBackupSetName();
			String bsetId = fileSystem.getBackupSetId();
			((com.ixdaria.afc.event.ExtendedEventHandler)eventSource).fireSystemInfoEvent(info, bsetName, bsetId);
		} else
		{
			eventSource.fireSystemInfoEvent(info);
		}
	}

	protected BackupSetSystem getFileSystem()
	{
		return fileSystem;
	}
}
