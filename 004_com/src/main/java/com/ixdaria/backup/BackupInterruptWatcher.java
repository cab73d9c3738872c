/*
 * Background thread that watches a running upload. It writes a running status, then polls until
 * the command finishes, and it stops early when the command is aborted or a stop file appears.
 * When the stop file appears, it reads who stopped the job and fires the matching interrupt event.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class BackupInterruptWatcher
  extends Thread
{
  BackupInterruptWatcher(WindowsSystemUploadCommand wsuc)
  {
    wsuc_ = wsuc;
  }

  public final void run()
  {
    try
    {
      FileStatusChannel   runningStatus = new FileStatusChannel(WindowsSystemUploadCommand.getJobFiles(wsuc_).getRunningFile());

      FileStatusChannel   stopStatus = new FileStatusChannel(WindowsSystemUploadCommand.getJobFiles(wsuc_).getStopFile());

      // Writes the running status once before the first wait, because the loop refreshes it only
      // every 30th pass.
      runningStatus.setStatus("UPLOAD");

      try
      {
        for (int count = 1; !WindowsSystemUploadCommand.isFinished(wsuc_); count++)
        {
          // Each pass waits up to 2000 ms, so 30 passes come to roughly a minute and 15 to about
          // 30 seconds.
          WindowsSystemUploadCommand.getSleeper(wsuc_).await(2000);
    
          if (WindowsSystemUploadCommand.isAborted(wsuc_))
          {
            return;
          }
    
          if (stopStatus.isStatusSet())
          {
            //stopped...read the stop file to determine who performed the stop 
            checkInterruptFile();
            return;
          }
          
          if ((count % 30) == 0)
          {
            //touch running status every minute
            runningStatus.setStatus("UPLOAD");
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
        // Runs on every exit, including the early returns for abort and stop, so both status files
        // are removed.
        runningStatus.removeStatus2();
        stopStatus.removeStatus2();
      }
    }
    catch (IOException il)
    {
      // A failure creating or writing a status file ends the watcher and is reported as a log
      // error.
      WindowsSystemUploadCommand.getEvents(wsuc_).fireLogErrorEvent(il.getMessage());
    }
  } //run

  private final void checkInterruptFile()
  {
    try
    {
      File              stopFile = WindowsSystemUploadCommand.getJobFiles(wsuc_).getStopFile();
      BufferedReader    stopReader = new BufferedReader(new FileReader(stopFile));
      try
      {
        String          stopValue = stopReader.readLine();
        // Only an exact first line of SCHEDULER counts as a scheduler stop. Any other line, or
        // null for an empty file, is passed on as a user stop.
        if ("SCHEDULER".equals(stopValue))
        {
           WindowsSystemUploadCommand.getEvents(wsuc_).fireInterruptedBySchedulerEvent(stopValue); 
        } else
        {
          WindowsSystemUploadCommand.getEvents(wsuc_).fireInterruptedByUserEvent(stopValue); 
        }
      }
      finally
      {
        stopReader.close();
      }
    } catch (IOException ignore)
    {
      // If the stop file cannot be read, the stop is still reported as a user interrupt, with an
      // empty value.
      WindowsSystemUploadCommand.getEvents(wsuc_).fireInterruptedByUserEvent(""); 
    }
  }

  private final WindowsSystemUploadCommand wsuc_;
}
