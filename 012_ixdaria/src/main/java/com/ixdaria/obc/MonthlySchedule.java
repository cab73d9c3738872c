package com.ixdaria.obc;

import java.util.Calendar;
import java.util.Date;

/**
 *
 * model wrapping a monthly backup schedule.
 *
 */
public class MonthlySchedule extends BaseSchedule {
  public static final String[] DAY_NAMES = { "Day", "Weekday", "Weekend",
      "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
      "Saturday" };

  public static final String[] ORDINAL_NAMES = { "First", "Second", "Third",
      "Fourth", "Last"  };

  private String key;
  private String label;

  private int dayOfMonth;

  private String weekdayName;

  private String occurrence;

  /**
   * construct a default monthly schedule on day 1 at 8:00.
   */
  public MonthlySchedule() {
    this("Monthly-Schedule", "1", "First", "Friday",
        "8", "0", "-1");
  }

  /**
   * construct a monthly schedule with the specific parameters.
   *
   * @param label  name of the schedule for display
   * @param dayOfMonth  day of a month
   * @param weekdayName  name of weekday
   * @param occurrence  which instance
   * @param hour  hour to run
   * @param min  minute of the hour
   * @param drift  variable drift for the starting hour
   */
  public MonthlySchedule(String label, String dayOfMonth, String weekdayName,
      String occurrence, String hour, String min, String drift) {
    this(label, dayOfMonth, weekdayName, occurrence, hour, min, drift, "FILE");
  }

  /**
   * construct a monthly schedule with the specific parameters.
   *
   * @param label  name of the schedule for display
   * @param dayOfMonth  day of a month
   * @param weekdayName  name of weekday
   * @param occurrence  which instance
   * @param hour  hour to run
   * @param min  minute of the hour
   * @param drift  variable drift for the starting hour
   * @param id  id type
   */
  public MonthlySchedule(String label, String dayOfMonth, String weekdayName,
      String occurrence, String hour, String min, String drift, String id) {
    this(Long.toString(System.currentTimeMillis()),
        label, dayOfMonth, weekdayName, occurrence, hour, min, drift, id);
  }

  /**
   * construct a monthly schedule with the specific parameters.
   *
   * @param key	key of this schedule
   * @param label  name of the schedule for display
   * @param dayOfMonth  day of a month
   * @param weekdayName  name of weekday
   * @param occurrence  which instance
   * @param hour  hour to run
   * @param min  minute of the hour
   * @param drift  variable drift for the starting hour
   * @param id  id type
   */
  public MonthlySchedule(String key, String label, String dayOfMonth, String weekdayName,
      String occurrence, String hour, String min, String drift, String id) {
    this(key, label, dayOfMonth, weekdayName, occurrence, hour, min, drift, id, -1, false);
  }

  /**
   * construct a monthly schedule with the specific parameters.
   *
   * @param key  key of this schedule
   * @param label  name of the schedule for display
   * @param dayOfMonth  day of a month
   * @param weekdayName  name of weekday
   * @param occurrence  which instance
   * @param hour  hour to run
   * @param min  minute of the hour
   * @param drift  variable drift for the starting hour
   * @param id  id type
   * @param index  index position
   * @param satellite  whether is satellite
   */
  public MonthlySchedule(String key, String label, String dayOfMonth, String weekdayName,
      String occurrence, String hour, String min, String drift, String id, int index, boolean satellite) {
    super(id, index, satellite);
    this.key = key;

    this.label = label;

    this.dayOfMonth = Integer.parseInt(dayOfMonth);

    this.weekdayName = weekdayName;

    this.occurrence = occurrence;

    this.timeOfDay = new IntTriple();

    this.timeOfDay.setFirst(Integer.parseInt(hour));
    this.timeOfDay.setSecond(Integer.parseInt(min));
    this.timeOfDay.setThird(Integer.parseInt(drift));
  }

  public final IntTriple getTimeOfDay() {
    return this.timeOfDay;
  }

  public final int getDayOfMonth() {
    return this.dayOfMonth;
  }

  public final String getWeekdayName() {
    return this.weekdayName;
  }

  public final String getOccurrence() {
    return this.occurrence;
  }

  public final String getKey() {
    return this.key;
  }

  public final String getLabel() {
    return this.label;
  }

  public final String toString() {
    return this.label;
  }

  public final ScheduleRequest getCurrentSlot() {
    // get hour
    int hour = this.timeOfDay.getFirst();
    // get minute
    int minute = this.timeOfDay.getSecond();
    // get drift
    int drift = this.timeOfDay.getThird();

    // Current timestamp
    Calendar cnow = Calendar.getInstance();
    int cmonth = cnow.get(Calendar.MONTH);
    int cyear = cnow.get(Calendar.YEAR);
    int cday = cnow.get(Calendar.DAY_OF_MONTH);
    long ctime = cnow.getTime().getTime();

    if (this.dayOfMonth != 0) {
      int day = this.dayOfMonth;

      // convert date to milliseconds
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_MONTH, day);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, minute);
      cal.set(Calendar.SECOND, 0);
      long time = cal.getTime().getTime();
      if (cday > day) {
        time += DateUtil.getDaysInMonth(cmonth + 1, cyear) * 86400000L;
      }

      long diff = ctime - time;

      if (time <= ctime && ctime <= time + 60000) {
        long startTime = ctime - diff;
        if (drift == -1) {
          return new ScheduleRequest(this.getKey(),this.getLabel(), startTime, -1, getId(), this.options);
        } else {
          return new ScheduleRequest(this.getKey(),this.getLabel(), startTime, time + 3600000L * drift, getId(), this.options);
        }
      }
    } else {
      CalendarHelper slot = new CalendarHelper(this, cmonth, cyear);

      long firstWeekdayMillis = slot.getDayMillis(this.occurrence, this.weekdayName);
      long time = firstWeekdayMillis + (hour * 60L + minute) * 60 * 1000L;
      if (time <= ctime && ctime <= time + 60000) {
        long startTime = ctime - (ctime - time);
        if (drift == -1) {
          return new ScheduleRequest(this.getKey(), this.getLabel(), startTime, -1, getId(), this.options);
        } else {
          return new ScheduleRequest(this.getKey(), this.getLabel(), startTime, time + 3600000L * drift, getId(), this.options);
        }
      }
    }

    return null;
  }

  public final ScheduleRequest getNextSlot() {
    // get hour
    int hour = this.timeOfDay.getFirst();
    // get minute
    int minute = this.timeOfDay.getSecond();
    // get drift
    int drift = this.timeOfDay.getThird();

    // Current timestamp
    Calendar cnow = Calendar.getInstance();
    int cmonth = cnow.get(Calendar.MONTH);
    int cyear = cnow.get(Calendar.YEAR);
    int cday = cnow.get(Calendar.DAY_OF_MONTH);    // get day of month
    long ctime = cnow.getTime().getTime();

    if (this.dayOfMonth != 0) {
      int day = this.dayOfMonth;

      // convert date to milliseconds
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_MONTH, day);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, minute);
      cal.set(Calendar.SECOND, 0);
      long time = cal.getTime().getTime();
      if (cday > day) {
        time += DateUtil.getDaysInMonth(cmonth + 1, cyear) * 86400000L;
      }

      if (drift == -1) {
        if (time < ctime && ctime < time + 60000) {
          return new ScheduleRequest(this.getKey(), this.getLabel(), ctime, -1, getId(), this.options);
        }
      } else {
        if (time <= ctime && ctime <= time + 3600000L * drift) {
          return new ScheduleRequest(this.getKey(), this.getLabel(), ctime, time + 3600000L * drift, getId(), this.options);
        }
      }
    } else {
      CalendarHelper slot = new CalendarHelper(this, cmonth, cyear);

      long firstWeekdayMillis = slot.getDayMillis(this.occurrence, this.weekdayName);
      long time = firstWeekdayMillis + (hour * 60L + minute) * 60 * 1000L;
      if (drift == -1) {
        if (time < ctime && ctime < time + 60000) {
          return new ScheduleRequest(this.getKey(), this.getLabel(), ctime, -1, getId(), this.options);
        }
      } else {
        if (time <= ctime && ctime <= time + 3600000 * drift) {
          return new ScheduleRequest(this.getKey(), this.getLabel(), ctime, time + 3600000 * drift, getId(), this.options);
        }
      }
    }

    return null;
  }

  public final ScheduleRequest getNextRun() {
    int hour = this.timeOfDay.getFirst();
    int min = this.timeOfDay.getSecond();
    int drift = this.timeOfDay.getThird();

    Calendar now = Calendar.getInstance();
    int month = now.get(Calendar.MONTH);
    int year = now.get(Calendar.YEAR);
    long time = now.getTime().getTime();

    if (this.dayOfMonth > 0) {
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_MONTH, this.dayOfMonth);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, min);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      long startTime = cal.getTime().getTime();
      if (startTime < time) {
        startTime += DateUtil.getDaysInMonth(month + 1, year) * 86400000L;
      }

      long endTime =
          (drift == -1) ? -1 : startTime + 3600000L * drift;

      return new ScheduleRequest(this.getKey(), this.getLabel(),
          startTime, endTime, getId(), this.options);
    } else {
      CalendarHelper helper = new CalendarHelper(this, month, year);
      long startTime = helper.getDayMillis(this.occurrence, this.weekdayName);
      if (startTime == -1) {
        return null;
      }
      startTime += (hour * 60L + min) * 60 * 1000L;
      Date schedule = new Date(startTime);
      if (startTime < time) {
        if (month == 11) {
          month = 0;
          year++;
        } else {
          month++;
        }
        helper = new CalendarHelper(this, month, year);
        startTime = helper.getDayMillis(this.occurrence, this.weekdayName);
        if (startTime == -1) {
          return null;
        }
        startTime += (hour * 60L + min) * 60 * 1000L;
      }

      long endTime =
          (drift == -1) ? -1 : startTime + 3600000L * drift;

      return new ScheduleRequest(this.getKey(), this.getLabel(),
          startTime, endTime, getId(), this.options);
    }
  }

  public final Object clone() {
    return new MonthlySchedule(this.key, this.label,
        Integer.toString(this.dayOfMonth), this.weekdayName,
        this.occurrence,
        Integer.toString(this.timeOfDay.getFirst()),
        Integer.toString(this.timeOfDay.getSecond()),
        Integer.toString(this.timeOfDay.getThird()), getId(), this.index, this.isSatellite());
  }

  public final boolean equals(Object obj) {
    if (obj == null || !(obj instanceof MonthlySchedule)) {
      return false;
    }

    MonthlySchedule test = (MonthlySchedule)obj;

    return (this.key.equals(test.getKey()) &&
    		this.label.equals(test.getLabel()) &&
        this.dayOfMonth == test.getDayOfMonth() &&
        this.weekdayName.equals(test.getWeekdayName()) &&
        this.occurrence.equals(test.getOccurrence()) &&
        this.timeOfDay.equals(test.getTimeOfDay()) &&
        getId().equals(test.getId()) &&
        this.index == test.getIndex() &&
        this.isSatellite() == test.isSatellite());
  }
}
