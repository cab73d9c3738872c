package com.ixdaria.vmhost;

import java.util.List;

import com.ixdaria.encryptedio.MergedBackupFileIterator;

/**
 * Merges the listings of a path in several jobs of a backup set into one listing, the same way
 * the merged listing of the encrypted file system does.
 */
public class BackupFileListIterator extends MergedBackupFileIterator
{
	public BackupFileListIterator(List iterators, BackupSetBasic backupSet, String jobName, String listLevel, boolean after)
	{
		super(iterators, null, jobName, listLevel, after);
	}

	public BackupFileListIterator(List iterators, BackupSetBasic backupSet, String jobName, String listLevel, boolean after, boolean ascending)
	{
		super(iterators, null, jobName, listLevel, after, ascending);
	}
}
