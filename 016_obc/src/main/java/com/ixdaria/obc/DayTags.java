/*
 * Builds a set of string tags for one calendar date, along with its local-midnight timestamp. The
 * constructor computes both at once, and hasTag then answers membership queries. Each date carries
 * a day-of-week tag, a "Weekday" or "Weekend" tag, and "Day".
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Calendar;

class DayTags
{
    /**
     * calendarMonth is fed to Calendar.MONTH, so it is zero-based: 0 is January.
     */
    public DayTags(MonthlySchedule schedule, int dayOfMonth, int calendarMonth, int calendarYear)
    {
        owner = schedule;
        tags = new ArrayList(2);
        day = dayOfMonth;
        month = calendarMonth;
        year = calendarYear;
        computeTags();
    }

    /**
     * Calling this again appends the same tags a second time; hasTag still answers the same, since
     * it only tests membership.
     */
    public final void computeTags()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        // timeMillis is local midnight in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.getTime();
        timeMillis = calendar.getTime().getTime();
        // DAY_OF_WEEK is read after all fields are set, so the default lenient Calendar rolls over
        // out-of-range values such as day 32 before the weekday is picked.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY)
        {
            addTag("Weekend");
            addTag("Sunday");
        } else
        if (dayOfWeek == Calendar.MONDAY)
        {
            addTag("Weekday");
            addTag("Monday");
        } else
        if (dayOfWeek == Calendar.TUESDAY)
        {
            addTag("Weekday");
            addTag("Tuesday");
        } else
        if (dayOfWeek == Calendar.WEDNESDAY)
        {
            addTag("Weekday");
            addTag("Wednesday");
        } else
        if (dayOfWeek == Calendar.THURSDAY)
        {
            addTag("Weekday");
            addTag("Thursday");
        } else
        if (dayOfWeek == Calendar.FRIDAY)
        {
            addTag("Weekday");
            addTag("Friday");
        } else
        if (dayOfWeek == Calendar.SATURDAY)
        {
            addTag("Weekend");
            addTag("Saturday");
        }
        // "Day" is added for every date, after the two weekday tags.
        addTag("Day");
    }

    public final void addTag(String tag)
    {
        tags.add(tag);
    }

    public final boolean hasTag(String tag)
    {
        return tags.contains(tag);
    }

    public final long getTimeMillis()
    {
        return timeMillis;
    }

    private final MonthlySchedule owner;
    private ArrayList tags;
    private int day;
    private int month;
    private int year;
    private long timeMillis;
}
