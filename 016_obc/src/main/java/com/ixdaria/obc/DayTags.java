package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Tags for one calendar day: "Weekend" or "Weekday", the English day name, and always "Day".
 * hasTag needs an exact, case-sensitive match.
 */
class DayTags
{
    public DayTags(MonthlySchedule monthlyscheduleinfo, int i, int j, int k)
    {
        owner = monthlyscheduleinfo;
        tags = new ArrayList(2);
        day = i;
        month = j;
        year = k;
        // Calling computeTags again appends the tags a second time; hasTag results stay the same.
        computeTags();
    }

    public final void computeTags()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1, year);
        // Calendar months are zero-based, so month must be 0 for January. Out-of-range days roll
        // over into the next month under Calendar's default leniency.
        calendar.set(2, month);
        calendar.set(5, day);
        // Fields 11 to 14 are hour, minute, second and millisecond, so timeMillis is local
        // midnight in the default time zone.
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        calendar.getTime();
        timeMillis = calendar.getTime().getTime();
        // Field 7 is DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
        int i = calendar.get(7);
        if (i == 1)
        {
            addTag("Weekend");
            addTag("Sunday");
        } else
        if (i == 2)
        {
            addTag("Weekday");
            addTag("Monday");
        } else
        if (i == 3)
        {
            addTag("Weekday");
            addTag("Tuesday");
        } else
        if (i == 4)
        {
            addTag("Weekday");
            addTag("Wednesday");
        } else
        if (i == 5)
        {
            addTag("Weekday");
            addTag("Thursday");
        } else
        if (i == 6)
        {
            addTag("Weekday");
            addTag("Friday");
        } else
        if (i == 7)
        {
            addTag("Weekend");
            addTag("Saturday");
        }
        addTag("Day");
    }

    public final void addTag(String s)
    {
        tags.add(s);
    }

    public final boolean hasTag(String s)
    {
        return tags.contains(s);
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
