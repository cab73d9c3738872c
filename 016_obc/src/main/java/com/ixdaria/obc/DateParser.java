/*
 * Turns a backup file's timestamp string into a Date, returning null for a null file, an empty or
 * missing timestamp, or text that is not a whole number.
 */
package com.ixdaria.obc;

import java.util.Date;

public class DateParser
{
  public static final Date parseDate(BackupFileInfo fi)
  {
    Date date = null;
    if (fi == null) {
      return null;
    }
    String text = fi.getTimestamp();
    if ((text != null) && (!"".equals(text)))
    {
      long time;
      try
      {
        time = Long.parseLong(text);
      }
      catch (Exception exe)
      {
        return null;
      }
      // Large values are formatted dates rather than epoch milliseconds
      if (time > 19700000000000000L) {
        date = DateFormatter.parse(text, "yyyyMMddHHmmssSSS");
      }
      // Small values, and large ones the pattern cannot parse, are read as epoch milliseconds.
      if (date == null) {
        date = new Date(time);
      }
      return date;
    }
    return null;
  }
}
