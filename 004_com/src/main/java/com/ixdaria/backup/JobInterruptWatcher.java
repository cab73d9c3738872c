/*
 * Background thread that keeps a running status alive while the upload command works. It ends when
 * the command finishes, is aborted, or a stop file appears. A stop is read from the stop file and
 * turned into a scheduler or user interrupt event.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class JobInterruptWatcher
  extends Thread
{
  JobInterruptWatcher(MapiUploadCommand mdjc)
  {
    mdjc_ = mdjc;
  }

  public final void run()
  {
    try
    {
      FileStatusChannel   runningStatus = new FileStatusChannel(MapiUploadCommand.getJobFiles(mdjc_).getRunningFile());

      FileStatusChannel   stopStatus = new FileStatusChannel(MapiUploadCommand.getJobFiles(mdjc_).getStopFile());

      runningStatus.touchStatus();

      try
      {
      for (int count = 1; !MapiUploadCommand.isFinished(mdjc_); count++)
      {
        MapiUploadCommand.getSleeper(mdjc_).await(2000);
  
        if (MapiUploadCommand.isAborted(mdjc_))
        {
          return;
        }
  
        if (stopStatus.isStatusSet())
        {
          //stopped...read the stop file to determine who performed the stop 
          checkInterruptFile();
          return;
        }
  
        // Touches the status when it has gone missing as well as every 30th pass, so a status
        // removed from outside is restored after one wait of up to 2000 ms.
        if (  !runningStatus.isStatusSet()
           || ((count % 30) == 0)
           )
        {
          //make sure status is set and touch it every minute
          runningStatus.touchStatus();
        }
  
        if ((count % 15) == 0)
        {
          // gc every 30 seconds
          System.gc();
        }
      }
      }
      finally
      {
        // Reached on every exit from the loop, including abort and stop, so neither status file is
        // left behind.
        runningStatus.removeStatus2();
        stopStatus.removeStatus2();
      }
    }
    catch (IOException il)
    {
      // Errors from the status files stop the watcher and go out as a log error event.
      MapiUploadCommand.getEvents(mdjc_).fireLogErrorEvent(il.getMessage());
    }
  } //run

  private final void checkInterruptFile()
  {
    try
    {
      File              stopFile = MapiUploadCommand.getJobFiles(mdjc_).getStopFile();
      BufferedReader    stopReader = new BufferedReader(new FileReader(stopFile));
      try
      {
        String          stopValue = stopReader.readLine();
        // Anything but an exact SCHEDULER first line is reported as a user stop, with the line as
        // its value.
        if ("SCHEDULER".equals(stopValue))
        {
           MapiUploadCommand.getEvents(mdjc_).fireInterruptedBySchedulerEvent(stopValue); 
        } else
        {
          MapiUploadCommand.getEvents(mdjc_).fireInterruptedByUserEvent(stopValue); 
        }
      }
      finally
      {
        stopReader.close();
      }
    } catch (IOException ignore)
    {
      // An unreadable stop file still counts as a user interrupt, with an empty value.
      MapiUploadCommand.getEvents(mdjc_).fireInterruptedByUserEvent(""); 
    }
  }

  private final MapiUploadCommand mdjc_;
}
