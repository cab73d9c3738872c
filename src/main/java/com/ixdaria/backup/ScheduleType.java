package com.ixdaria.backup;

/**
 * The kind of a backup schedule.
 */
public enum ScheduleType
{
	WEEKLY
}
