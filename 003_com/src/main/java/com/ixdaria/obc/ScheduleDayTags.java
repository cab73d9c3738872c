/*
 * Tags one calendar date with its weekday name, Weekday or Weekend, and always Day, so callers can
 * test rules with hasTag. The tags are computed from the constructor, which also records the
 * date's time in milliseconds.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Calendar;

class ScheduleDayTags
{
	private ArrayList tags;

	private int day;

	private int month;

	private int year;

	private long timeMillis;

	private final MonthlySchedule2 schedule;

	public ScheduleDayTags(MonthlySchedule2 schedule, int day, int month, int year)
	{
		this.schedule = schedule;

		this.tags = new ArrayList(2);

		this.day = day;
		this.month = month;
		this.year = year;

		computeTags();
	}

	/**
	 * Appends to the existing list without clearing it, so calling it again repeats each tag.
	 */
	public final void computeTags()
	{
		Calendar calendar = Calendar.getInstance();
		// Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. The month is zero-based, so
		// 0 means January, and the time of day stays at the current time.
		calendar.set(1, this.year);
		calendar.set(2, this.month);
		calendar.set(5, this.day);
		calendar.getTime();
		this.timeMillis = calendar.getTime().getTime();

		// Day of week: 1 is Sunday, 7 is Saturday
		int dayOfWeek = calendar.get(7);
		if (dayOfWeek == 1)
		{
			addTag("Weekend");
			addTag("Sunday");
		}
		else
			if (dayOfWeek == 2)
			{
				addTag("Weekday");
				addTag("Monday");
			}
			else
				if (dayOfWeek == 3)
				{
					addTag("Weekday");
					addTag("Tuesday");
				}
				else
					if (dayOfWeek == 4)
					{
						addTag("Weekday");
						addTag("Wednesday");
					}
					else
						if (dayOfWeek == 5)
						{
							addTag("Weekday");
							addTag("Thursday");
						}
						else
							if (dayOfWeek == 6)
							{
								addTag("Weekday");
								addTag("Friday");
							}
							else
								if (dayOfWeek == 7)
								{
									addTag("Weekend");
									addTag("Saturday");
								}

		// Every date gets Day, so each date ends with three tags; a Sunday, for example, holds
		// Weekend, Sunday and Day.
		addTag("Day");
	}

	public final void addTag(String tag)
	{
		this.tags.add(tag);
	}

	public final boolean hasTag(String tag)
	{
		return this.tags.contains(tag);
	}

	public final int getDay()
	{
		return this.day;
	}
}
