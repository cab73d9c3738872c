package com.ixdaria.obc;

import java.util.Calendar;

import org.w3c.dom.Element;

/**
 * Runs on the selected days of the week at a fixed time. Days are numbered 0 (Sunday) to 6
 * (Saturday). timeSlots holds hour (first), minute (second) and duration in hours (third); a
 * duration of -1 means no stop time.
 */
public class WeeklySchedule2 extends BackupSchedule2 {

	private static final String[] dayNames = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	private String scheduleId;
	private String displayName;
	private boolean[] days;

	/** The WEEKLY_SCHEDULE element of a profile's backup set that this schedule is kept in, or null. */
	private Element element;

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
		displayName = sName;
		days = new boolean[] { sun, mon, tue, wed, thu, fri, sat };

		timeSlots = new IntTriple(Integer.parseInt(sHour), Integer.parseInt(sMinute), Integer.parseInt(sPeriod));
	}

	/**
	 * The schedule a profile's WEEKLY_SCHEDULE element holds (ID, NAME, SUN to SAT "Y"/"N", HOUR,
	 * MINUTE, BACKUP_TYPE, BACKUP_INTERVAL); each change is written back into the element. The time
	 * is on the 24-hour clock (third -1); the element keeps its DURATION.
	 */
	public WeeklySchedule2(Element element)
	{
		this(element.getAttribute("ID"), element.getAttribute("NAME"),
			"Y".equals(element.getAttribute("SUN")), "Y".equals(element.getAttribute("MON")),
			"Y".equals(element.getAttribute("TUE")), "Y".equals(element.getAttribute("WED")),
			"Y".equals(element.getAttribute("THU")), "Y".equals(element.getAttribute("FRI")),
			"Y".equals(element.getAttribute("SAT")),
			value(element, "HOUR", "0"), value(element, "MINUTE", "0"), "-1", value(element, "BACKUP_TYPE", "FILE"));
		intervalMinutes = Integer.parseInt(value(element, "BACKUP_INTERVAL", "-1"));
		this.element = element;
	}

	private static String value(Element element, String name, String dflt)
	{
		String v = element.getAttribute(name).trim();
		return v.length() == 0 ? dflt : v;
	}

	/**
	 * Keeps the schedule in the element from now on, writing it there at once.
	 */
	public final void bind(Element element)
	{
		this.element = element;
		store();
	}

	public final Element getElement()
	{
		return element;
	}

	private void store()
	{
		if (element == null)
		{
			return;
		}
		element.setAttribute("ID", scheduleId);
		element.setAttribute("NAME", displayName);
		for (int i = 0; i < days.length; i++)
		{
			element.setAttribute(dayNames[i], days[i] ? "Y" : "N");
		}
		element.setAttribute("HOUR", Integer.toString(timeSlots.getFirst()));
		element.setAttribute("MINUTE", Integer.toString(timeSlots.getSecond()));
		element.setAttribute("BACKUP_TYPE", getName());
		element.setAttribute("BACKUP_INTERVAL", Integer.toString(intervalMinutes));
	}

	public final void setId(String scheduleId)
	{
		this.scheduleId = scheduleId;
		store();
	}

	public final String getId()
	{
		return scheduleId;
	}

	public final String getDisplayName()
	{
		return displayName;
	}

	public final void setInterval(int minutes)
	{
		intervalMinutes = minutes;
		store();
	}

	public final int getInterval()
	{
		return intervalMinutes;
	}

	public final void addDay(int day)
	{
		days[day] = true;
		store();
	}

	public final void removeDay(int day)
	{
		days[day] = false;
		store();
	}

	public final boolean isDaySelected(int day)
	{
		return days[day];
	}

	public final void setTime(IntTriple time)
	{
		this.timeSlots = time;
		store();
	}

	public final IntTriple getTime()
	{
		return timeSlots;
	}

	public final String toString()
	{
		return displayName;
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
