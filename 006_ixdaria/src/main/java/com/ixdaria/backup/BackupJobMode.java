/*
 * Maps each backup job running mode to the one-letter code sent as BACKUP_JOB_MODE.
 */
package com.ixdaria.backup;

public enum BackupJobMode
{

	MANUAL("M"),

	SCHEDULE("S"),
	
	SERVERINIT("R");

	private String code;

	private BackupJobMode(String s)
	{
		code = s;
	}

	public String getCode()
	{
		return code;
	}
}
