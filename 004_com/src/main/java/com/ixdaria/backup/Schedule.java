package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base class for backup schedules.
 */
public abstract class Schedule 
{
  /** Hour and minute of the next scheduled run. */
  protected IntTriple scheduleTime;
  /** Backup Type (i.e. FILE or DELTA). */
  private String name;
  /** true if an interval other than -1 was given */
   protected boolean intervalSet = false;
  /** Backup interval in minutes. */
  protected int interval;

  public abstract String getScheduleId();
  
  public abstract String getDescription();
  
  public abstract ScheduleType getScheduleType();

  /**
   * Create an instance of schedule
   */
  public Schedule()
  {
    this("FILE");
  }

  /**
   * Create an instance of Schedule
   *
   * @param name of the schedule
   */
  public Schedule(String name)
  {
    this(name, -1, false); 
  }

  /**
   * Create an instance of Schedule
   *
   * @param name of the schedule
   * @param interval value.
   * @param unLimited unused
   */
  public Schedule(final String name, final int interval, final boolean unLimited)
  {
    this.name = name;
    this.interval = interval;

    // -1 means no interval was given; any other value, including 0, counts as set.
    intervalSet = (interval != -1 ? true : false);
  }

  /**
   * Get the name of this schedule
   *
   * @return Returns the name
   */
  public final String getName()
  {
    return name;
  }

  /**
   * Set the name of this schedule
   *
   * @param name The name to set.
   */
  public final void setName(final String name)
  {
    this.name = name;
  }

  /**
   * Check whether interval is unlimited
   *
   * @return always false
   */
  public final boolean isUnlimited()
  {
    return false;
  }

  /**
   * Set the backup interval/period.
   *
   * @param interval
   */
  public final void setInterval(final int interval)
  {
    this.interval = interval;
  }

  /**
   * Get the backup interval/period.
   *
   * @return Returns interval period for current backup.
   */
  public final int getInterval()
  {
    return interval;
  }

  /**
   * Calculates the next run from the current time and the backup interval and stores its hour
   * and minute in the schedule time. Does not take into account previous runs.
   *
   * @return time of day of the next run, in milliseconds since midnight
   */
  protected final long nextRunDelay()
  {
    Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    long delay = 0L;

    // Intervals under an hour pick the next minute slot in the current hour; longer ones pick the
    // next hour slot in the day.
    if (interval < 60)
    {
      int nextMinute = 0;
      ArrayList minutePlaces = minuteSlots(interval);

      for (int i = 0; i < minutePlaces.size(); i++)
      {
        int slot = ((Integer) minutePlaces.get(i)).intValue();

        if (minutes < slot)
        {
          nextMinute = slot;
          break;
        }
      }

      // A slot of 60 or more rolls over into the next hour, and hour 24 wraps to 0.
      // Example: interval 15 at 10:50 gives slots 15, 30, 45, 60, so the next run is 11:00 and the
      // result is (11*60+0)*60*1000 = 39,600,000 ms.
      if (nextMinute >= 60)
      {
        hour++;
        if (hour == 24)
        {
          // wrap past midnight
          hour = 0;
        }
        nextMinute = nextMinute - 60;
      }

      delay = (((hour * 60) + nextMinute) * 60 * 1000);
      scheduleTime.setFirst(hour);
      scheduleTime.setSecond(nextMinute);
    }
    else
    {
      int nextHour = 0;
      ArrayList hourPlaces = hourSlots(interval);

      for (int i = 0; i < hourPlaces.size(); i++)
      {
        int slot = ((Integer) hourPlaces.get(i)).intValue();

        if (hour < slot)
        {
          nextHour = slot;
          break;
        }
      }

      // Example: interval 360 gives hour slots 6, 12, 18, 24; at 20:10 the slot 24 becomes hour 0
      // and the result is 0.
      if (nextHour >= 24)
      {
        nextHour = nextHour - 24;
      }

      delay = (nextHour * 60 * 60 * 1000);
      scheduleTime.setFirst(nextHour);
      scheduleTime.setSecond(0);
    }
    return delay;
  }

  /**
   * Returns arrays containing numbers to mark minutes of the hour at the specified minute interval.
   *
   * @param minuteIncrement minute interval
   * @return list array containing minute positions
   */
  private final ArrayList minuteSlots(int minuteIncrement)
  {
    // Slots are increments of the interval, ending with the first value that reaches or passes 60;
    // for 20 this gives 20, 40, 60.
    int n = 0;
    ArrayList minutePlaces = new ArrayList();

    while (n < 60)
    {
      n += minuteIncrement > 0 ? minuteIncrement : 60;
      minutePlaces.add(new Integer(n));
    }

    return minutePlaces;
  }

  /**
   * Returns arrays containing numbers to mark hours of the day at the specified minute interval.
   *
   * @param minuteIncrement minute interval
   * @return list array containing hour positions
   */
  private final ArrayList hourSlots(int minuteIncrement)
  {
    int n = 0;
    // The interval is cut down to whole hours, so 90 minutes gives steps of 1 hour.
    int hourIncrement = minuteIncrement / 60;
    ArrayList hourPlaces = new ArrayList();

    while (n < 24)
    {
      n += hourIncrement;
      hourPlaces.add(new Integer(n));
    }

    return hourPlaces;
  }

  public String toString()
  {
    return new StringBuffer().append("Schedule ").append("\"").append(getDescription()).append("\"")
                             .append(" ID= ").append(getScheduleId())
                             .append(" BackupInterval= ").append(getInterval())
                             .append(" Backup Type = ").append(getName())
                             .append(getScheduleType())
                             .toString();
  }
}
