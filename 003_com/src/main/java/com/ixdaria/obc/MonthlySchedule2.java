/*
 * Stores a monthly rule plus one string per calendar month, and reports which value applies on a
 * given day of the current month. The rule is either a fixed day of the month, the last day, or an
 * ordinal weekday such as First Friday. getDayValue uses MonthWeeks to resolve the rule against
 * today's month and year.
 */
package com.ixdaria.obc;

import java.util.Calendar;

public class MonthlySchedule2
    extends AbstractBase {
  public static final String[] dayNames = {
      "Day", "Weekday", "Weekend", "Sunday", "Monday",
      "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
  public static final String[] weekOrdinals = {
      "First", "Second", "Third", "Fourth", "Last"
  };

  /**
   * Zero selects the ordinal-weekday rule and 32 selects the month's last day. Any other value is
   * used directly as the day of the month.
   */
  private int ruleType;
  private String ordinal;
  private String weekDay;
  /**
   * Indexed 0 for January through 11 for December, matching the zero-based Calendar.MONTH used in
   * getDayValue.
   */
  private String[] monthValues = new String[12];

  public MonthlySchedule2() {
    // The default is a weekday rule for the first Friday, with every month value empty.
    this("0", "First", "Friday", "", "", "", "", "", "", "", "", "", "", "", "");
  }

  public MonthlySchedule2(String ruleType, String ordinal, String weekDay,
                          String jan, String feb, String mac,
                          String apr, String may, String jun,
                          String jul, String aug, String sep,
                          String oct, String nov, String dec) {
    // Throws NumberFormatException when the rule type is not a decimal integer.
    this.ruleType = Integer.parseInt(ruleType);
    this.ordinal = ordinal;
    this.weekDay = weekDay;
    monthValues[0] = jan;
    monthValues[1] = feb;
    monthValues[2] = mac;
    monthValues[3] = apr;
    monthValues[4] = may;
    monthValues[5] = jun;
    monthValues[6] = jul;
    monthValues[7] = aug;
    monthValues[8] = sep;
    monthValues[9] = oct;
    monthValues[10] = nov;
    monthValues[11] = dec;
  }

  public final void setRuleType(int ruleType) {
    this.ruleType = ruleType;
  }

  public final int getRuleType() {
    return ruleType;
  }

  public final void setOrdinal(String ordinal) {
    this.ordinal = ordinal;
  }

  public final String getOrdinal() {
    return ordinal;
  }

  public final void setWeekDay(String weekDay) {
    this.weekDay = weekDay;
  }

  public final String getWeekDay() {
    return weekDay;
  }

  /**
   * Returns the live array, so writes through it change this schedule.
   */
  public final String[] getMonthValues() {
    return monthValues;
  }

  public final void setMonthValue(int index, String value) {
    monthValues[index] = value;
  }

  public final String getMonthValue(int index) {
    return monthValues[index];
  }

  /**
   * Example: with ruleType 15 and today in March, day 15 returns monthValues[2] and day 14 returns
   * "". With ruleType 32, only the day MonthWeeks reports as last matches. Any exception,
   * including one from MonthWeeks, also returns "".
   */
  public final String getDayValue(int day) {
    try {
      Calendar now = Calendar.getInstance();
      int currentMonth = now.get(Calendar.MONTH);
      int currentYear = now.get(Calendar.YEAR);
      MonthWeeks monthWeeks = new MonthWeeks(this, currentMonth, currentYear);

      if (ruleType != 0) {
        int dayOfMonth = ruleType;
        if (ruleType == 32) {
          dayOfMonth = monthWeeks.getLastDay().getDayOfMonth();
        }
        if (day == dayOfMonth) {
          return getMonthValue(currentMonth);
        }
        else {
          return "";
        }
      }
      else {
        // When the day matches, the weekday branch falls through to the shared return below.
        MonthDay monthDay = monthWeeks.findDay(weekDay, ordinal);
        if (day != monthDay.getDayOfMonth()) {
          return "";
        }
      }

      return getMonthValue(currentMonth);
    }
    catch (Exception ex) {
      return "";
    }
  }

  /**
   * Rebuilds through the string constructor, so ruleType round-trips via Integer.toString, and the
   * copy gets its own month array.
   */
  public final Object clone() {
    return new MonthlySchedule2(Integer.toString(ruleType), ordinal, weekDay,
                               monthValues[0], monthValues[1], monthValues[2],
                               monthValues[3], monthValues[4], monthValues[5],
                               monthValues[6], monthValues[7], monthValues[8],
                               monthValues[9], monthValues[10], monthValues[11]);
  }

  /**
   * Every field is compared, so two schedules that differ in any single month value are unequal.
   */
  public final boolean equals(Object object) {
    if ( (object == null) || !(object instanceof MonthlySchedule2)) {
      return false;
    }
    MonthlySchedule2 monthlySetting = (MonthlySchedule2)object;
    return ( (ruleType == monthlySetting.getRuleType()) &&
            ordinal.equals(monthlySetting.getOrdinal()) &&
            weekDay.equals(monthlySetting.getWeekDay()) &&
            monthValues[0].equals(monthlySetting.getMonthValue(0)) &&
            monthValues[1].equals(monthlySetting.getMonthValue(1)) &&
            monthValues[2].equals(monthlySetting.getMonthValue(2)) &&
            monthValues[3].equals(monthlySetting.getMonthValue(3)) &&
            monthValues[4].equals(monthlySetting.getMonthValue(4)) &&
            monthValues[5].equals(monthlySetting.getMonthValue(5)) &&
            monthValues[6].equals(monthlySetting.getMonthValue(6)) &&
            monthValues[7].equals(monthlySetting.getMonthValue(7)) &&
            monthValues[8].equals(monthlySetting.getMonthValue(8)) &&
            monthValues[9].equals(monthlySetting.getMonthValue(9)) &&
            monthValues[10].equals(monthlySetting.getMonthValue(10)) &&
            monthValues[11].equals(monthlySetting.getMonthValue(11)));

  }

}
