package com.ixdaria.obcs;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One BACKUP_SET of the profile (attributes ID, NAME, TYPE, NOTES_INI) with its DAILY_SCHEDULE,
 * WEEKLY_SCHEDULE, MONTH_SCHEDULE and CUSTOM_SCHEDULE children. A schedule starts at HOUR:MINUTE
 * and its backup window lasts DURATION hours (-1: until the backup ends).
 */
public class BackupSetInfo
{
	private static final String[] weekDays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
	private static final String[] occurrences = { "First", "Second", "Third", "Fourth" };

	private Element set;

	public BackupSetInfo(Element set)
	{
		this.set = set;
	}

	public String getId()
	{ return set.getAttribute("ID"); }

	public String getName()
	{ return set.getAttribute("NAME"); }

	public String getType()
	{ return set.getAttribute("TYPE"); }

	/**
	 * The Lotus program folder: the folder of the set's notes.ini.
	 */
	public String getProgramPath() throws IOException
	{
		String ini = set.getAttribute("NOTES_INI");

		if ("".equals(ini))
		{ throw new IOException("No NOTES_INI in backup set " + getId()); }

		return new File(ini).getCanonicalFile().getParent();
	}

	/**
	 * The first schedule start in (from, to], or null when none falls there.
	 */
	public ScheduleEvent getDueEvent(long from, long to)
	{
		ScheduleEvent due = null;

		for (Node n = set.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{ continue; }

			Element s = (Element) n;
			long start = nextStart(s, from + 1);

			if (start < 0 || start > to || (due != null && due.scheduleId <= start))
			{ continue; }

			int duration = toInt(s.getAttribute("DURATION"), -1);
			long stopTime = (duration < 0) ? -1L : start + duration * 3600000L;
			due = new ScheduleEvent(start, s.getAttribute("NAME"), s.getAttribute("BACKUP_TYPE"), stopTime, false, "Y".equals(s.getAttribute("ENABLED_SKIP_BACKUP")));
		}

		return due;
	}

	/**
	 * The first start of schedule s at or after time after, looking up to 400 days ahead; -1 when
	 * there is none or s is no schedule.
	 */
	static long nextStart(Element s, long after)
	{
		String kind = s.getNodeName();

		if (!kind.endsWith("_SCHEDULE"))
		{ return -1L; }

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(after);
		c.set(Calendar.HOUR_OF_DAY, toInt(s.getAttribute("HOUR"), 0));
		c.set(Calendar.MINUTE, toInt(s.getAttribute("MINUTE"), 0));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		for (int i = 0; i < 400; i++, c.add(Calendar.DATE, 1))
		{
			if (c.getTimeInMillis() >= after && isRunDay(s, kind, c))
			{ return c.getTimeInMillis(); }
		}

		return -1L;
	}

	private static boolean isRunDay(Element s, String kind, Calendar c)
	{
		if ("DAILY_SCHEDULE".equals(kind))
		{ return true; }

		if ("WEEKLY_SCHEDULE".equals(kind))
		{ return "Y".equals(s.getAttribute(weekDays[c.get(Calendar.DAY_OF_WEEK) - 1])); }

		if ("CUSTOM_SCHEDULE".equals(kind))
		{ return s.getAttribute("DATE").equals(String.format("%1$tY-%1$tm-%1$td", c)); }

		if (!"MONTH_SCHEDULE".equals(kind))
		{ return false; }

		int date = toInt(s.getAttribute("DATE"), 0);

		if (date > 0)
		{ return c.get(Calendar.DAY_OF_MONTH) == date; }

		// The n-th (or last) day of the month that meets CRITERIA: Day, Weekday, Weekend or a day name.
		String criteria = s.getAttribute("CRITERIA");
		String occurrence = s.getAttribute("OCCURRENCE");

		if (!meets(criteria, c))
		{ return false; }

		int count = 0;
		boolean later = false;
		Calendar d = (Calendar) c.clone();

		for (d.set(Calendar.DAY_OF_MONTH, 1); d.get(Calendar.MONTH) == c.get(Calendar.MONTH); d.add(Calendar.DATE, 1))
		{
			if (!meets(criteria, d))
			{ continue; }

			if (d.get(Calendar.DAY_OF_MONTH) < c.get(Calendar.DAY_OF_MONTH))
			{ count++; }
			else if (d.get(Calendar.DAY_OF_MONTH) > c.get(Calendar.DAY_OF_MONTH))
			{ later = true; }
		}

		if ("Last".equals(occurrence))
		{ return !later; }

		return count < occurrences.length && occurrences[count].equals(occurrence);
	}

	private static boolean meets(String criteria, Calendar c)
	{
		int day = c.get(Calendar.DAY_OF_WEEK);
		boolean weekend = (day == Calendar.SATURDAY || day == Calendar.SUNDAY);

		if ("Day".equals(criteria))
		{ return true; }

		if ("Weekday".equals(criteria))
		{ return !weekend; }

		if ("Weekend".equals(criteria))
		{ return weekend; }

		return String.format(java.util.Locale.US, "%tA", c).equals(criteria);
	}

	static int toInt(String s, int dflt)
	{
		try
		{ return Integer.parseInt(s.trim()); }
		catch (NumberFormatException e)
		{ return dflt; }
	}
}
