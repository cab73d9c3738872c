package com.ixdaria.obc;

import java.util.Calendar;

/**
 * Runs on the selected days of the week at a fixed time. Days are numbered 0 (Sunday) to 6
 * (Saturday). timeSlots holds hour (first), minute (second) and duration in hours (third); a
 * duration of -1 means no stop time.
 */
public class WeeklySchedule2 extends BackupSchedule2 {

	private String scheduleId;
	private String name2;
	private boolean[] days;

	public WeeklySchedule2()
	{
		// Every day at 21:00, with no stop time.
		this("Weekly-Schedule", true, true, true, true, true, true, true, "21", "0", "-1");
	}

	public WeeklySchedule2(	String sName,
							boolean sun, boolean mon, boolean tue, boolean wed,
							boolean thu, boolean fri, boolean sat,
							String sHour,
							String sMinute,
							String sPeriod	)
	{
		this(sName, sun, mon, tue, wed, thu, fri, sat, sHour, sMinute, sPeriod, "FILE");
	}

	public WeeklySchedule2(	String sName,
							boolean sun, boolean mon, boolean tue, boolean wed,
							boolean thu, boolean fri, boolean sat,
							String sHour,
							String sMinute,
							String sPeriod,
							String sTypeName	)
	{
		this(Long.toString(System.currentTimeMillis()), sName, sun, mon, tue, wed, thu, fri, sat,
			sHour, sMinute, sPeriod, sTypeName);
	}

	public WeeklySchedule2(	String scheduleId,
							String sName,
							boolean sun, boolean mon, boolean tue, boolean wed,
							boolean thu, boolean fri, boolean sat,
							String sHour,
							String sMinute,
							String sPeriod,
							String sTypeName	)
	{
		super(sTypeName, -1, false);

		this.scheduleId = scheduleId;
		name2 = sName;
		days = new boolean[] { sun, mon, tue, wed, thu, fri, sat };

		timeSlots = new IntTriple(Integer.parseInt(sHour), Integer.parseInt(sMinute), Integer.parseInt(sPeriod));
	}

	public final void setId(String scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public final String getId()
	{
		return scheduleId;
	}

	public final String getDisplayName()
	{
		return name2;
	}

	public final void setInterval(int minutes)
	{
		intervalMinutes = minutes;
	}

	public final int getInterval()
	{
		return intervalMinutes;
	}

	public final void addDay(int day)
	{
		days[day] = true;
	}

	public final void removeDay(int day)
	{
		days[day] = false;
	}

	public final boolean isDaySelected(int day)
	{
		return days[day];
	}

	public final void setTime(IntTriple time)
	{
		this.timeSlots = time;
	}

	public final IntTriple getTime()
	{
		return timeSlots;
	}

	public final String toString()
	{
		return name2;
	}

	/**
	 * The next run is the first selected day, from today on, whose hour:minute has not passed; a
	 * time equal to now counts. With no day selected the next run is -1. The stop time is the next
	 * run plus the duration in hours, or -1.
	 */
	public final ScheduleEntry getTypeDescription()
	{
		int duration = timeSlots.getThird();
		long now = System.currentTimeMillis();
		long nextRunTime = -1;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, timeSlots.getFirst());
		cal.set(Calendar.MINUTE, timeSlots.getSecond());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Eight days: today's time may have passed while today is the only selected day.
		for (int i = 0; i < 8; i++)
		{
			if (days[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY] && cal.getTimeInMillis() >= now)
			{
				nextRunTime = cal.getTimeInMillis();
				break;
			}
			cal.add(Calendar.DATE, 1);
		}

		long stopTime = (duration == -1 || nextRunTime == -1) ? -1 : (nextRunTime + duration * 3600000L);

		return
		new ScheduleEntry(
		getId(),
		getDisplayName(),
		nextRunTime,
		stopTime,
		getName(),
		hasInterval);
	}
}
