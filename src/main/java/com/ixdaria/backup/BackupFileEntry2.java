package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupEntry;

/**
 * One entry of a restore's queue: a file or a directory of the backup set as the server listed
 * it, the version it is restored from, the path it is restored to and the entry of its parent
 * directory. A directory comes twice, as its begin and its end entry.
 */
public class BackupFileEntry2
{
	private final BackupEntry entry;
	private final String targetPath;
	private final int version;
	private final boolean begin;
	private final BackupFileEntry2 parent;

	public BackupFileEntry2(BackupEntry entry, String targetPath, int version, boolean begin, BackupFileEntry2 parent)
	{
		this.entry = entry;
		this.targetPath = targetPath;
		this.version = version;
		this.begin = begin;
		this.parent = parent;
	}

	public BackupEntry getEntry()
	{
		return entry;
	}

	public String getPath()
	{
		return entry.getPath();
	}

	public String getTargetPath()
	{
		return targetPath;
	}

	public boolean isFile()
	{
		return entry.isFile();
	}

	public boolean isDirectory()
	{
		return entry.isDirectory();
	}

	public boolean isBegin()
	{
		return begin;
	}

	public String getType()
	{
		return entry.getType();
	}

	public String getExtType()
	{
		return entry.getFileType();
	}

	public String getPermission()
	{
		return entry.getOwner();
	}

	public int getVersion()
	{
		return version;
	}

	public BackupFileEntry2 getParent()
	{
		return parent;
	}
}
