package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The days of one month, for finding the day a MonthlySchedule2 rule names by a day name
 * (MonthlySchedule2.dayNames) and an ordinal (MonthlySchedule2.weekOrdinals).
 */
public class MonthWeeks {
  private final ArrayList days = new ArrayList();

  /**
   * month is 0 for January, as Calendar counts.
   */
  public MonthWeeks(MonthlySchedule2 schedule, int month, int year) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(year, month, 1);
    while (c.get(Calendar.MONTH) == month) {
      days.add(new MonthDay(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK)));
      c.add(Calendar.DATE, 1);
    }
  }

  public final MonthDay getLastDay() {
    return (MonthDay) days.get(days.size() - 1);
  }

  /**
   * Returns the day the ordinal ("First" to "Fourth", or "Last") and the day name ("Day",
   * "Weekday", "Weekend" or a weekday name) give. Unknown names throw IllegalArgumentException.
   */
  public final MonthDay findDay(String dayName, String ordinal) {
    int place = indexOf(MonthlySchedule2.weekOrdinals, ordinal);
    int kind = indexOf(MonthlySchedule2.dayNames, dayName);
    if (place < 0 || kind < 0) {
      throw new IllegalArgumentException("Unknown day '" + ordinal + " " + dayName + "'");
    }
    MonthDay found = null;
    int count = 0;
    for (int i = 0; i < days.size(); i++) {
      MonthDay day = (MonthDay) days.get(i);
      if (isKind(day.getDayOfWeek(), kind)) {
        found = day;
        // "Last" keeps looking to the end of the month
        if (place < 4 && count++ == place) {
          return found;
        }
      }
    }
    if (place == 4 && found != null) {
      return found;
    }
    throw new IllegalArgumentException("No day '" + ordinal + " " + dayName + "'");
  }

  private static boolean isKind(int dayOfWeek, int kind) {
    boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    switch (kind) {
      case 0:
        return true;
      case 1:
        return !weekend;
      case 2:
        return weekend;
      default:
        // dayNames[3] is Sunday, Calendar.SUNDAY is 1
        return dayOfWeek == kind - 2;
    }
  }

  private static int indexOf(String[] names, String name) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }
}
