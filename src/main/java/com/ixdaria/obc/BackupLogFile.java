package com.ixdaria.obc;

import com.ixdaria.afc.util.ScannedFile;

import java.io.File;

/**
 * A file version listed from a timed folder, under the name DirectoryCleaner and its users give it.
 */
public class BackupLogFile extends ScannedFile
{
	public BackupLogFile(DirectoryCleaner owner, File file)
	{
		super(owner, file);
	}

	public BackupLogFile(DirectoryCleaner owner, String originalPath, String timedName, String path, String postfix, long timestamp)
	{
		super(owner, originalPath, timedName, path, postfix, timestamp);
	}
}
