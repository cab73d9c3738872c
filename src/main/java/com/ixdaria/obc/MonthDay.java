package com.ixdaria.obc;

/**
 * One day of a month, as MonthWeeks gives it.
 */
public class MonthDay {
  private final int dayOfMonth;
  private final int dayOfWeek;

  /**
   * dayOfWeek counts as Calendar.DAY_OF_WEEK does (1 is Sunday).
   */
  public MonthDay(int dayOfMonth, int dayOfWeek) {
    this.dayOfMonth = dayOfMonth;
    this.dayOfWeek = dayOfWeek;
  }

  public final int getDayOfMonth() {
    return dayOfMonth;
  }

  public final int getDayOfWeek() {
    return dayOfWeek;
  }
}
