package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.FileEntry;

/**
 * A node of the backup source tree: a file entry that also keeps the path of the component it
 * stands for.
 */
public class BackupNode extends FileEntry
{
	private String componentPath;
	private boolean local;

	public BackupNode(String type, String backupJob, String fullPath, String lastModified, long checkSum, String crypto,
		boolean completed, String flags, long fileSize, long originalFileSize, String inBackupJob, int numOfDeltaMade, int deltaBlockSize,
		String fullBackupJob, String exMailId, String exMailFrom, String exMailTo, String exMailSubject, String exMailRecievedDate,
		String exMailSentDate, String filePermission, String extType, String actualOrgFileSize, String fullBackupFileSize,
		String displayName, String componentPath)
	{
		super(null, type, backupJob, fullPath, lastModified, checkSum, crypto, completed, flags, fileSize, originalFileSize,
			inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, exMailFrom, exMailTo, exMailSubject,
			exMailRecievedDate, exMailSentDate, filePermission, extType, actualOrgFileSize, fullBackupFileSize, 0L, 0L, 0L,
			false, 0L, displayName);
		this.componentPath = componentPath;
	}

	public BackupNode(FileEntry e)
	{
		super(e);
	}

	public String getComponentPath()
	{
		return componentPath;
	}

	/** Whether the node is backed up to the local copy. */
	public void setLocal(boolean local)
	{
		this.local = local;
	}
}
