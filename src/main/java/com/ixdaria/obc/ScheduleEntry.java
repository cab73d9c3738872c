package com.ixdaria.obc;

import java.util.Date;

/**
 * The next run of a backup schedule: when it starts and when it must stop (-1: no stop time).
 */
public class ScheduleEntry
{
	private final String id;
	private final String displayName;
	private final long startTime;
	private final long endTime;
	private final String name;
	private final boolean hasInterval;

	public ScheduleEntry(String id, String displayName, long startTime, long endTime, String name, boolean hasInterval)
	{
		this.id = id;
		this.displayName = displayName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.name = name;
		this.hasInterval = hasInterval;
	}

	public String toString()
	{
		return " Next Run= " + new Date(startTime) +
				" Stop= " + (endTime == -1 ? "-" : new Date(endTime).toString()) +
				" Interval= " + hasInterval;
	}
}
