package com.ixdaria.obc.core.bset.rpc;

/**
 * How a backup job was started, as its requests tell the server (BACKUP_JOB_MODE): by the user, by
 * the scheduler, or by continuous backup. The backup tasks name the three in three ways.
 */
public class BackupMode
{
	public static final BackupMode MANUAL = new BackupMode("MANUAL");

	public static final BackupMode SCHEDULED = new BackupMode("SCHEDULED");

	public static final BackupMode CONTINUOUS = new BackupMode("CONTINUOUS");

	public static final BackupMode NORMAL = MANUAL;

	public static final BackupMode SCHEDULER = SCHEDULED;

	public static final BackupMode RPC = CONTINUOUS;

	/** The desktop's file backup: alternate for continuous, debug for the scheduler's run. */
	public static final BackupMode ALTERNATE = CONTINUOUS;

	public static final BackupMode DEBUG = SCHEDULED;

	private final String value;

	private BackupMode(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		return value;
	}
}
