package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Watches for stop/interrupt requests.
 */
class InterruptWatcher3 extends Thread 
{
  private final BackupJob4 job;
  
  /**
   * The job is passed to BackupJob4's static accessors rather than being used directly.
   */
  InterruptWatcher3(final BackupJob4 job) {this.job = job;}

  
  /**
   * Reads the "Interrupt File". If its first line is the keyword "SCHEDULER", an interruption by the
   * scheduler is reported; otherwise an interruption by the user is reported.
   */
  private final void readInterruptFile() 
  {
    try 
    {
      File file = BackupJob4.getJobFiles(job).getInterruptFile();
      BufferedReader br = new BufferedReader(new FileReader(file));
      try
      {
        String data = br.readLine();
        // Only a first line of exactly "SCHEDULER" counts as a scheduler interrupt. An empty file
        // (null) or any other text is reported as a user interrupt, carrying that line.
        if ("SCHEDULER".equals(data)) {
          BackupJob4.getEventSupport(job).fireInterruptedBySchedulerEvent(data);
        }
        else {
          BackupJob4.getEventSupport(job).fireInterruptedByUserEvent(data);
        }
      }
      finally
      {
        br.close();
      }
    }
    catch (IOException ignored) {
      // Any I/O failure, including a missing file, is reported as a user interrupt with an empty
      // reason.
      BackupJob4.getEventSupport(job).fireInterruptedByUserEvent("");
    }
  }
  
  /**
   * Waits in regular intervals until the job is finished or stopped. After each wait the interrupt
   * file is checked for a termination request. The status file is touched periodically as a heartbeat.
   */
  public final void run() 
  {
    try
    {
      FileStatusChannel status2 = new FileStatusChannel(BackupJob4.getJobFiles(job).getStatusFile());
      FileStatusChannel interrupt = new FileStatusChannel(BackupJob4.getJobFiles(job).getInterruptFile());
      
      status2.touchStatus();
      try 
      {
        // When each wait runs its full 2000 ms, the status file is touched about every 60 s (30
        // passes) and gc runs about every 30 s (15 passes).
        int howMany = 1;
        while (!BackupJob4.isFinished(job)) 
        {
          BackupJob4.getPauseGate(job).await(2000L);
          // Stop is checked before the interrupt file, so a stopped job never fires an interrupt
          // event.
          if (BackupJob4.isStopped(job)) break;
          
          if (interrupt.isStatusSet()) 
          {
            readInterruptFile();
            break;
          }
          
          if (howMany % 30 == 0) {
            status2.touchStatus();
          }
          if (howMany % 15 == 0) {
            System.gc();
          }
          ++howMany;
        }
      }
      finally
      {
        // Both files are removed on every exit from the loop, including when an exception is
        // thrown.
        status2.removeStatus2();
        interrupt.removeStatus2();
      }
    }
    catch (IOException e) 
    {
      BackupJob4.getEventSupport(job).fireLogErrorEvent(e.getMessage());
    }
  }
}
