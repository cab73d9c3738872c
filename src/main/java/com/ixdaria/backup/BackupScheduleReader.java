package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.CustomSchedule;
import com.ixdaria.obc.DailySchedule;
import com.ixdaria.obc.MonthlySchedule;
import com.ixdaria.obc.ScheduleEntry;

import java.util.Calendar;

import org.w3c.dom.Element;

/**
 * Works out the next run of a schedule of the profile (a DAILY_SCHEDULE, WEEKLY_SCHEDULE,
 * MONTH_SCHEDULE or CUSTOM_SCHEDULE element: HOUR, MINUTE, DURATION in hours or -1, BACKUP_TYPE,
 * BACKUP_INTERVAL in minutes or -1) with the schedule classes of the client.
 */
public class BackupScheduleReader implements BackupSet.ScheduleReader
{
    private static final String[] weekDays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

    public final ScheduleEntry nextRun(Element s)
    {
        String kind = s.getNodeName();
        String id = s.getAttribute("ID");
        String name = s.getAttribute("NAME");
        String hour = value(s, "HOUR", "0");
        String minute = value(s, "MINUTE", "0");
        String duration = value(s, "DURATION", "-1");
        String type = value(s, "BACKUP_TYPE", "FILE");
        int interval = Integer.parseInt(value(s, "BACKUP_INTERVAL", "-1"));
        if ("DAILY_SCHEDULE".equals(kind))
            return new DailySchedule(id, name, hour, minute, duration, type, interval, false).getTypeDescription();
        if ("MONTH_SCHEDULE".equals(kind))
            return new MonthlySchedule(id, name, value(s, "DATE", "0"), s.getAttribute("OCCURRENCE"), s.getAttribute("CRITERIA"),
                                       hour, minute, duration, type).getTypeDescription();
        if ("CUSTOM_SCHEDULE".equals(kind))
            return new CustomSchedule(id, name, s.getAttribute("DATE"), hour, minute, duration, type, interval, false).getTypeDescription();
        if (!"WEEKLY_SCHEDULE".equals(kind))
            return null;

        // the daily run at that time, on the next day of the week the schedule has
        ScheduleEntry daily = new DailySchedule(id, name, hour, minute, duration, type, interval, false).getTypeDescription();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(daily.time);
        for (int days = 0; days < 7; days++, c.add(Calendar.DATE, 1))
        {
            if ("Y".equals(s.getAttribute(weekDays[c.get(Calendar.DAY_OF_WEEK) - 1])))
            {
                long start = c.getTimeInMillis();
                return new ScheduleEntry(daily.id, daily.name, start, daily.endTime < 0 ? -1 : start + daily.endTime - daily.time,
                                         daily.backupType, daily.forced);
            }
        }
        return null;
    }

    /** The attribute, or the default when it is empty. */
    private static final String value(Element e, String name, String dflt)
    {
        String v = e.getAttribute(name).trim();
        return v.length() == 0 ? dflt : v;
    }
}
