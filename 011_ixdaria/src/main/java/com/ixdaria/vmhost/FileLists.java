/*
 * Sorts backup files into lists for the "Current" job and for other jobs, keeps extra files and
 * errors, and reorders the sorted list in place.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.ArrayList;
import java.util.List;

public class FileLists
{

	public FileLists()
	{
		currentFiles = new ArrayList(64);
		sortedFiles = new ArrayList(64);
		previousFiles = new ArrayList(64);
		otherFiles = new ArrayList(64);
		backupSetName = "";
		backupSetPath = "";
		extraFiles = new ArrayList(64);
		errors = new ArrayList(64);
	}

	/**
	 * Routes by in-backup job: exactly "Current" goes to the current list, anything else, null
	 * included, goes to previous.
	 */
	public void addCurrentFile(BackupFile file)
	{
		if("Current".equals(file.getInBackupJob()))
			currentFiles.add(file);
		else
			previousFiles.add(file);
	}

	/**
	 * Same split as addCurrentFile, but into the sorted and other lists.
	 */
	public void addSortedFile(BackupFile file)
	{
		if("Current".equals(file.getInBackupJob()))
			sortedFiles.add(file);
		else
			otherFiles.add(file);
	}

	public void addToCurrent(BackupFile file)
	{
		currentFiles.add(file);
	}

	public void addToSorted(BackupFile file)
	{
		sortedFiles.add(file);
	}

	public void addToPrevious(BackupFile file)
	{
		previousFiles.add(file);
	}

	public void addExtraFile(BackupFile file)
	{
		extraFiles.add(file);
	}

	public void addToOther(BackupFile file)
	{
		otherFiles.add(file);
	}

	public List getSortedFiles()
	{
		return sortedFiles;
	}

	public void setBackupSetName(String set)
	{
		backupSetName = set;
	}

	public void setBackupSetPath(String path)
	{
		backupSetPath = path;
	}

	/**
	 * Each full or link-to-full file found after slot 0 is swapped into slot 0, so the last one
	 * found ends up first. For example, [d, f1, f2] becomes [f1, d, f2] and then [f2, d, f1].
	 */
	public void moveFullFilesToFront()
	{
		for(int i = 0; i < sortedFiles.size(); i++)
		{
			BackupFile backupFile = (BackupFile)sortedFiles.get(i);
			if((backupFile.isFullBackupFile() || backupFile.isLink2Full()) && i > 0)
			{
				BackupFile tmpBFile = (BackupFile)sortedFiles.get(0);
				sortedFiles.set(0, backupFile);
				sortedFiles.set(i, tmpBFile);
			}
		}

	}

	public void addError(Exception err)
	{
		errors.add(err);
	}


	private ArrayList currentFiles;
	private ArrayList sortedFiles;
	private ArrayList previousFiles;
	private ArrayList otherFiles;
	private String backupSetName;
	private String backupSetPath;
	private ArrayList extraFiles;
	private ArrayList errors;

	/**
	 * A single forward pass that swaps each non-checksum file with its predecessor when both share
	 * a backup job. For example, [checksum(A), data(A)] becomes [data(A), checksum(A)]; a run of
	 * same-job data files moves its first element to the end.
	 */
	public void orderByBackupJob()
	{
		for(int i = 0; i < sortedFiles.size(); i++)
		{
			BackupFile backupFile = (BackupFile)sortedFiles.get(i);
			if(!backupFile.isChecksumPairFile() && !backupFile.isDeltaChecksumFile() && !backupFile.isLinkChecksumFile() && i - 1 >= 0)
			{
				BackupFile tmpBFile = (BackupFile)sortedFiles.get(i - 1);
				if(backupFile.getBackupJob().equals(tmpBFile.getBackupJob()))
				{
					sortedFiles.set(i, tmpBFile);
					sortedFiles.set(i - 1, backupFile);
				}
			}
		}

	}
}
