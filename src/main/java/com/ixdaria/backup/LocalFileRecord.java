package com.ixdaria.backup;

import java.io.File;

/**
 * The record of a local file as the file tree stores it: a FileItem built from a file, a local
 * file (with its Mac fork flag) or a backup file.
 */
public class LocalFileRecord extends FileItem
{
	public LocalFileRecord(File file, String path)
	{
		super(file, path);
	}

	public LocalFileRecord(LocalFile file, String path, boolean macFork)
	{
		super(file, path, macFork);
	}

	public LocalFileRecord(BackupFile bf)
	{
		super(bf);
	}
}
