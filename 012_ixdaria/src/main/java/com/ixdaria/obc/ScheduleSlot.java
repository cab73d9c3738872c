/*
 * A single schedule entry. It holds a name, a description, a start date string, and an hour,
 * minute and frequency kept in the inherited times triple; volume mode, retry count and deferred
 * are kept by the base class. The constructors chain down to the full one. getDueRun, getActiveRun
 * and getNextRun each compare the scheduled moment with the current time and return a
 * ScheduleRequest, or null when it does not apply. A frequency of -1 gives end time -1; otherwise
 * the end is the moment plus that many hours.
 */
package com.ixdaria.obc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduleSlot extends BaseSchedule
{
	private String name;
	private String description;
	private String startDate;

	public ScheduleSlot()
	{
		// Defaults are description Custom, today's date as yyyy-MM-dd in the US locale, 8:00,
		// frequency -1 and retry count -1.
		this("Custom", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), "8", "0", "-1", "-1");
	}

	public ScheduleSlot(String description, String startDate, String hour, String minute, String frequency, String retryCount)
	{
		this(description, startDate, hour, minute, frequency, "FILE", retryCount);
	}

	public ScheduleSlot(String description, String startDate, String hour, String minute, String frequency, String volumeMode, String retryCount)
	{
		// The name is the current millisecond count, so two slots built in the same millisecond
		// get the same name.
		this(String.valueOf(System.currentTimeMillis()) + "", description, startDate, hour, minute, frequency, volumeMode, retryCount);
	}

	public ScheduleSlot(String name, String description, String startDate, String hour, String minute, String frequency, String volumeMode, String retryCount)
	{
		// A non-numeric retryCount throws NumberFormatException; deferred starts false.
		this(name, description, startDate, hour, minute, frequency, volumeMode, Integer.parseInt(retryCount), false);
	}

	public ScheduleSlot(String name, String description, String startDate, String hour, String minute, String frequency, String volumeMode, int retryCount, boolean deferred)
	{
		super(volumeMode, retryCount, deferred);

		this.name = name;
		this.description = description;
		this.startDate = startDate;
		times = new IntTriple();
		// Hour, minute and frequency are parsed the same way, so bad text throws
		// NumberFormatException.
		times.setFirst(Integer.parseInt(hour));
		times.setSecond(Integer.parseInt(minute));
		times.setThird(Integer.parseInt(frequency));
	}

	public final IntTriple getTimes() { return times; }

	public final String getName() { return name; }

	public final String getDescription() { return description; }

	public final String getStartDate() { return startDate; }

	public final String toString() { return description; }

	/**
	 * The scheduled moment is the parsed midnight of startDate plus hour and minute. The request
	 * is returned only within the minute after that moment, both ends included, and starts at now.
	 * Example: 8:30 gives 510 minutes, which is 30600000 ms; a call 45 seconds later returns a
	 * request, and one 61 seconds later returns null.
	 */
	public final ScheduleRequest getDueRun()
	{
		ScheduleRequest sr = null;

		int hr = times.getFirst();
		int mi = times.getSecond();
		int fr = times.getThird();

		Date d = Calendar.getInstance().getTime();
		long now = d.getTime();
		Date d1 = DateUtil.parseDate(startDate + " 000000", "yyyy-MM-dd HHmmss", Locale.US);
		// The l suffixes make the arithmetic long, so large values cannot overflow int.
		long desiredTime = d1.getTime() + ((hr * 60l + mi) * 60l * 1000l);

		// due within one minute after the desired time
		if (desiredTime <= now && now <= desiredTime + 60000l)
		{
			if (fr == -1)
				sr = new ScheduleRequest(getName(), getDescription(), now, -1l, getVolumeMode(), runFlag);
			else
				sr = new ScheduleRequest(getName(), getDescription(), now, desiredTime + fr * 60l * 60l * 1000l, getVolumeMode(), runFlag);
		}
		return sr;
	}

	/**
	 * Like getDueRun, but the bounds are strict, so exactly at the moment this returns null. When
	 * fr is not -1 the request stays active until the end time, not for one minute only.
	 */
	public final ScheduleRequest getActiveRun()
	{
		ScheduleRequest sr = null;

		int hr = times.getFirst();
		int mi = times.getSecond();
		int fr = times.getThird();

		Date d = Calendar.getInstance().getTime();
		long now = d.getTime();
		Date d1 = DateUtil.parseDate(startDate + " 000000", "yyyy-MM-dd HHmmss", Locale.US);
		long desiredTime = d1.getTime() + ((hr * 60l + mi) * 60l * 1000l);

		if (fr == -1)
		{
			if (desiredTime < now && now < desiredTime + 60000l)
				sr = new ScheduleRequest(getName(), getDescription(), now, -1l, getVolumeMode(), runFlag);
		}
		else
		{
			{
				long toTime = desiredTime + fr * 60l * 60l * 1000l;
				if (desiredTime < now && now < toTime)
					sr = new ScheduleRequest(getName(), getDescription(), now, toTime, getVolumeMode(), runFlag);
			}
		}
		return sr;
	}

	/**
	 * Returns a request starting at the scheduled moment while that moment has not passed; after
	 * it passes, the same date, hour and minute give null.
	 */
	public final ScheduleRequest getNextRun()
	{
		ScheduleRequest sr = null;

		int hr = times.getFirst();
		int mi = times.getSecond();
		int fr = times.getThird();

		Date d = Calendar.getInstance().getTime();
		long now = d.getTime();
		Date d1 = DateUtil.parseDate(startDate + " 000000", "yyyy-MM-dd HHmmss", Locale.US);
		long desiredTime = d1.getTime() + ((hr * 60l + mi) * 60l * 1000l);

		// the desired time has already passed
		if (desiredTime < now)
			return sr;

		if (fr == -1)
			sr = new ScheduleRequest(getName(), getDescription(), desiredTime, -1l, getVolumeMode(), runFlag);
		else
		{
			long toTime = desiredTime + fr * 60l * 60l * 1000l;
			sr = new ScheduleRequest(getName(), getDescription(), desiredTime, toTime, getVolumeMode(), runFlag);
		}
		return sr;
	}

	/**
	 * Copies through the full constructor, so the copy gets its own IntTriple; runFlag is not
	 * among the copied values.
	 */
	public final Object clone() { return new ScheduleSlot(name, description, startDate, Integer.toString(times.getFirst()), Integer.toString(times.getSecond()), Integer.toString(times.getThird()), getVolumeMode(), retryCount, isDeferred()); }

	public final boolean equals(Object obj)
	{
		boolean equal = false;
		if (obj != null && obj instanceof ScheduleSlot)
		{
			ScheduleSlot ss = (ScheduleSlot)obj;
			// runFlag is not compared; name, description and startDate must be non-null because
			// equals is called on them.
			if (name.equals(ss.getName()) && description.equals(ss.getDescription()) && startDate.equals(ss.getStartDate()) && times.equals(ss.getTimes()) && getVolumeMode().equals(ss.getVolumeMode()) && retryCount == ss.getRetryCount() && isDeferred() == ss.isDeferred())
				equal = true;
		}

		return equal;
	}
}
