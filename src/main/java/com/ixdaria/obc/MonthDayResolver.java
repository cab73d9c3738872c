package com.ixdaria.obc;

import java.util.Calendar;

/**
 * Finds the day of one month that a monthly schedule names by its kind of day (Day, Weekday,
 * Weekend or a day name such as Friday) and its place among such days (First to Fourth, or Last).
 */
public class MonthDayResolver
{
	private final MonthlySchedule schedule;
	private final int month;
	private final int year;

	/**
	 * @param month 0 for January, as Calendar counts
	 */
	public MonthDayResolver(MonthlySchedule schedule, int month, int year)
	{
		this.schedule = schedule;
		this.month = month;
		this.year = year;
	}

	/**
	 * The local midnight of the day, or -1 when the names give none.
	 */
	public final long resolveDate(String dayKind, String ordinal)
	{
		int place = -1;
		for (int i = 0; i < MonthlySchedule.ORDINAL_NAMES.length; i++)
		{
			if (MonthlySchedule.ORDINAL_NAMES[i].equals(ordinal))
				place = i;
		}
		if (place < 0)
			return -1;

		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		long found = -1;
		int count = 0;
		while (c.get(Calendar.MONTH) == month)
		{
			if (isKind(c, dayKind))
			{
				found = c.getTimeInMillis();
				// "Last" keeps looking to the end of the month
				if (place < 4 && count++ == place)
					return found;
			}
			c.add(Calendar.DATE, 1);
		}
		return place == 4 ? found : -1;
	}

	private static boolean isKind(Calendar c, String dayKind)
	{
		int day = c.get(Calendar.DAY_OF_WEEK);
		boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
		if ("Day".equals(dayKind))
			return true;
		if ("Weekday".equals(dayKind))
			return !weekend;
		if ("Weekend".equals(dayKind))
			return weekend;
		// DAY_NAMES lists the day names from Sunday (index 3) on, in Calendar's order
		for (int i = 3; i < MonthlySchedule.DAY_NAMES.length; i++)
		{
			if (MonthlySchedule.DAY_NAMES[i].equals(dayKind))
				return day == i - 3 + Calendar.SUNDAY;
		}
		return false;
	}
}
