package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds lists of backup files.
 */

public class BackupFileList2 {
	private ArrayList primaryList = new ArrayList(64);
	private ArrayList secondaryList = new ArrayList(64);
	private ArrayList currentList = new ArrayList(64);
	private ArrayList otherList = new ArrayList(64);
	private String backupSetName = "";
	private String rootPath = "";
	private ArrayList fullFileList = new ArrayList(64);
	private ArrayList errors = new ArrayList(64);

	/**
	* Adds a file to the primary list if it is in the "Current" backup job,
	* otherwise to the current list.
	* @param file the file to be added to the list
	*/
	public void addToPrimaryList(FileEntry file) {
		// A null in-backup-job value goes to the current list, since only the exact string
		// "Current" matches.
		if ("Current".equals(file.getInBackupJob()))
			primaryList.add(file);
		else
			currentList.add(file);
	}

	public void addToSecondaryList(FileEntry file) {
		if ("Current".equals(file.getInBackupJob()))
			secondaryList.add(file);
		else
			otherList.add(file);
	}

	/**
	 * Always appends to primaryList, with no job check.
	 */
	public void addToCurrentList(FileEntry file) {
		primaryList.add(file);
	}

	/**
	 * Always appends to secondaryList, with no job check.
	 */
	public void addToPrimaryCurrent(FileEntry file) {
		secondaryList.add(file);
	}

	/**
	 * Always appends to currentList, with no job check.
	 */
	public void addToCurrentOther(FileEntry file) {
		currentList.add(file);
	}

	public void addFullFile(FileEntry file) {
		fullFileList.add(file);
	}

	public void addToOtherList(FileEntry file) {
		otherList.add(file);
	}

	/**
	 * Returns the live secondaryList, not a copy; a caller's changes show up here.
	 */
	public List getList() {
		return secondaryList;
	}

	public void setBackupSetName(String backupSetName) {
		this.backupSetName = backupSetName;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * Each later FULL or LINK2FULL entry is swapped into index 0 in turn, so the last one ends up
	 * first: [A,F1,B,F2] becomes [F2,A,B,F1].
	 */
	public void promoteFullFiles() {
		for (int i = 0; i < secondaryList.size(); i++) {
			FileEntry f = (FileEntry) secondaryList.get(i);
			//swap FULL or LINK2FULL files that are not the first with the first
			if ((f.isFullBackupFile() || f.isLink2Full()) && (i > 0)) {
				FileEntry tmp = (FileEntry) secondaryList.get(0);
				secondaryList.set(0, f);
				secondaryList.set(i, tmp);
			}
		}
	}

	public void addError(Exception e) {
		errors.add(e);
	}

	/**
	 * Each non-checksum entry swaps with the entry just before it when both share a backup job,
	 * e.g. checksum C then data D of one job become D, C.
	 */
	public void groupChecksumPairs() {
		for (int i = 0; i < secondaryList.size(); i++) {
			FileEntry f = (FileEntry) secondaryList.get(i);
			//only non-checksum files are moved
			if ((!f.isChecksumPairFile()) && (!f.isDeltaChecksumFile()) && (!f.isLinkChecksumFile())) {
				if (( i - 1 ) >= 0) { //must be past beginning of list before we can group
					FileEntry fprev = (FileEntry) secondaryList.get(i - 1);
					if (f.getBackupJob().equals(fprev.getBackupJob())) { //swap with the previous entry of the same backup job
						secondaryList.set(i, fprev);
						secondaryList.set(i - 1, f);
					}
				}
			}
		}
	}
}
