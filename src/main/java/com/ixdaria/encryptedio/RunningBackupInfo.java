package com.ixdaria.encryptedio;

/**
 * What a backup job found out about another run of the same backup set: the first line of that
 * run's status file, which names its backup type.
 */
public class RunningBackupInfo
{
	private String backupType = "";

	public void reportTempFile(String line)
	{
		backupType = (line == null) ? "" : line.trim();
	}

	public String getBackupType()
	{
		return backupType;
	}
}
