package com.ixdaria.encryptedio;

import java.io.File;

/**
 * The restore of one backup entry to a file; the Exchange, MAPI and tar restores refine it.
 */
public class FileTask extends FileRestoreTask2
{
	public FileTask(RestoreContext manager, BackupEntry entry, File target, String jobName)
	{
		super(manager, entry, target, jobName);
	}

	public FileTask(RestoreContext manager, BackupEntry entry, File target, String jobName, BackupFileBdb preIndex,
		BackupFileBdb postIndex)
	{
		super(manager, entry, target, jobName, preIndex, postIndex);
	}
}
