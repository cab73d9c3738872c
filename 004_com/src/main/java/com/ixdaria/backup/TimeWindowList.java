package com.ixdaria.backup;

import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

public class TimeWindowList
{
	private Vector entries = new Vector(5);
	
	public final void addEntry(TimeWindow entry)
	{
		entries.add(entry);
	}

	public final Collection getEntries()
	{
		return entries;
	}
	
	/**
	 * Get the smallest limit of the entries of the given type that cover the current time.
	 * @return the limit, or -1 if no entry covers the current time
	 */
	public final long getCurrentLimit(byte flags)
	{
		Calendar now = Calendar.getInstance();
		
		int cnow = toMinutes(now.get(Calendar.DAY_OF_WEEK), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		
		long min = Long.MAX_VALUE;
		for (int i=0; i<entries.size(); i++)
		{
			TimeWindow w = (TimeWindow)entries.get(i);
			// The type must match exactly; it is not tested as a bit mask.
			if (w.type == flags)
			{
				int c1 = toMinutes(w.startDay, w.startHour, w.startMinute);
				int c2 = toMinutes(w.endDay, w.endHour, w.endMinute);
				// Matches a plain window (start <= now <= end) or one that wraps past the end of
				// the week (start > end). A window whose start equals its end covers all times.
				if (c1<=cnow && cnow<=c2 || c1>c2 && (c2>=cnow || cnow>=c1) || c1 == c2)
				{
					min = Math.min(w.limit, min);
				}
			}
		}
		
		return min==Long.MAX_VALUE ? -1 : min;
	}
	
	/**
	 * Converts a day, hour, minute time into minutes so that it can be sequentially compared.
	 */
	private static final int toMinutes(int dayOfWeek, int hourOfDay, int minute)
	{
		// For example, day 2, 03:15 gives (24*2 + 3) * 60 + 15 = 3075.
		return (24*dayOfWeek + hourOfDay) * 60 + minute;
	}
}
