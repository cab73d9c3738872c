/*
 * Runnable that, in debug mode only, writes a line of roughly one per second to the TarExtractor's
 * write log with the current time and the extractor's readBytes count, until stop() clears the
 * running flag.
 */
package com.ixdaria.obc;

import java.util.Calendar;

class HeartbeatLogger
  implements Runnable
{
  boolean running;
  private final TarExtractor extractor;
  
  private HeartbeatLogger(TarExtractor paramTarExtractor)
  {
    this.extractor = paramTarExtractor;
    this.running = false;
  }
  
  public final void run()
  {
    // Without debug mode the thread ends at once and the log is never written or closed here.
    if (!TarExtractor.isDebug()) {
      return;
    }
    for (this.running = true; this.running;) {
      try
      {
        Thread.sleep(998L);
        Calendar localCalendar = Calendar.getInstance();
        // Each entry has the form newline, "W", tab, formatted time, tab, readBytes.
        this.extractor.writeLog.write("\nW\t" + this.extractor.timeFormat.format(localCalendar.getTime()) + "\t" + this.extractor.readBytes);
        this.extractor.writeLog.flush();
      }
      catch (Exception localException) {}
    }
    try
    {
      // The log is closed once the loop exits after stop().
      this.extractor.writeLog.close(); return;
    }
    catch (Exception localException1) {}
  }
  
  public final void stop()
  {
    this.running = false;
  }
}
