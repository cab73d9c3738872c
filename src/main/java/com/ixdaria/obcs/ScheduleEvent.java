package com.ixdaria.obcs;

/**
 * One due run of a backup set: a schedule whose time has come, or a backup the server initiated.
 */
public class ScheduleEvent
{
	/** Runs to its completion and is not held back by the 5-minute throttle. */
	public boolean priority;

	/** The start time the event was made for; a repeat of the same id is not run twice. */
	public long scheduleId;

	/** The schedule name, or "Initiate Backup" for a backup the server initiated. */
	public String action;

	/** The backup type passed to the child process; null or empty means "FILE". */
	public String destination;

	/** End of the backup window; zero or less means no deadline. */
	public long stopTime;

	public boolean skipIfRunning;

	public ScheduleEvent(long scheduleId, String action, String destination, long stopTime, boolean priority, boolean skipIfRunning)
	{
		this.scheduleId = scheduleId;
		this.action = action;
		this.destination = destination;
		this.stopTime = stopTime;
		this.priority = priority;
		this.skipIfRunning = skipIfRunning;
	}
}
