package com.ixdaria.obc;

import java.util.Date;

/**
 * The next run of a backup schedule: when it starts and when it must stop (-1: no stop time), and
 * the backup type it runs. A forced run is not held back by the scheduler's five-minute gap.
 */
public class ScheduleEntry
{
	public final String id;
	public final String name;
	public final long time;
	public final long endTime;
	public final String backupType;
	public final boolean forced;

	public ScheduleEntry(String id, String name, long time, long endTime, String backupType, boolean forced)
	{
		this.id = id;
		this.name = name;
		this.time = time;
		this.endTime = endTime;
		this.backupType = backupType;
		this.forced = forced;
	}

	public String toString()
	{
		return " Next Run= " + new Date(time) +
				" Stop= " + (endTime == -1 ? "-" : new Date(endTime).toString()) +
				" Interval= " + forced;
	}
}
