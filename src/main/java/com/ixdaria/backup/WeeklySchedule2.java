package com.ixdaria.backup;

/**
 * A schedule that runs on the selected days of the week at a given hour and minute. Days are
 * numbered 0 (Sunday) to 6 (Saturday). An interval of -1 means one run at that time.
 */
public class WeeklySchedule2 extends Schedule implements Cloneable
{
	private String id;
	private String description;
	private boolean[] days;

	public WeeklySchedule2(String description, boolean sun, boolean mon, boolean tue, boolean wed,
		boolean thu, boolean fri, boolean sat, String hour, String minute, String interval)
	{
		this(Long.toString(System.currentTimeMillis()), description, sun, mon, tue, wed, thu, fri, sat,
			hour, minute, interval, "FILE");
	}

	public WeeklySchedule2(String description, boolean sun, boolean mon, boolean tue, boolean wed,
		boolean thu, boolean fri, boolean sat, String hour, String minute, String interval, String backupType)
	{
		this(Long.toString(System.currentTimeMillis()), description, sun, mon, tue, wed, thu, fri, sat,
			hour, minute, interval, backupType);
	}

	/**
	 * @param backupType	what the schedule backs up, e.g. "FILE", "DATABASE" or "LOG"
	 */
	public WeeklySchedule2(String id, String description, boolean sun, boolean mon, boolean tue,
		boolean wed, boolean thu, boolean fri, boolean sat, String hour, String minute, String interval,
		String backupType)
	{
		super(backupType, Integer.parseInt(interval), false);
		this.id = id;
		this.description = description;
		this.days = new boolean[] { sun, mon, tue, wed, thu, fri, sat };
		this.scheduleTime = new IntTriple(Integer.parseInt(hour), Integer.parseInt(minute), 0);
	}

	public String getScheduleId()
	{
		return id;
	}

	public String getDescription()
	{
		return description;
	}

	public ScheduleType getScheduleType()
	{
		return ScheduleType.WEEKLY;
	}

	public boolean isDaySelected(int day)
	{
		return days[day];
	}

	/**
	 * A copy with its own day flags and time.
	 */
	public Object clone()
	{
		try
		{
			WeeklySchedule2 copy = (WeeklySchedule2) super.clone();
			copy.days = days.clone();
			copy.scheduleTime = new IntTriple(scheduleTime.getFirst(), scheduleTime.getSecond(), scheduleTime.getThird());
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
}
