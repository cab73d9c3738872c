package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.ExtendedEventHandler;
import com.ixdaria.afc.event.TemplateEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Iterates over backup files grouped into series of the same full path,
 * validating each series and deleting incorrect or orphaned entries.
 */

public class FileBSetValidator implements ErrorReportingIterator, Iterator {
	private static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.bfs.FileBSetValidator.debug");

	/**
	 * Read once at class load; BackupFileIterator shares this flag.
	 */
	public static final boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);

	private boolean modified = false;

	private String description;

	private BackupFileList2 fileList = new BackupFileList2();

	private boolean quiet;

	private EventHandler eventSource;

	private BackupFileSystem fileSystem;

	//source of the backup files
	private Iterator fileIterator;

	private ArrayList extraItems = new ArrayList();

	private ArrayList pendingFiles = new ArrayList();

	/**
	 * Entry already read from the source that starts the next series; null when none is held.
	 */
	FileEntry peekedFile = null;

	/**
	 * Set only by the constructor; with a null or empty source it stays false and hasNext always
	 * returns false.
	 */
	private boolean hasMoreFiles = false;

	private String backupJob = "";

	public String getDescription() {
		return description;
	}

	public void flush() {
	}

	/**
	 * Constructs an iterator over the given backup files.
	 * 
	 * @param aUserHome user home component of the description field
	 * @param aAccessMode access mode component of the description field
	 * @param aEscapedUserHome not used
	 * @param aQuiet <code>true</code> if deletions should be reported as info
	 *            events, <code>false</code> for system info events
	 * @param aEventSource mediator for event reporting
	 * @param aBfs the file system containing the backup set(s) to be iterated
	 * @param aIter iterator through the backup files, or <code>null</code>
	 * @param aBackupJob the backup job of which the validation is on.
	 */
	public FileBSetValidator(String aUserHome, String aAccessMode, String aEscapedUserHome, boolean aQuiet, EventHandler aEventSource, BackupFileSystem aBfs, Iterator aIter, String aBackupJob) {
		description = aUserHome + "(" + aAccessMode + ")";
		quiet = aQuiet;
		eventSource = aEventSource;
		fileSystem = aBfs;
		backupJob = aBackupJob;

		if (aIter != null) {
			this.fileIterator = aIter;
			hasMoreFiles = this.fileIterator.hasNext();
		}
	}

	/**
	 * Validates a series of backup files of the same path: drops incomplete
	 * entries, deletes entries with an incorrect checksum, orphan checksum files
	 * and broken links, and reports a corrupted, missing or extra full file.
	 * 
	 * @return <code>true</code> if the series is valid
	 */
	public boolean validateDeltaPath(BackupFileSystem fs, String sCurrentBackupJob, String sNewPath, ArrayList list) throws IOException {
		// Expects list sorted by BackupFileComparator, as hasNext does before calling. Entries are
		// removed from list in place.
		if (DEBUG)
			System.out.println("[FileBSetValidator][CheckDeltaPath] Checking Path = " + sNewPath + " In BackupJob=" + sCurrentBackupJob);

		if (list == null || list.isEmpty())
			return false;

		// A single entry returns false whether it is dropped, deleted or kept; a complete single
		// delta entry falls through to the checks below.
		if (list.size() == 1) {
			FileEntry fe = (FileEntry) list.get(0);
			if (!fe.isCompleted()) {
				list.remove(0);
				return false;
			}
			if (fe.getCheckSum() == -2) {
				deleteBackupFile(fs, fe, "DELETE_INCORRECT_CHECKSUM_TPLATE");
				list.remove(0);
				return false;
			}
			if (fe.isFullBackupFile() || fe.isLink2Full()) {
				// The clone, not the original object, gets its own job as full backup job and
				// replaces the list element.
				fe = ( FileEntry ) fe.clone();
				//a full file references its own backup job
				fe.setFullBackupJob(fe.getBackupJob());
				list.set(0, fe);
				return false;
			}
		}

		boolean bCorrectFullFound = false;
		boolean bExtraFullFound = false;
		String sExtraFullType = "";
		String sExtraFullBackupJob = "";

		String sSuspectedFile = "";

		TreeNodeBase tree = new TreeNodeBase();

		boolean bValid = true;

		boolean bCorruptedFullBackupSetFound = false;

		String sLastFullBackupJob = "";
		// Defaults used when the series has no full entry: block size 4096 and no deltas.
		int nLastBlockSize = 4096;
		int nNumOfDeltaMade = 0;

		int i = 0;
		// i only advances when nothing is removed, since a removal shifts the next entry into
		// position i.
		while (i < list.size()) {
			FileEntry f = (FileEntry) list.get(i);
			if (!f.isCompleted()) {
				list.remove(i);
				continue;
			}

			// A checksum of -2 deletes the entry from storage and from the list; on a FULL or
			// LINK2FULL entry it also flags the series as corrupted.
			if (f.getCheckSum() == -2) {
				if (f.isFullBackupFile() || f.isLink2Full()) {
					bCorruptedFullBackupSetFound = true;
				}
				deleteBackupFile(fs, f, "DELETE_INCORRECT_CHECKSUM_TPLATE");
				list.remove(i);
				continue;
			}

			sSuspectedFile = f.getFile() == null ? "" : f.getFile().getPath(); //for a better error message

			if (f.isFullBackupFile() || f.isLink2Full()) {
				// Only the first full entry goes into the tree; any later one flags an extra full,
				// yet the last-full values below still come from it.
				if (bCorrectFullFound) {
					bExtraFullFound = true;
					sExtraFullType = f.getType();
					sExtraFullBackupJob = f.getFullBackupJob();
				}

				if (!bExtraFullFound) {
					JobId jobid = new JobId(f.getLongBackupJob());
					tree.add(new SortableFileNode(this, jobid, null, null, null, false, f.getType()));
					bCorrectFullFound = true;
				}

				sLastFullBackupJob = f.getBackupJob();
				nLastBlockSize = f.getDeltaBlockSize();
				nNumOfDeltaMade = f.getNumOfDeltaMade();
			} else if (f.isDeltaFile() || f.isLink2Delta()) {
				JobId jobid = new JobId(f.getLongBackupJob());
				JobId fullbackupjobid = new JobId(f.getLongFullBackupJob());
				tree.add(new SortableFileNode(this, jobid, fullbackupjobid, null, null, false, f.getType()));
			}
			i++;
		}

		if (bCorruptedFullBackupSetFound) {
			Object[] args = new Object[3];
			args[0] = sSuspectedFile;
			args[1] = sCurrentBackupJob;
			args[2] = sNewPath;
			notifyInfo(new TemplateEvent("CORRUPTED_FULL_FILE_TPLATE", args));
			bValid = false;
		}

		if (!bCorrectFullFound) {
			Object[] args = new Object[3];
			args[0] = sSuspectedFile;
			args[1] = sCurrentBackupJob;
			args[2] = sNewPath;
			notifyInfo(new TemplateEvent("NO_FULL_FILE_TPLATE", args));
			bValid = false;
		}

		if (bExtraFullFound) {
			Object[] args = new Object[5];
			args[0] = sSuspectedFile;
			args[1] = sCurrentBackupJob;
			args[2] = sNewPath;
			args[3] = sExtraFullType;
			args[4] = sExtraFullBackupJob;
			notifyInfo(new TemplateEvent("EXTRA_FULL_FILE_TPLATE", args));
			bValid = false;
		}

		String sBrokenLinkingTemplate = "BROKEN_LINK_DELTA_TPLATE";
		String sOrphanFileTemplate = "DELETE_ORPHAN_CHECKSUM_REASON_TPLATE";
		// Copied from the tree's root children so later removals here leave the tree untouched.
		ArrayList new_list = new ArrayList(tree.getChildren());//copy from tree root 
		ListIterator iterator = list.listIterator();
		while (iterator != null && iterator.hasNext()) {
			FileEntry fe = (FileEntry) iterator.next();
			if (fe.isChecksumPairFile() || fe.isLinkChecksumFile()) {
				//a checksum file must be followed by a non-checksum file of the same backup job
				if (iterator.hasNext()) {
					// Reads the following entry by index so the iterator's position does not move.
					FileEntry fe2 = (FileEntry) list.get(iterator.nextIndex());
					if (fe2.isChecksumPairFile() || fe2.isLinkChecksumFile() || !fe2.getBackupJob().equals(fe.getBackupJob())) {
						deleteBackupFile(fs, fe, sOrphanFileTemplate);
						bValid = false;
						iterator.remove();
						continue;
					}
				} else {
					//delete the orphan checksum file at the end of the series
					deleteBackupFile(fs, fe, sOrphanFileTemplate);
					bValid = false;
					iterator.remove();
					continue;
				}
			}

			//delete entries whose backup job matches a node of the tree
			for (int j = 0; j < new_list.size(); j++) {
				// Each match runs deleteBackupFile, which throws IOException on failure and so
				// ends this validation.
				JobId id = (JobId) ( (SortableFileNode) new_list.get(j) ).getJobId();
				if (fe.getLongBackupJob() == id.getValue()) {
					deleteBackupFile(fs, fe, sBrokenLinkingTemplate);
					bValid = false;
					iterator.remove();
					break;
				}
			}
		}

		//replace the last non-checksum pending file with a copy carrying the last full file's details
		if (pendingFiles.size() > 0) {
			// pendingFiles is the same list passed in from hasNext, so nLast indexes list as well.
			// Trailing checksum entries are dropped first; when none other remains, nothing is
			// replaced.
			int nLast = pendingFiles.size() - 1;
			FileEntry last = (FileEntry) pendingFiles.get(nLast);
			while (last.isChecksumPairFile()) {
				pendingFiles.remove(last);
				nLast = pendingFiles.size() - 1;
				if (nLast < 0)
					return bValid;
				last = (FileEntry) pendingFiles.get(nLast);
			}
			FileEntry current = (FileEntry) last.clone();
			list.set(nLast, current);
			current.setNumOfDeltaMade(nNumOfDeltaMade);
			current.setFullBackupJob(sLastFullBackupJob);
			current.setDeltaBlockSize(nLastBlockSize);
		}

		return bValid;
	}

	/**
	 * Needs a non-null fs and an entry with a file; an empty BSetPath is filled with the home
	 * path. A delete that throws or returns false becomes an IOException keeping only the message.
	 */
	public void deleteBackupFile(BackupFileSystem fs, FileEntry aFileEntry, String sReason) throws IOException {
		if (fs != null) {
			String sUrl = aFileEntry.getBSetPath();
			if ("".equals(sUrl)) {
				aFileEntry.setBSetPath(fs.getHome().getAbsolutePath());
			}
		} else {
			throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file, " + aFileEntry.getFullPath() + " Reason= BackupFileSystem=null");
		}

		// Set before the file check, so a failed attempt still marks the set as modified.
		modified = true;

		File file = aFileEntry.getFile();

		if (file == null) {
			throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath=null");
		}

		String sServerPath = file.getPath();
		String sInBackupJob = aFileEntry.getInBackupJob();
		String sFullPath = aFileEntry.getFullPath();
		String sType = aFileEntry.getType();
		String sBackupByJob = aFileEntry.getBackupJob();
		Object[] args = new Object[7];
		args[0] = sReason;
		args[1] = sServerPath;
		args[2] = description;
		args[3] = sInBackupJob;
		args[4] = sFullPath;
		args[5] = sType;
		args[6] = sBackupByJob;

		// Quiet mode reports an info event; otherwise a system info event carrying the backup set
		// name.
		if (quiet) {
			notifyInfo(new TemplateEvent("DELETING_FILE_TPLATE", args));
		} else {
			notifySystemInfo(new TemplateEvent("DELETING_FILE_TPLATE", args, fs.getBackupSetName(), ""));
		}

		boolean bDeleted;
		try {
			bDeleted = fs.deleteBackupFileEntry(sInBackupJob, aFileEntry, fileList, false);//not preview mode
		} catch (Exception ex) {
			throw new IOException("Fail to delete " + aFileEntry.getFullPath() + " BackupJob=" + aFileEntry.getBackupJob() + " during validation, reason =" + ex.getMessage());
		}

		if (!bDeleted) {
			throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath='" + sServerPath + "'" + " sInBackupJob='" + sInBackupJob + "'" + " sFullPath='" + sFullPath + "'" + " sType='" + sType + "'" + " sBackupByJob='" + sBackupByJob + "'");
		}
	}

	public void remove() {
		if (this.fileIterator == null)
			return;

		this.fileIterator.remove();
	}

	/**
	 * Returns the last entry of the next series of backup files and clears the
	 * series.
	 * 
	 * @return the next file, or <code>null</code> if there is none
	 */
	public FileEntry next() {
		// Calls hasNext, which loads and validates a series; returns the entry that sorted last
		// and empties the series.
		if ((hasNext() == false) || pendingFiles.size() == 0)
			return null;
		FileEntry f = (FileEntry) pendingFiles.get(pendingFiles.size() - 1);
		if (DEBUG)
			System.out.println("[FileBSetValidator.next] Full Path = '" + f.getFullPath() + "', type = '" + f.getType() + "', backup by job = '" + f.getBackupJob() + "', in backup job = '" + f.getInBackupJob() + "'");
		pendingFiles.clear();
		return f;
	}

	/**
	 * Reads the next series of backup files sharing the same full path into the
	 * pending files and validates it.
	 * 
	 * @return <code>false</code> if we have reached the end of this iterator;
	 *         <code>true</code> if there are more backup files to be processed
	 */
	public boolean hasNext() {
		if (hasMoreFiles == false)
			return false;

		// A series not yet taken by next is kept; nothing more is read.
		if (pendingFiles.isEmpty() == false)
			return true;

		String sPreviousName = "";
		String sPreviousInBackupJob = "";
		boolean bLinkFound = false;
		// A read-ahead entry from the previous call starts this series before anything new is
		// read.
		FileEntry fe = peekedFile;

		try {
			peekedFile = null;

			if (fe == null) {
				if (fileIterator.hasNext() == false) {
					//flush at the end of reading when a backup job is set
					if ((backupJob != null && backupJob.length() > 0)) {
						flush();
					}
					return false;
				}
				fe = (FileEntry) fileIterator.next();
			}

			//Get the Full File Path of this series
			sPreviousName = fe.getFullPath();
			sPreviousInBackupJob = fe.getInBackupJob();
			if (fe.isLinkFile()) {
				bLinkFound = true;
			}

			//add the file to our list of pending files
			pendingFiles.add(fe);

			// The source must be grouped by full path; entries of one path that are not adjacent
			// form separate series.
			while (fileIterator.hasNext()) {
				peekedFile = (FileEntry) fileIterator.next();

				if (sPreviousName.equals(peekedFile.getFullPath()) == false) {
					//not a member of this series - keep it for the next series
					break;
				}

				if (peekedFile.isLinkFile()) {
					bLinkFound = true;
				}

				pendingFiles.add(peekedFile);
				peekedFile = null;
			}
			Collections.sort(pendingFiles, new BackupFileComparator());
			//validate only series of more than one file without link files
			if ((pendingFiles.size() > 1) && bLinkFound == false) {
				String sNewPath = sPreviousName;
				validateDeltaPath(fileSystem, sPreviousInBackupJob, sNewPath, pendingFiles);
			}
		} catch (IOException e) {
			// On an I/O error the series is still returned: trailing checksum entries are dropped
			// and the last other entry is marked incomplete.
			eventSource.fireErrorEvent(e.getMessage());
			if (pendingFiles.size() > 0) {
				FileEntry tmpfe = (FileEntry) pendingFiles.get(pendingFiles.size() - 1);
				while (tmpfe.isChecksumPairFile()) {
					pendingFiles.remove(tmpfe);
					if (pendingFiles.isEmpty())
						return hasNext();
					tmpfe = (FileEntry) pendingFiles.get(pendingFiles.size() - 1);
				}
				tmpfe.setCompleted(false);
			}
		}
		// Re-checks after loading; if validation emptied the series, the next one is read by
		// recursion.
		return hasNext();
	}

	public void reportErrors() {
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public EventHandler getEventSource() {
		return eventSource;
	}

	public String getBackupJob() {
		return backupJob;
	}

	public ArrayList getPendingFiles() {
		return pendingFiles;
	}

	public boolean hasMoreFiles() {
		return hasMoreFiles;
	}

	public ArrayList getExtraItems() {
		return extraItems;
	}

	public void addItem(Object aItem) {
		extraItems.add(aItem);
	}

	private void notifyInfo(Object aInfo) {
		// An ExtendedEventHandler also gets the backup set name and id, which needs a non-null
		// fileSystem.
		if (eventSource instanceof ExtendedEventHandler) {
			String sBackupSetName = fileSystem.getBackupSetName();
			String sBackupSetID = fileSystem.getBackupSetId();
			((ExtendedEventHandler) eventSource).fireInfoEvent(aInfo, sBackupSetName, sBackupSetID);
		} else {
			eventSource.fireInfoEvent(aInfo);
		}
	}

	private void notifySystemInfo(Object aInfo) {
		if (eventSource instanceof ExtendedEventHandler) {
			String sBackupSetName = fileSystem.getBackupSetName();
			String sBackupSetID = fileSystem.getBackupSetId();
			((ExtendedEventHandler) eventSource).fireSystemInfoEvent(aInfo, sBackupSetName, sBackupSetID);
		} else {
			eventSource.fireSystemInfoEvent(aInfo);
		}
	}

	protected BackupFileSystem getFileSystem() {
		return fileSystem;
	}
}
