/*
 * Holds a backup schedule as mutable fields: timestamp, name, frequency text, retention count,
 * start time text, one flag per weekday, and month, day, hour and year. The no-argument
 * constructor delegates defaults to the full constructor. equals compares all sixteen fields, and
 * clone rebuilds a copy through the same constructor.
 */
package com.ixdaria.backup;

import java.util.Calendar;

public class ScheduleSettings
{
	private long timestamp;
	private String name;
	private String frequency;
	private int retentionCount;
	private String startTime;
	private boolean monday;
	private boolean tuesday;
	private boolean wednesday;
	private boolean thursday;
	private boolean friday;
	private boolean saturday;
	private boolean sunday;
	/**
	 * Month, day, hour and year are stored as given, with no range check in any constructor or
	 * setter.
	 */
	private int month;
	private int day;
	private int hour;
	private int year;

	public ScheduleSettings()
	{
		// The defaults are the current time as timestamp, an empty name and start time, frequency
		// DAILY, retention 7, no weekday selected, month, day and hour 1, and the current calendar
		// year.
		this(System.currentTimeMillis(), "", "DAILY", 7, "", false, false, false, false, false, false, false, 1, 1, 1, Calendar.getInstance().get(Calendar.YEAR));
	}

	/**
	 * The weekday parameters run sunday through thursday, then saturday before friday. Callers
	 * must therefore pass saturday eleventh and friday twelfth. Each value is stored unchecked.
	 */
	public ScheduleSettings(long timestamp, String name, String frequency, int retentionCount,
	                        String startTime, boolean sunday, boolean monday, boolean tuesday,
	                        boolean wednesday, boolean thursday, boolean saturday, boolean friday,
	                        int month, int day, int hour, int year)
	{
		this.timestamp = timestamp;
		this.name = name;
		this.frequency = frequency;
		this.retentionCount = retentionCount;
		this.startTime = startTime;
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
		this.sunday = sunday;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.year = year;
	}

	public final void setYear(int year)
	{
		this.year = year;
	}

	public final int getYear()
	{
		return year;
	}

	public final void setHour(int hour)
	{
		this.hour = hour;
	}

	public final int getHour()
	{
		return hour;
	}

	public final void setDay(int day)
	{
		this.day = day;
	}

	public final int getDay()
	{
		return day;
	}

	public final void setMonth(int month)
	{
		this.month = month;
	}

	public final int getMonth()
	{
		return month;
	}

	public final void setSunday(boolean sunday)
	{
		this.sunday = sunday;
	}

	public final boolean isSunday()
	{
		return sunday;
	}

	public final void setSaturday(boolean saturday)
	{
		this.saturday = saturday;
	}

	public final boolean isSaturday()
	{
		return saturday;
	}

	public final void setFriday(boolean friday)
	{
		this.friday = friday;
	}

	public final boolean isFriday()
	{
		return friday;
	}

	public final void setThursday(boolean thursday)
	{
		this.thursday = thursday;
	}

	public final boolean isThursday()
	{
		return thursday;
	}

	public final void setWednesday(boolean wednesday)
	{
		this.wednesday = wednesday;
	}

	public final boolean isWednesday()
	{
		return wednesday;
	}

	public final void setTuesday(boolean tuesday)
	{
		this.tuesday = tuesday;
	}

	public final boolean isTuesday()
	{
		return tuesday;
	}

	public final void setMonday(boolean monday)
	{
		this.monday = monday;
	}

	public final boolean isMonday()
	{
		return monday;
	}

	public final void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public final String getStartTime()
	{
		return startTime;
	}

	public final void setRetentionCount(int retentionCount)
	{
		this.retentionCount = retentionCount;
	}

	public final int getRetentionCount()
	{
		return retentionCount;
	}

	public final void setFrequency(String frequency)
	{
		this.frequency = frequency;
	}

	public final String getFrequency()
	{
		return frequency;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final String getName()
	{
		return name;
	}

	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Returns false for null or another type. Otherwise every field must match, with strings
	 * compared by equals, so two schedules that differ only in timestamp are unequal.
	 */
	public final boolean equals(Object obj)
	{
		if ((obj == null) || (!(obj instanceof ScheduleSettings)))
		{
			return false;
		}

		ScheduleSettings rhs = (ScheduleSettings)obj;

		return (timestamp == rhs.getTimestamp()) &&
			   (name.equals(rhs.getName())) &&
			   (frequency.equals(rhs.getFrequency())) &&
			   (retentionCount == rhs.getRetentionCount()) &&
			   (startTime.equals(rhs.getStartTime())) &&
			   (sunday == rhs.isSunday()) &&
			   (monday == rhs.isMonday()) &&
			   (tuesday == rhs.isTuesday()) &&
			   (wednesday == rhs.isWednesday()) &&
			   (thursday == rhs.isThursday()) &&
			   (friday == rhs.isFriday()) &&
			   (saturday == rhs.isSaturday()) &&
			   (month == rhs.getMonth()) &&
			   (day == rhs.getDay()) &&
			   (hour == rhs.getHour()) &&
			   (year == rhs.getYear());
	}

	/**
	 * Passes saturday before friday to match the constructor order, so each weekday flag lands in
	 * its own field and the copy equals the original.
	 */
	public final Object clone()
	{
		return new ScheduleSettings(timestamp, name, frequency, retentionCount, startTime, sunday, monday,  tuesday, wednesday, thursday, saturday, friday, month, day, hour, year);
	}
}
