/*
 * An abstract backup schedule holding a name (the backup type, "FILE" by default) and an interval
 * in minutes. computeNextRunTime finds the next clock-aligned slot after the current local time.
 * Under 60 minutes the slots are multiples of the interval within the hour; otherwise they are
 * multiples of whole hours within the day. It stores the hour and minute in timeSlots and returns
 * the time as milliseconds since midnight. Subclasses supply the id, display name and type
 * description, and must set timeSlots before computeNextRunTime runs.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class BackupSchedule2
{

    private String name;

    protected int intervalMinutes;

    protected IntTriple timeSlots;

    protected boolean hasInterval = false;

    public abstract String getId();

    public abstract String getDisplayName();

    public abstract ScheduleEntry getTypeDescription();

    public BackupSchedule2()
    {
        this("FILE");
    }

    /**
     * @param backupSetName the backup type.
     */
    public BackupSchedule2(String backupSetName)
    {
        this(backupSetName, -1, false);
    }

    /**
     * Create a new BackupSchedule.
     * 
     * @param backupSetName the backup type.
     * @param intervalMinutes the backup interval, in minutes; -1 for none.
     * @param isRunOnce not used.
     */
    public BackupSchedule2(String backupSetName, int intervalMinutes, boolean isRunOnce)
    {
        this.name = backupSetName;
        this.intervalMinutes = intervalMinutes;

        // -1 is the "no interval" sentinel; any other value, including 0, counts as having an
        // interval.
        this.hasInterval = intervalMinutes != -1;
    }

    public final String getName()
    {
        return this.name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final boolean isRunOnce()
    {
        return false;
    }

    public final void setIntervalMinutes(int minutes)
    {
        this.intervalMinutes = minutes;
    }

    public final int getIntervalMinutes()
    {
        return this.intervalMinutes;
    }

    protected final long computeNextRunTime()
    {

        Calendar now = Calendar.getInstance();

        int hourNow = now.get(Calendar.HOUR_OF_DAY);
        int minuteNow = now.get(Calendar.MINUTE);

        long nextRunTime = 0L;

        // -1 and 0 also take this branch; their slot list is just [60], which gives the start of
        // the next hour.
        if (intervalMinutes < 60)
        {

            ArrayList minuteSlots;
            // With interval 15 at 10:20, the slots are 15, 30, 45 and 60, so the result is 10:30
            // and (600+30)*60000 = 37,800,000 ms. The last slot is always at least 60 and the
            // minute at most 59, so a slot is always found.
            int nextMinute = 0;
            minuteSlots = buildMinuteSlots(intervalMinutes);

            for (int i = 0; i < minuteSlots.size(); i++)
            {
                int slot = ((Integer) minuteSlots.get(i)).intValue();
                if (minuteNow < slot)
                {
                    nextMinute = slot;
                    break;
                }
            }

            int nextHour = hourNow;

            // At 10:50 the chosen slot is 60, which becomes 11:00; at 23:55 the hour wraps to 0.
            if (nextMinute >= 60)
            {
                nextHour++;
                if (nextHour == 24)
                {
                    nextHour = 0;
                }
                nextMinute -= 60;
            }
            // The result is relative to midnight, not an absolute timestamp; the 60L factor moves
            // the arithmetic into long.
            nextRunTime = (nextHour * 60 + nextMinute) * 60L * 1000L;
            timeSlots.setFirst(nextHour);
            timeSlots.setSecond(nextMinute);
        }
        else
        {

            ArrayList hourSlots;

            int nextHour = 0;

            // With interval 180 the slots are 3, 6, …, 24; at 22:xx the choice is 24, which wraps
            // to 0. The final slot is at least 24, above any hour, so one is always chosen.
            hourSlots = buildHourSlots(intervalMinutes);

            for (int i = 0; i < hourSlots.size(); i++)
            {

                int slot = ((Integer) hourSlots.get(i)).intValue();
                if (hourNow < slot)
                {
                    nextHour = slot;
                    break;
                }
            }

            if (nextHour >= 24)
            {
                nextHour -= 24;
            }

            nextRunTime = nextHour * 60 * 60L * 1000L;

            timeSlots.setFirst(nextHour);
            timeSlots.setSecond(0);
        }
        return nextRunTime;
    }

    private final ArrayList buildMinuteSlots(int intervalMinutes)
    {
        ArrayList mins = new ArrayList();
        int minSlot = 0;
        while (minSlot < 60)
        {
            // A non-positive interval is replaced by 60 so the loop ends after one step.
            minSlot += intervalMinutes > 0 ? intervalMinutes : 60;
            Integer intminSlot = new Integer(minSlot);
            mins.add(intminSlot);
        }
        return mins;
    }

    private final ArrayList buildHourSlots(int intervalMinutes)
    {
        ArrayList hours = new ArrayList();
        int hourSlot = 0;
        // Integer division, so 90 minutes schedules every 1 hour; this branch only runs with at
        // least 60 minutes, so the step is at least 1.
        int intervalHours = intervalMinutes / 60;
        // Schedule by hour - use clock time!
        while (hourSlot < 24)
        {
            hourSlot += intervalHours;
            Integer inthourSlot = new Integer(hourSlot);
            hours.add(inthourSlot);
        }
        return hours;
    }

    public String toString()
    {
        // The type description is appended directly after the name, with no separator.
        return "Schedule " +
                "\"" + getDisplayName() + "\" " +
                "ID= " + getId() + " " +
                "BackupInterval= " + getIntervalMinutes() + " " +
                "Backup Type = " + getName() +
                getTypeDescription();
    }

}
