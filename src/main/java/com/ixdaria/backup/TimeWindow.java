package com.ixdaria.backup;

/**
 * One weekly window of a TimeWindowList: from a start day/hour/minute to an end day/hour/minute
 * (Calendar days of the week), the limit that applies inside it and the type of limit it sets.
 */
public class TimeWindow
{
	byte type;

	int startDay;

	int startHour;

	int startMinute;

	int endDay;

	int endHour;

	int endMinute;

	long limit;
}
