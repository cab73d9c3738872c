package com.ixdaria.encryptedio;

import java.io.File;

/**
 * Restores an entry of a local copy: its stored versions are read by a Decryptor from the files of
 * the local copy instead of being downloaded from the server.
 */
public class DecryptEntryTask extends FileRestoreTask2
{
	public DecryptEntryTask(RestoreContext manager, BackupEntry entry, File target, String jobName, BackupFileBdb preIndex,
		BackupFileBdb postIndex)
	{
		super(manager, entry, target, jobName, preIndex, postIndex);
	}

	public RestoreFileTask2 newRestoreTask(FileEntry entry, File temp, File target, String jobName, boolean full, boolean overwrite)
	{
		return new Decryptor(manager, entry, this, temp, target, jobName, full, overwrite);
	}
}
