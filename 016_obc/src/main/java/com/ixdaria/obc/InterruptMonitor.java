/*
 * A thread that polls every 2 seconds until the session is finished or stopped. If the interrupt
 * file appears, it reports the reason and ends. It writes "UPLOAD" to the upload lock at start,
 * whenever that lock is missing, and on every 30th pass, which is about every 60 seconds. Every
 * 15th pass it calls System.gc, and both lock files are closed when the loop ends.
 */
package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptMonitor extends Thread
{
 private final BackupSession owner;

 InterruptMonitor(BackupSession inBackupSet)
 {
  owner = inBackupSet;
 }

 /**
  * A first line of "SCHEDULER" fires the scheduler event. Any other line, including null from an
  * empty file, fires the user event, and a read failure fires the user event with an empty reason.
  */
 private final void readInterruptReason()
 {
  try
  {
   File lockFile = BackupSession.getLockFiles(owner).getInterruptFile();
   BufferedReader reader = new BufferedReader(new FileReader(lockFile));
   try
   {
    String reason = reader.readLine();
    if ("SCHEDULER".equals(reason))
     BackupSession.getEvent(owner).fireInterruptedBySchedulerEvent(reason);
    else
     BackupSession.getEvent(owner).fireInterruptedByUserEvent(reason);
   }
   finally
   {
    reader.close();
   }
  }
  catch (IOException e)
  {
   BackupSession.getEvent(owner).fireInterruptedByUserEvent("");    // Assume it's by user
  }
 }

 public final void run()
 {
  // Monitor for interruption in another thread
  try
  {
   LockFile uploadLock = new LockFile(BackupSession.getLockFiles(owner).getUploadFile());
   LockFile interruptLock = new LockFile(BackupSession.getLockFiles(owner).getInterruptFile());
   // Writing before the loop makes the upload lock exist from the start of monitoring.
   uploadLock.write("UPLOAD");
   try
   {
    int counter = 1;
    while (!BackupSession.isFinished(owner))
    {
     BackupSession.getSleeper(owner).sleep(2000);
     if (BackupSession.isStopped(owner))
      break;
     if (interruptLock.exists())  // Backup interrupt is requested
     {
      readInterruptReason();
      break;
     }
     if (!uploadLock.exists() || counter % 30 == 0)
      uploadLock.write("UPLOAD");
     if (counter % 15 == 0)
      System.gc();
     counter++;
    }
   }
   finally
   {
    uploadLock.close();
    interruptLock.close();
   }
  }
  catch (IOException ex)
  {
   // I/O failures end monitoring and are reported only as an error log event.
   BackupSession.getEvent(owner).fireLogErrorEvent(ex.getMessage());
  }
 }
}
