/*
 * Holds a once-a-day schedule: an id, a display name and an IntTriple of hour, minute and a
 * duration in hours, with type name, interval and run-once flag handed to BackupSchedule2. String
 * constructors parse their numbers and funnel into the full int constructor; shorter forms default
 * the id to the current time in milliseconds, the type to "FILE", the interval to -1 and runOnce
 * to false. getTypeDescription turns the triple into a ScheduleEntry holding the next run time in
 * epoch milliseconds and a stop time or -1.
 */
package com.ixdaria.obc;

import java.util.Calendar;

public class DailySchedule extends BackupSchedule2 {

	private String scheduleId;
	private String name2;
	
	public static long MILLIS_PER_MINUTE = 60000;
	public static long MILLIS_PER_HOUR = 3600000;
	
	public DailySchedule()
	{
		// Defaults to 21:00 with a duration of 11 under the name Daily-Schedule.
		this(	Long.toString(System.currentTimeMillis()), "Daily-Schedule", 21, 0, 11	);
	}

	public DailySchedule(	String sName, 
							String sHour, 
							String sMinute, 
							String sPeriod	)
	{
	    this(Long.toString(System.currentTimeMillis()), sName, sHour, sMinute, sPeriod, "FILE");
	}

	public DailySchedule(	String sName, 
							String sHour, 
							String sMinute, 
							String sPeriod, 
							String sTypeName	)
	{
	    this(Long.toString(System.currentTimeMillis()), sName, sHour, sMinute, sPeriod, sTypeName);
	}
	
	public DailySchedule(	String scheduleId,
	                        String sName, 
							String sHour, 
							String sMinute, 
							String sPeriod, 
							String sTypeName	)
	{
		// Integer.parseInt throws NumberFormatException for null or non-numeric hour, minute or
		// period text.
		this(
		scheduleId, 
		sName, 
		Integer.parseInt(sHour),
		Integer.parseInt(sMinute),
		Integer.parseInt(sPeriod),
		sTypeName,
		-1, 
		false
		);
	}
	
	public DailySchedule(String scheduleId, 
	                     String sName, 
						 String sHour, 
						 String sMinute, 
						 String sPeriod, 
						 String sTypeName,
						 int interval,
						 boolean runOnce	 
						)
	{
		this(
			 scheduleId,
		     sName, 
		     Integer.parseInt(sHour),
		     Integer.parseInt(sMinute),
		     Integer.parseInt(sPeriod),
		     sTypeName,
		     interval, 
		     runOnce
		     );
	}
	
	public DailySchedule(	String scheduleId,
	                        String sName, 
							int iHour, 
							int iMinute, 
							int iPeriod	)
	{
	    this(scheduleId, sName, iHour, iMinute, iPeriod, "FILE", -1, false);
	}
	
	public DailySchedule(String scheduleId, 
                         String sName, 
	                     int iHour, 
						 int iMinute, 
						 int iPeriod, 
						 String sTypeName,	
						 int interval,
						 boolean runOnce)
	{
		super(sTypeName, interval, runOnce);
		
		this.scheduleId = scheduleId;
		name2 = sName;
		
		timeSlots = new IntTriple();
		
		// With an interval other than -1, reset() is called in place of storing iHour and iMinute;
		// the period is stored either way.
		if(interval != -1)
		{
		    reset();
		}
		else
		{
		    timeSlots.setFirst(iHour);
		    timeSlots.setSecond(iMinute);
		}
		    
		timeSlots.setThird(iPeriod);
	}

	public final void setScheduleId(String scheduleId)
	{
	    this.scheduleId = scheduleId;
	}
	
	public final String getId()
	{
	    return scheduleId;
	}
	
	public final void setName3(String name)
	{
	    name2 = name;
	}
	
	public final String getDisplayName()
	{
		return name2;
	}
	
	/**
	 * Keeps the caller's IntTriple itself, so later changes to it change this schedule; getTiming
	 * likewise hands out the live triple.
	 */
	public final void setTiming(IntTriple timing)
	{
		this.timeSlots = timing;
	}
	
	public final IntTriple getTiming()
	{
		return timeSlots;
	}

	public final String toString()
	{
	    return name2;
	}
	
	public final ScheduleEntry getTypeDescription()
	{
		int duration = timeSlots.getThird();

		long nextRunTime = 0;
		long stopTime = 0;
		
		Calendar cal = Calendar.getInstance();
		// Milliseconds since local midnight, to whole seconds: 14:30:15 gives
		// ((14*60+30)*60+15)*1000 = 52,215,000.
		long now = 
		(((((cal.get(Calendar.HOUR_OF_DAY) * 60L)
		+ cal.get(Calendar.MINUTE)) * 60L)
		+ cal.get(Calendar.SECOND)) * 1000L);
		
		long timeGap = 
		(timeSlots.getFirst() * 60L + timeSlots.getSecond()) * 60L * 1000L - now;
		
		// A target already passed today moves to tomorrow: 09:00 is 32,400,000, the gap from
		// 14:30:15 is -19,815,000, and adding 86,400,000 gives 66,585,000; an exact match gives 0,
		// meaning now.
		if(timeGap < 0)
		{
		    timeGap += (24L * 60L * 60L * 1000L);
		}
		
		// The gap is added to the full current time, including the milliseconds dropped from now,
		// so the run lands up to 999 ms after the exact minute.
		nextRunTime = timeGap + cal.getTime().getTime();
		
		// A duration of -1 means no stop time; otherwise, e.g. 11 hours, the stop is 39,600,000 ms
		// after the next run.
		stopTime = (duration == -1) ? -1 : (nextRunTime + duration * 3600000l);

		return
		new ScheduleEntry(
		getId(),
		getDisplayName(),
		nextRunTime,
		stopTime,
		getName(),
		hasInterval);
	}

	public final void reset()
	{
		computeNextRunTime();
	}
	
	/**
	 * Rebuilds through the full int constructor, so when intervalMinutes is not -1 the copy's hour
	 * and minute come from reset() instead of this triple.
	 */
	public final Object clone()
	{
	    return
	    new DailySchedule(
	    scheduleId,
	    name2,
	    timeSlots.getFirst(),
	    timeSlots.getSecond(),
	    timeSlots.getThird(),
	    getName(),
	    intervalMinutes,
	    isRunOnce()
	    );
	}
	
	public final boolean equals(Object o)
	{
	    // Equality needs non-null scheduleId and name2 here, and matching id, name, triple, type
	    // name, interval and run-once flag.
	    if((o != null) && (o instanceof DailySchedule))
	    {
	        DailySchedule other = (DailySchedule)o;
	        
	        return
	        (scheduleId.equals(other.getId())
	        && name2.equals(other.getDisplayName())
	        && timeSlots.equals(other.getTiming()))
	        && (getName().equals(other.getName()))
	        && (intervalMinutes == other.getIntervalMinutes())
	        && (isRunOnce() == other.isRunOnce());
	    }
	    else
	    {
	        return false;
	    }
	}
	
}
