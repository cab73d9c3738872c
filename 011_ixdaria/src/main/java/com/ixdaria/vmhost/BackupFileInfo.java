/*
 * Holds one backup file's id and name (kept by the superclass) plus its backup job, full path and
 * type, all set once in the constructor and read through getters.
 */
package com.ixdaria.vmhost;

public class BackupFileInfo extends IdNamedItem
{

	public BackupFileInfo(long id, String name, String curJob, String fullPath, String type)
	{
		super(id, name);
		backupJob = curJob;
		this.fullPath = fullPath;
		this.type = type;
	}

	public String getBackupJob()
	{
		return backupJob;
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public String getType()
	{
		return type;
	}

	private String backupJob;
	private String fullPath;
	private String type;
}
