/*
 * Monthly backup schedule that computes its next run either on a fixed day of the month or on a
 * day that MonthDayResolver finds from a type and a name. The constructors chain down to the
 * eleven-argument one, filling in a timestamp id, the name FILE, interval -1 and run-once false as
 * needed. Hour, minute and a third value (hours until the end, -1 for none) are parsed into the
 * inherited timeSlots triple. getTypeDescription turns all this into a ScheduleEntry, and clone
 * and equals cover every stored field.
 */
package com.ixdaria.obc;

import java.util.Calendar;
import java.util.Date;

public class MonthlySchedule extends BackupSchedule2
{

	public static final String[] DAY_NAMES =
	{ "Day", "Weekday", "Weekend", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	
	public static final String[] ORDINAL_NAMES =
	{ "First", "Second", "Third", "Fourth", "Last" };

	private String scheduleId;
	private String description;
	private int dayOfMonth;
	private String dayName;
	private String dayType;

	public MonthlySchedule()
	{
		// Day of month 1 is positive, so the default schedule takes the fixed-day branch at 08:00
		// with no end time.
		this("Monthly-Schedule", "1", "First", "Friday", "8", "0", "-1");
	}

	public MonthlySchedule(String scheduleName, String dayOfMonth, String whichNth, String dayName, String hour, String minute, String additional)
	{
		this(scheduleName, dayOfMonth, whichNth, dayName, hour, minute, additional, "FILE");
	}

	public MonthlySchedule(String scheduleName, String dayOfMonth, String whichNth, String dayName, String hour, String minute, String additional, String name)
	{
		this(Long.toString(System.currentTimeMillis()), scheduleName, dayOfMonth, whichNth, dayName, hour, minute, additional, name);
	}

	/**
	 * The third and fourth strings land in the next constructor's dayName and dayType slots, so
	 * whichNth is stored as dayName and dayName as dayType. With the defaults, dayName becomes
	 * First and dayType Friday.
	 */
	public MonthlySchedule(String scheduleId, String scheduleName, String dayOfMonth, String whichNth, String dayName, String hour, String minute, String additional, String name)
	{
		this(scheduleId, scheduleName, dayOfMonth, whichNth, dayName, hour, minute, additional, name, -1, false);
	}

	public MonthlySchedule(String scheduleId, String description, String dayOfMonth, String dayName, String dayType, String hour, String minute, String additional, String name, int intervalMin, boolean isRunOnce)
	{
		super(name, intervalMin, isRunOnce);
		this.scheduleId = scheduleId;
		this.description = description;
		// Integer.parseInt throws NumberFormatException on a non-numeric day, hour, minute or
		// third value.
		this.dayOfMonth = Integer.parseInt(dayOfMonth);
		this.dayName = dayName;
		this.dayType = dayType;

		timeSlots = new IntTriple();
		timeSlots.setFirst(Integer.parseInt(hour));
		timeSlots.setSecond(Integer.parseInt(minute));
		timeSlots.setThird(Integer.parseInt(additional));
	}
	
	

	public final void setTimeOfDay(IntTriple time)
	{
		this.timeSlots = time;
	}

	public final IntTriple getTimeOfDay()
	{
		return timeSlots;
	}
	
	public final void setDayOfMonth(int dayOfMonth)
	{
		this.dayOfMonth = dayOfMonth;
	}
	
	public final int getDayOfMonth()
	{
		return dayOfMonth;
	}

	public final void setDayName(String dayName)
	{
		this.dayName = dayName;
	}

	public final String getDayName()
	{
		return dayName;
	}

	public final void setDayType(String type)
	{
		this.dayType = type;
	}

	public final String getDayType()
	{
		return dayType;
	}

	public final void setScheduleId(String scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public final String getId()
	{
		return scheduleId;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	public final String getDisplayName()
	{
		return description;
	}

	public final String toString()
	{
		return description;
	}

	public final ScheduleEntry getTypeDescription()
	{
		int hour = timeSlots.getFirst();
		int minute = timeSlots.getSecond();
		int endTime = timeSlots.getThird();
		
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		long curTime = cal.getTime().getTime();

		// Fixed-day branch: the day and time are set in the current month. If that moment has
		// passed, the current month's length in days is added. For example, on 20 January a
		// day-15, 08:00 schedule first gives 15 January, and adding 31 days gives 15 February
		// 08:00. month + 1 converts Calendar's 0-based month for DateUtil.
		if (dayOfMonth > 0)
		{
			Calendar c = Calendar.getInstance();
			// Calendar's default lenient mode rolls a day past the month's end into the next
			// month, so day 31 in April gives 1 May.
			c.set(Calendar.DATE, dayOfMonth);
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long startTime = c.getTime().getTime();
			if (startTime < curTime)
			{
				startTime += (long)DateUtil.getDaysInMonth(month + 1, year) * 24 * 60 * 60 * 1000;
			}
			// An end value of 2 adds 2 * 3,600,000 = 7,200,000 ms to the start; -1 stays -1.
			long endTimes = endTime == -1 ? -1 : startTime + 60*60*1000L*endTime ;
			return new ScheduleEntry(getId(), getDisplayName(), startTime, endTimes, getName(), super.hasInterval);
		}
		else
		{
			// Resolver branch: a result of -1 yields null. Otherwise the time of day is added to
			// the resolved day, so 08:00 adds 480 * 60,000 = 28,800,000 ms.
			MonthDayResolver c = new MonthDayResolver(this, month, year);
			long d = c.resolveDate(dayType, dayName);
			if (d == -1)
				return null;
			long startTimes = d + (60L * hour + minute) * 60 * 1000;
			Date date = new Date(startTimes);
			if (startTimes < curTime)
			{
				// If the run has already passed, the next month is resolved instead, with December
				// (11) wrapping to January of the following year.
				if (month == 11)
				{
					month = 0;
					year++;
				}
				else
				{
					month++;
				}
				c = new MonthDayResolver(this, month, year);
				d = c.resolveDate(dayType, dayName);
				if (d == -1)
					return null;
				startTimes = d + (60L * hour + minute) * 60 * 1000;
			}
			long endTimes = endTime == -1 ? -1 : startTimes + 60*60*1000L*endTime ;
			return new ScheduleEntry(getId(), getDisplayName(), startTimes, endTimes, getName(), super.hasInterval);
		}
	}

	/**
	 * Passes the fields in the order the eleven-argument constructor stores them, so the copy
	 * keeps the same id rather than getting a new timestamp.
	 */
	public final Object clone()
	{
		return new MonthlySchedule(scheduleId, description, Integer.toString(dayOfMonth), dayName, dayType, Integer.toString(timeSlots.getFirst()), Integer.toString(timeSlots.getSecond()), Integer
				.toString(timeSlots.getThird()), getName(), intervalMinutes, isRunOnce());
	}
	
	/**
	 * Compares every stored field, id included, so two schedules that differ only in id are
	 * unequal.
	 */
	public final boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof MonthlySchedule))
			return false;
		MonthlySchedule schedule = (MonthlySchedule) obj;
		return scheduleId.equals(schedule.getId()) && description.equals(schedule.getDisplayName()) && dayOfMonth == schedule.getDayOfMonth() && dayName.equals(schedule.getDayName()) && dayType.equals(schedule.getDayType())
				&& timeSlots.equals(schedule.getTimeOfDay())
				&& this.getName().equals(schedule.getName())
				&& intervalMinutes == schedule.getIntervalMinutes()
				&& this.isRunOnce() == schedule.isRunOnce();
	}
}
