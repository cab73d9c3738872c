/*
 * Watches a running backup set from its own thread. It touches the run marker file, then on each
 * cycle waits on the owner's timer and ends when the owner is stopped or completed, or when an
 * interrupt file appears. In that last case the file's first line becomes a scheduler or user
 * interrupt event. Both marker files are closed on exit.
 */
package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptWatcher extends Thread
{
  private final BackupSetRunner owner;

  InterruptWatcher(BackupSetRunner owner, String threadName)
  {
    super(threadName);
    this.owner = owner;
  }

  private final void checkInterruptFile()
  {
    try
    {
      File file = BackupSetRunner.getBackupSetInfo(this.owner).getInterruptFile();
      BufferedReader reader = new BufferedReader(new FileReader(file));
      try
      {
        String content = reader.readLine();
        // A first line of exactly SCHEDULER means a scheduler interrupt; any other content,
        // including null for an empty file, is passed on as a user interrupt.
        if ("SCHEDULER".equals(content))
          BackupSetRunner.getEvent(this.owner).fireInterruptedBySchedulerEvent(content);
        else {
          BackupSetRunner.getEventSource(this.owner).fireInterruptedByUserEvent(content);
        }
      }
      finally {
        reader.close();
      }
    }
    catch (IOException e) {
      // An unreadable interrupt file is reported as a user interrupt with an empty message.
      BackupSetRunner.getListenerEvent(this.owner).fireInterruptedByUserEvent("");
    }
  }

  public final void run()
  {
    try
    {
      IpcMarkerFile runFile = new IpcMarkerFile(BackupSetRunner.getBackupSetInfo(this.owner).getRunFile());
      IpcMarkerFile interruptFile = new IpcMarkerFile(BackupSetRunner.getBackupSetInfo(this.owner).getInterruptFile());

      runFile.touch();
      try
      {
        // pos counts cycles from 1; the run file is touched on every 30th cycle and garbage
        // collection is requested on every 15th, so cycle 30 does both.
        for (int pos = 1; !BackupSetRunner.isStopped(this.owner); pos++) {
          BackupSetRunner.getWaitTimer(this.owner).await(2000L);

          if (BackupSetRunner.isCompleted(this.owner)) {
            break;
          }
          if (interruptFile.exists())
          {
            checkInterruptFile();
            break;
          }

          if (pos % 30 == 0) {
            runFile.touch();
          }
          if (pos % 15 == 0) {
            System.gc();
            System.runFinalization();
          }
        }
      }
      finally
      {
        runFile.close();
        interruptFile.close();
      }
    }
    catch (IOException ex) {
      // An I/O failure with the marker files ends the watch and is logged through the owner's
      // error event.
      BackupSetRunner.getEventHandler(this.owner).fireLogErrorEvent(ex.getMessage());
    }
  }

}
