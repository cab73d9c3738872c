package com.ixdaria.obc;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.FileSystemProxy;

/**
 * An entry of a backup set's index as the backup and restore views list it: a file ("F") or a
 * folder ("T") of one backup job. The fields are those of the index record.
 */
public class BackupFileInfo extends FileEntry
{
	public BackupFileInfo(FileSystemProxy lfs, String type, String backupJob, String fullPath, String lastModified, long checkSum,
		String crypto, boolean completed, String flags, long fileSize, long originalFileSize, String inBackupJob, int numOfDeltaMade,
		int deltaBlockSize, String fullBackupJob, String exMailId, String exMailFrom, String exMailTo, String exMailSubject,
		String exMailRecievedDate, String exMailSentDate, String filePermission, String extType, String actualOrgFileSize,
		String fullBackupFileSize)
	{
		super(lfs, type, backupJob, fullPath, lastModified, checkSum, crypto, completed, flags, fileSize, originalFileSize,
			inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, exMailFrom, exMailTo, exMailSubject,
			exMailRecievedDate, exMailSentDate, filePermission, extType, actualOrgFileSize, fullBackupFileSize,
			System.currentTimeMillis(), 0L, -1L, false, -1L, null);
	}

	public boolean isDirectory()
	{
		return isDir();
	}

	public boolean isFolder()
	{
		return isDir();
	}

	/**
	 * The last modified time as stored: "yyyyMMddHHmmssSSS" or milliseconds.
	 */
	public String getTimestamp()
	{
		return getLastModified();
	}

	/**
	 * Orders entries of the same name: by the backup job they belong to.
	 */
	public String getSortKey()
	{
		return getBackupJob() == null ? "" : getBackupJob();
	}
}
