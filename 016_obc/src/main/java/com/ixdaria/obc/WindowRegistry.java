/*
 * Keeps schedule entries and returns, for one type, the smallest delay among entries whose weekly
 * window holds the current time, or -1 if none does. getEntries hands out the stored Vector
 * itself.
 */
package com.ixdaria.obc;

import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

public class WindowRegistry
{
    private Vector entries = new Vector(5);

    public final void addEntry(ScheduleEntry entry)
    {
        entries.add(entry);
    }

    public final Collection getEntries()
    {
        return entries;
    }

    public final long getNextDelay(byte type)
    {
        Calendar c = Calendar.getInstance();

        // Calendar fields 7, 11 and 12 are day of week, hour and minute; day 2 at 09:30 gives
        // (2*24+9)*60+30 = 3450.
        int t = toMinutes(c.get(7), c.get(11), c.get(12));

        long d = Long.MAX_VALUE;

        //look for smallest delay which still applies.
        for(int i = 0; i < entries.size(); ++i)
        {
            ScheduleEntry se = (ScheduleEntry) entries.get(i);
            if(se.type == type)
            {
                int s = toMinutes(se.startDay, se.startHour, se.startMinute);
                int e = toMinutes(se.endDay, se.endHour, se.endMinute);

                // A window whose start lies after its end wraps the week; equal start and end
                // match any time.
                if((s <= t && t <= e) ||
                   (s > e && (e >= t || t >= s)) || //week wraparound
                   (s == e))
                    d = Math.min(se.delay, d);
            }
        }
        return d == Long.MAX_VALUE ? -1 : d;
    }

    private static final int toMinutes(int d, int h, int m)
    {
        return (d * 24 + h) * 60 + m;
    }
}
