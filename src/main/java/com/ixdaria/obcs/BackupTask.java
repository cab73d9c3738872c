package com.ixdaria.obcs;

/**
 * One run of a backup set the scheduler may start: a schedule's next start or a backup the server
 * initiated ("Initiate Backup"). endTime -1 means no stop time.
 */
public class BackupTask
{
	public String id;
	public String name;
	public long time;
	public long endTime;

	/** The backup type passed to the child process; null or empty means "FILE". */
	public String type;

	/** Runs to its completion and is not held back by the 5-minute throttle. */
	public boolean immediate;
	public boolean skipIfRunning;

	public BackupTask(String id, String name, long time, long endTime, String type, boolean immediate, boolean skipIfRunning)
	{
		this.id = id;
		this.name = name;
		this.time = time;
		this.endTime = endTime;
		this.type = type;
		this.immediate = immediate;
		this.skipIfRunning = skipIfRunning;
	}
}
