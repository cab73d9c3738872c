package com.ixdaria.channel;

/**
 * Formatting for debug output.
 */
public class LogUtil
{
  /**
   * @return the current date and time as "yyyyMMdd HHmmss".
   */
  public static String getTimestamp()
  {
    return TimeStamps.formatDate() + " " + TimeStamps.formatTime();
  }
}
