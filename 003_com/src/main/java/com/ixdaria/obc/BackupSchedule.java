/*
 * Mutable value object holding one backup schedule's settings: a timestamp, description, frequency
 * string, keep count, location, seven on/off flags and a start year, month, day and hour. Values
 * go in through the full constructor or the setters and come out through the getters. equals
 * compares every field, and clone builds a new instance from the current field values through the
 * full constructor.
 */
package com.ixdaria.obc;

import java.util.Calendar;

public class BackupSchedule
{

  /**
   * Set to System.currentTimeMillis() by the no-argument constructor. It takes part in equals, so
   * two schedules with identical settings but different timestamps are unequal.
   */
  private long timestamp;

  private String description;
  private String frequency;

  private int keepCount;

  private String location;

  private boolean verbose;
  private boolean logEnabled;
  private boolean sendMail;
  private boolean compressed;
  private boolean encrypted;
  private boolean incremental;
  private boolean enabled;

  /**
   * No range check is made on these, so the setters accept any int.
   */
  private int startMonth;
  private int startDay;
  private int startHour;
  private int startYear;

  /**
   * Delegates with defaults: empty description and location, frequency "DAILY", keepCount 7, every
   * flag false, start month, day and hour 1, and the current year read from Calendar.YEAR.
   */
  public BackupSchedule()
  {
    this(
         System.currentTimeMillis(),
         "",
         "DAILY",
         7,
         "",
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         1,
         1,
         1,
         Calendar.
         getInstance()
         .get(Calendar.YEAR));
  }

  /**
   * Parameter order differs from field order: enabled comes first among the flags, and incremental
   * precedes encrypted. Callers must pass values in this positional order, as the no-argument
   * constructor and clone do.
   */
  public BackupSchedule(
      final long timestamp,

      final String description,
      final String frequency,
      final int keepCount,
      final String location,

      final boolean enabled,

      final boolean verbose,
      final boolean logEnabled,
      final boolean sendMail,
      final boolean compressed,
      final boolean incremental,
      final boolean encrypted,
      final int startMonth,
      final int startDay,
      final int startHour,
      final int startYear)
  {

    this.timestamp = timestamp;
    this.description = description;
    this.frequency = frequency;
    this.keepCount = keepCount;
    this.location = location;

    this.verbose = verbose;
    this.logEnabled = logEnabled;
    this.sendMail = sendMail;
    this.compressed = compressed;
    this.encrypted = encrypted;
    this.incremental = incremental;
    this.enabled = enabled;

    this.startMonth = startMonth;
    this.startDay = startDay;
    this.startHour = startHour;
    this.startYear = startYear;

  }

  public final void setStartYear(final int startYear){ this.startYear = startYear; }

  public final int getStartYear(){ return startYear; }

  public final void setStartHour(final int startHour){ this.startHour = startHour; }

  public final int getStartHour(){ return startHour; }

  public final void setStartDay(final int startDay){ this.startDay = startDay; }

  public final int getStartDay(){ return startDay; }

  public final void setStartMonth(final int startMonth){ this.startMonth = startMonth; }

  public final int getStartMonth(){ return startMonth; }

  public final void setEnabled(final boolean enabled){ this.enabled = enabled; }

  public final boolean isEnabled(){ return enabled; }

  public final void setIncremental(final boolean incremental){ this.incremental = incremental; }

  public final boolean isIncremental(){ return incremental; }

  public final void setEncrypted(final boolean encrypted){ this.encrypted = encrypted; }

  public final boolean isEncrypted(){ return encrypted; }

  public final void setCompressed(final boolean compressed){ this.compressed = compressed; }

  public final boolean isCompressed(){ return compressed; }

  public final void setSendMail(final boolean sendMail){ this.sendMail = sendMail; }

  public final boolean isSendMail(){ return sendMail; }

  public final void setLogEnabled(final boolean logEnabled){ this.logEnabled = logEnabled; }

  public final boolean isLogEnabled(){ return logEnabled; }

  public final void setVerbose(final boolean verbose){ this.verbose = verbose; }

  public final boolean isVerbose(){ return verbose; }

  public final void setLocation(final String location){ this.location = location; }

  public final String getLocation(){ return location; }

  public final void setKeepCount(final int keepCount){ this.keepCount = keepCount; }

  public final int getKeepCount(){ return keepCount; }

  public final void setFrequency(final String frequency){ this.frequency = frequency; }

  public final String getFrequency(){ return frequency; }

  public final void setDescription(final String description){ this.description = description; }

  public final String getDescription(){ return description; }

  public final void setTimestamp(final long timestamp){ this.timestamp = timestamp; }

  public final long getTimestamp(){ return timestamp; }

  /**
   * A null or non-BackupSchedule argument gives false. description, frequency and location are
   * compared by calling equals on this object's values, so those three must be non-null here; the
   * other object's may be null.
   */
  public final boolean equals(final Object obj)
  {
    if(obj == null || !(obj instanceof BackupSchedule))
      return false;

    final BackupSchedule other = (BackupSchedule)obj;
    return timestamp == other.getTimestamp() &&
           description.equals(other.getDescription()) &&
           frequency.equals(other.getFrequency()) &&
           keepCount == other.getKeepCount() &&
           location.equals(other.getLocation()) &&
           enabled == other.isEnabled() &&
           verbose == other.isVerbose() &&
           logEnabled == other.isLogEnabled() &&
           sendMail == other.isSendMail() &&
           compressed == other.isCompressed() &&
           encrypted == other.isEncrypted() &&
           incremental == other.isIncremental() &&
           startMonth == other.getStartMonth() &&
           startDay == other.getStartDay() &&
           startHour == other.getStartHour() &&
           startYear == other.getStartYear();

  }

  /**
   * Builds the copy through the full constructor rather than Object.clone, passing fields in the
   * constructor's parameter order (enabled before verbose, incremental before encrypted). A new
   * field has to be added both here and to equals for copies to stay equal to their source.
   */
  public final Object clone()
  {
    final BackupSchedule copy =
        new BackupSchedule(
                           timestamp,
                           description,
                           frequency,
                           keepCount,
                           location,
                           enabled,
                           verbose,
                           logEnabled,
                           sendMail,
                           compressed,
                           incremental,
                           encrypted,
                           startMonth,
                           startDay,
                           startHour,
                           startYear);
    return copy;

  }
}
