/*
 * Collects BackupFileEntry objects into several lists. addCurrentSetFile and addFileToSet each
 * route an entry by its backup set name. The files list is the one returned by getFiles and
 * reordered in place by promoteFolders and reorderDuplicates.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.List;

public class BackupFileList
{
	private ArrayList currentFiles = new ArrayList(64);
	private ArrayList files = new ArrayList(64);	
	private ArrayList previousFiles = new ArrayList(64);	
	private ArrayList otherFiles = new ArrayList(64);
	private String sourceName = "", destName = "";
	private ArrayList pendingFiles = new ArrayList(64);
	private ArrayList errors = new ArrayList(64);
	
	public void addCurrentSetFile(BackupFileEntry backupFile)
	{

			// Only the exact name "Current" goes to currentFiles; any other name, null included,
			// goes to previousFiles.
			if ("Current".equals(backupFile.getBackupSetName())){
				currentFiles.add(backupFile);
			} else {
				previousFiles.add(backupFile);
			}

	}
	
	public void addFileToSet(BackupFileEntry backupFile)
	{

			if ("Current".equals(backupFile.getBackupSetName())){
				files.add(backupFile);
			} else {
				otherFiles.add(backupFile);
			}

	}

	public void addFile(BackupFileEntry backupFile) {
		files.add(backupFile);
	}
    
	public void addPending(BackupFileEntry backupFile) {
		pendingFiles.add(backupFile);
	}
    
	public void addOther(BackupFileEntry backupFile) {
		otherFiles.add(backupFile);
	}
	
	public List getFiles()
	{
		return files;
	}

	public List getPreviousFiles()
	{
		return previousFiles;
	}
	
	public void setSourceName(String sSepath)
	{
		sourceName = sSepath;
	}

	public void setDestName(String sSepath)
	{
		destName = sSepath;
	}

	/**
	 * Swaps each full or base entry into index 0, so the last one found ends up first. Example:
	 * with fulls at 2 and 5, index 2 moves to 0, then index 5 displaces it, sending that entry to
	 * 5.
	 */
	public void promoteFolders() {
	    for (int i = 0; i < files.size(); i++) {
	        BackupFileEntry bfi1 = (BackupFileEntry) files.get(i);

	        if (bfi1.isFull() || bfi1.isBaseFile()) {
	            if (i > 0) {
		            BackupFileEntry bfi2 = (BackupFileEntry) files.get(0);
	
		            files.set(0, bfi1);
		            files.set(i, bfi2);
	            }
	        }
	    }
	}
	
	public void addError(Exception e)
	{
		errors.add(e);
	}
	
	/*
	 * Swaps an entry with its predecessor when both were backed up by the same job.
	 */
	public void reorderDuplicates() {
		for (int i = 0; i < files.size(); i++) {
			BackupFileEntry current = (BackupFileEntry) files.get(i);
	
			// A swapped entry can be swapped again on the next step: three adjacent same-job
			// entries A, B, C end as B, C, A.
			if (! current.isMarker() && ! current.isIncremental() && ! current.isLinkOnly() && (i - 1 >= 0)) {
				BackupFileEntry prev = (BackupFileEntry) files.get(i - 1);
				
				if (current.getJobName().equals(prev.getJobName())) {
					files.set(i, prev);
					files.set(i - 1, current);
				}
			}
		}
	}
}
