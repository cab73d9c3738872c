/*
 * Base for schedules that carry a type, an enabled flag, an interval in minutes and a
 * ScheduleTime. calculateNextRunMillis finds the next slot after the current clock time on the
 * interval grid. It writes that slot's hour and minute into timeOfDay and returns it as
 * milliseconds after midnight.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class Schedule {
	private String type;
	protected int interval;
	protected ScheduleTime timeOfDay;
	protected boolean hasInterval = false, enabled = false;

	public abstract String getScheduleId();
	public abstract String getScheduleName();
	public abstract ScheduleDetail getDescription();

	public Schedule() {
		this("FILE");
	}

	public Schedule(String type) {
		this(type, -1, false);
	}

	public Schedule(String type, int interval, boolean hasInterval)
	{
		this.type = type;
		this.interval = interval;

		// hasInterval is true unless interval is -1.
		this.hasInterval = interval != -1;
	}

	public String getType() {
		return type;
	}

	public void setType(String s) {
		type = s;
	}

	public boolean isRepeating() {
		return false;
	}

	public void setEnabled(boolean flag) {
		enabled = flag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setInterval(int i) {
		interval = i;
	}

	public int getInterval() {
		return interval;
	}

	/**
	 * timeOfDay must be set before calling. Intervals under 60 step through minute slots within
	 * the hour; longer ones step through whole-hour slots from midnight using interval/60, so 90
	 * acts as 1 hour. Example: interval 15 at 10:37 gives slots 15, 30, 45, 60, picks 45 and
	 * returns (10*60+45)*60000 = 38,700,000.
	 */
	protected long calculateNextRunMillis()
	{
		long millis = 0L;

		// next time slot after the current hour and minute
		Calendar today		  = Calendar.getInstance();
		int actualHour  = today.get(Calendar.HOUR_OF_DAY);
		int actualMin   = today.get(Calendar.MINUTE);
		int hour		  = actualHour;
		int min			  = actualMin;

		if (interval < 60)
		{
			int newmin = 0;
			ArrayList minSlots = this.getMinuteSlots(interval);
			for(int i = 0; i < minSlots.size(); i++)
			{
				int tempMin = ((Integer) minSlots.get(i)).intValue();
				if (min < tempMin)
				{
					newmin = tempMin;
					break;
				}
			}

			// The last slot is always at least 60, so a pick always happens; reaching 60 rolls to
			// minute 0 of the next hour, wrapping 24 to 0.
			if (newmin >= 60)
			{
				newmin = 0;
				hour += 1;
				if (hour == 24) hour = 0;
			}

			min = newmin;
			millis = (hour*60+min)*60L*1000L;
			timeOfDay.setHour(hour);
			timeOfDay.setMinute(min);
		}
		else
		{
			int newhour = 0;
			ArrayList hourSlots = this.getHourSlots(interval);
			for(int i = 0; i < hourSlots.size(); i++) {
				int tempHour = ((Integer) hourSlots.get(i)).intValue();
				if (hour < tempHour)
				{
					newhour = tempHour;
					break;
				}
			}
			// Example: interval 120 at 23:xx picks slot 24, which becomes hour 0.
			if (newhour >= 24) newhour = newhour - 24;
			hour = newhour;

			min = 0;
			millis = (hour*60+min)*60L*1000L;
			timeOfDay.setHour(hour);
			timeOfDay.setMinute(min);
		}
		return millis;
	}

	private ArrayList getMinuteSlots(int interval)
	{
		ArrayList slots = new ArrayList();
		// A zero or negative interval becomes 60, so the only slot is 60 and the next run is the
		// next full hour.
		if (interval <= 0) interval = 60;
		for (int i = 0; i < 60; i += interval) {
			slots.add(new Integer(i + interval));
		}
		return slots;
	}

	private ArrayList getHourSlots(int interval) {
		ArrayList slots = new ArrayList();
		interval = interval/60;
		for (int i = 0; i < 24; i += interval) {
			slots.add(new Integer(i + interval));
		}

		return slots;
	}

	public String toString() {
		return "Schedule \""+getScheduleName()+"\" ID= "+getScheduleId()+" BackupInterval= "+getInterval()+" Backup Type = "+getType()+getDescription();
	}
}
