package com.ixdaria.backup;

import java.util.Date;

/**
 * The date helpers of com.ixdaria.afc.util.DateFormatter under the name the backup classes use.
 */
public class DateUtil extends com.ixdaria.afc.util.DateFormatter
{
  /**
   * The date as the trace lines show it, e.g. "2012/03/04 05:06:07".
   */
  public static String format(Date date)
  {
    return format(date, "yyyy/MM/dd HH:mm:ss");
  }
}
