package com.ixdaria.obc;

import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

/**
 * A list of weekly time windows, each with its own value, looked up by the current time of the week.
 */
public class TimeWindowSchedule
{

  private Vector windows;

  public TimeWindowSchedule()
  {
    windows = new Vector(5);
  }

  /**
   * Adds a specific time window to the schedule.
   */
  public final void addWindow(ScheduleTime time)
  {
    windows.add(time);
  }

  /**
   * Returns the time windows for this schedule.
   */
  public final Collection getWindows()
  {
    return windows;
  }

  /**
   * Returns the smallest expiry time of the windows of the given kind that contain the current time of the week, or -1 if there is none.
   */
  public final long getNextRunTime(byte currentHour)
  {
    // Get todays date
    Calendar today = Calendar.getInstance();
    
    // Time of the week TODAY
    int today_times = toMinutesOfWeek(today.get(Calendar.DAY_OF_WEEK), today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
    
    // The lowest value found so far
    long nextTimeWindow = Long.MAX_VALUE;
    
    for (int i = 0; i < windows.size(); i++)
    {
      // Get the current time specified
      ScheduleTime current = (ScheduleTime) windows.get(i);
      // Only windows whose hour field equals currentHour are considered.
      if (current.hour != currentHour)
      {
        continue;
      }
      
      int start_times = toMinutesOfWeek(current.minute, current.second, current.dayOfWeek);
      int end_times = toMinutesOfWeek(current.dayOfMonth, current.monthOfYear, current.endMinute);
      
      // A window matches when the time lies between start and end, when it wraps past the end of
      // the week (start after end) and the time is after start or before end, or when start equals
      // end, which matches any time.
      if (!((start_times <= today_times && today_times <= end_times) || (start_times > end_times && (end_times > today_times || today_times > start_times)) || (start_times == end_times)))
      {
        // The current time is outside this window
        continue;
      }
      
      nextTimeWindow = Math.min(current.expiryTime, nextTimeWindow);
    }
    
    // Long.MAX_VALUE means no window matched; it is never returned.
    if (nextTimeWindow == Long.MAX_VALUE)
    {
      // No windows found at this time
      return -1;
    }
    else
    {
      return nextTimeWindow;
    }
  }

  /**
   * Converts a day, hour and minute to the minute of the week.
   */
  private final static int toMinutesOfWeek(int days, int hours, int minutes)
  {
    // Example: days 2, hours 3, minutes 15 gives (2*24+3)*60+15 = 3075.
    return ((days * 24 + hours) * 60) + minutes;
  }
}
