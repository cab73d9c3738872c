package com.ixdaria.obc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a custom schedule item that runs on a specific date and time.
 */
public class CustomSchedule extends BackupSchedule2
{

  private String name; // Unique identifier
  private String label; // A name for this particular instance
  private String date; // The date in the format yyyy-MM-dd

  // == Constructors ====================================================================================

  /**
   * Just create an empty instance with default startup values.
   */
  public CustomSchedule()
  {
    this("Custom", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), "8", "0", "-1", "-1");
  }

	/**
	 * Creates an instance of type FILE with the given properties.
	 *
	 * @param label The display label
	 * @param date The date
	 * @param hour The start hour
	 * @param minute The start minute
	 * @param durationHour The duration in hours, -1 for none
	 * @param interval The interval
	 */
 public CustomSchedule(String label, String date, String hour, String minute, String durationHour, String interval)
 {
   // The backup set type defaults to FILE.
   this(label, date, hour, minute, durationHour, "FILE",interval);
 }
        
	/**
	 * Creates an instance with a generated identifier from the current time.
	 *
	 * @param label The display label
	 * @param date The date
	 * @param hour The start hour
	 * @param minute The start minute 
   * @param durationHour The duration in hours, -1 for none
   * @param backupSetTypeName Name of the backup set type
   * @param interval The interval
	 */
	public CustomSchedule(String label,
                        String date,
                        String hour,
                        String minute,
                        String durationHour,
                        String backupSetTypeName,
                        String interval)
	{
          // The identifier is the current time in milliseconds, so two schedules made in the same
          // millisecond share it.
          this(Long.toString(System.currentTimeMillis()),
                label, date, hour, minute, durationHour, backupSetTypeName,interval);
	}

	/**
	 * Creates an instance with the given property values, not run once.
	 *
	 * @param backupSetName The unique identifier.
	 * @param label The display label.
	 * @param date The date
	 * @param hour The start hour
	 * @param minute The start minute 
   * @param durationHour The duration in hours, -1 for none
   * @param backupSetTypeName Name of the backup set type
   * @param interval The interval
	 */
	public CustomSchedule(String backupSetName, 
                        String label,
                        String date,
                        String hour,
                        String minute,
                        String durationHour,
                        String backupSetTypeName,
                        String interval)
        {
          // The interval must be numeric text, otherwise NumberFormatException is thrown. These
          // schedules are never run-once.
          this(backupSetName, label, date, hour, minute, durationHour, backupSetTypeName,Integer.parseInt(interval),false);

        }

	/**
	 * Creates an instance with the given property values.
	 *
	 * @param backupSetName The unique identifier.
	 * @param label The display label.
	 * @param date The date
	 * @param hour The start hour
	 * @param minute The start minute 
   * @param durationHour The duration in hours, -1 for none
   * @param backupSetTypeName Name of the backup set type
   * @param interval The interval
   * @param runonce Whether the schedule runs once
	 */
	public CustomSchedule(String backupSetName,
                        String label,
                        String date,
                        String hour,
                        String minute,
                        String durationHour,
                        String backupSetTypeName,
                        int interval,
                        boolean runonce)
	{
          super(backupSetTypeName, interval, runonce);
		// Set to property Fields
		this.name               = backupSetName;
		this.label              = label;
		this.date               = date;
                // A fresh triple of hour, minute and duration in hours. A non-numeric argument
                // throws NumberFormatException.
                this.timeSlots = new IntTriple();
                this.timeSlots.setFirst(Integer.parseInt(hour));
                this.timeSlots.setSecond(Integer.parseInt(minute));
                this.timeSlots.setThird(Integer.parseInt(durationHour));
	}

	// == Sets =============================================================================================

        public final void setTimeSettings(IntTriple its)
        {
          // The given triple is stored, not copied, so later changes to it change this schedule.
          this.timeSlots = its;
        }

        public final IntTriple getTimeSettings()
        {
          // The live triple is returned, and changes made through it affect this schedule.
          return this.timeSlots;
        }

	/**
	 * Sets the identifier of this schedule.
	 *
	 * @param name The identifier.
	 */
	public final void setName2(String name)
        {
          this.name = name;
        }

  /**
   * Gets the identifier of this schedule.
   *
   * @return Gets the name field.
   */
  public final String getId()
  {
    return this.name;
  }
	/**
	 * Sets the text label for this schedule.
	 *
	 * @param label A human readable representation of this schedule.
	 */
	public final void setLabel(String label)
        {
          this.label = label;
        }

	/**
	 * Gets the human readable label for this schedule.
	 *
	 * @return Gets the label field.
	 */
	public final String getDisplayName()
	{
		return this.label;
	}

	/**
	 * Sets the date for this schedule.
	 *
	 * @param date A date to run the schedule (in format yyyy-MM-dd)
	 */
	public final void setDate(String date)
        {
          this.date = date;
        }

	/**
	 * Gets the date for this schedule.
	 *
	 * @return Gets the date field.
	 */
	public final String getDate()
        {
          return this.date;
        }

	/**
	 * Overloads the toString method.
	 */
	public final String toString()
	{
		return label;
	}

	/**
	 * Builds the entry for the scheduled run.
	 *
	 * @return The entry, or null if the start time has already passed.
	 */
	public final ScheduleEntry getTypeDescription()
	{
    Calendar now        = Calendar.getInstance();
    // Extract the time settings from the custom schedule item
    int hour            = timeSlots.getFirst();
    int minute          = timeSlots.getSecond();
    int durationHour    = timeSlots.getThird();

    // Get current time
    Date nowDt = now.getTime();
    long nowTime = nowDt.getTime();

    // Start of the scheduled day
    Date dt = DateUtil.parse(this.date + " 000000", "yyyy-MM-dd HHmmss", Locale.US);
    // This is the start of the scheduled day. The time of day is added next in milliseconds.
    long start = dt.getTime();

    // Add the start time of the day in milliseconds
    start += ((long)hour * 60l + (long)minute) * 60l * 1000l;

    // Don't accept if in the past
    if (start < nowTime)
    {
      return null;
    }

    // Derive the end time, -1 when there is no duration
    long end = durationHour == -1 ? -1 : start + ((long)durationHour) * 60l * 60l * 1000l;

    return new ScheduleEntry(getId(), getDisplayName(), start, end, this.getName(), this.hasInterval);
	}

	/**
	 * Clones this object.
	 *
	 * @return A standard <b>Object</b> representing a copy of this object
	 */
	public final Object clone()
	{
          // The identifier is kept rather than regenerated. The time values go through strings, so
          // the clone gets its own triple.
          return new CustomSchedule(this.name, this.label, this.date, Integer.toString(this.timeSlots.getFirst()),
                                    Integer.toString(this.timeSlots.getSecond()), Integer.toString(this.timeSlots.getThird()),this.getName(),this.intervalMinutes,this.isRunOnce());
	}

	public final boolean equals(Object obj)
        {
          if (obj != null && obj instanceof CustomSchedule)
          {
            CustomSchedule cs = (CustomSchedule) obj;
            // Every field must match, including the interval and the run-once flag.
            if (this.name.equals(cs.getId()) &&
                this.label.equals(cs.getDisplayName()) &&
                this.date.equals(cs.getDate()) &&
                this.timeSlots.equals(cs.getTimeSettings()) &&
                this.getName().equals(cs.getName()) &&
                this.intervalMinutes == cs.getIntervalMinutes() &&
                this.isRunOnce() == cs.isRunOnce()
               )

            {
              return true;
            }
            else
            {
              return false;
            }
          }
          else
          {
            return false;
          }
        }
}
