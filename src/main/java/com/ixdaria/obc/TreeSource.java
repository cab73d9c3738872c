package com.ixdaria.obc;

import java.io.File;

/**
 * A file list of a backup (new, updated, deleted files and the like) kept as an SftIndexFile in a
 * folder: entries put, found and removed by their path.
 */
public class TreeSource extends SftIndexFile
{
	public TreeSource(File dir, String name, FileTableEntry source, int mode) throws FileTableException
	{
		super(dir, name, source, mode);
	}
}
