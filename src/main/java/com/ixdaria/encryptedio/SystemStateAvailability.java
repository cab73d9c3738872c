package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

import java.io.File;

/**
 * The working folder a System State backup writes its backup file to before the upload: the file
 * goes under the folder, and the files of an earlier job are removed before a job starts.
 */
public class SystemStateAvailability
{
	private File workingDir;

	private long startTime;

	public SystemStateAvailability(BackupContext context, String workingDir, long startTime)
	{
		this.workingDir = new File(workingDir);
		this.startTime = startTime;
	}

	/** The folder the backup file of that path is written to; made when missing. */
	public String getBackupLocation(String backupFilename)
	{
		File folder = new File(backupFilename).getParentFile();
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/** Removes the working folder's files written before the time given; every one for 0. */
	public void deleteBackupPath(long before)
	{
		delete(workingDir, before == 0 ? startTime : before);
	}

	private static void delete(File file, long before)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i], before);
		}
		if (file.lastModified() < before || (children != null && file.list().length == 0))
		{
			file.delete();
		}
	}
}
