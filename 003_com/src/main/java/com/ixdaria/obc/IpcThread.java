/*
 * Runs a background loop that signals through two marker files in an IPC directory: a "running"
 * file kept fresh while the job is alive and a "stop" file that asks it to end. On start it
 * releases any old stop marker and writes the running marker. Every two seconds it checks for a
 * stop marker, rewrites the running marker once it is a minute old, and forces a garbage
 * collection at most every 30 seconds. A stop marker fires an interrupted event naming scheduler
 * or user, requestStop ends the loop from inside the process, and both markers are released when
 * the loop exits.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class IpcThread extends Thread
{
  /**
   * Static, so the 30-second spacing of forced collections is shared by every IpcThread in the
   * process, not kept per thread.
   */
  private static long lastGcTime = 0;

  private BackupSetEvent eventListener;
  private boolean stopRequested = false;
  private File runningFile;
  private IpcMarkerFile runningLock;
  private File stopFile;
  private IpcMarkerFile stopLock;
  /**
   * Lets requestStop wake the loop from its two-second wait at once.
   */
  private TimedLatch waiter = new TimedLatch();
  private String schedulerTag;

  /**
   * A true scheduler flag tags the markers with SCHEDULER; false leaves the tag empty, so the
   * running marker is only touched.
   */
  public IpcThread(File ipcDirectory, BackupSetEvent eventListener, boolean fScheduler, String sBackupId)
  {
    super(sBackupId);
    initFiles(ipcDirectory, eventListener, fScheduler ? "SCHEDULER" : "");
  }

  public IpcThread(File ipcDirectory, BackupSetEvent eventListener, String tag, String sBackupId)
  {
    super(sBackupId);
    initFiles(ipcDirectory, eventListener, tag);
  }

  private final void initFiles(File ipcDirectory, BackupSetEvent eventListener, String tag)
  {
    // A null directory becomes an empty relative path.
    if (ipcDirectory == null)
      ipcDirectory = new File("");

    if (!ipcDirectory.exists())
      FileUtil.mkdirs(ipcDirectory, true);

    makeWorldWritable(ipcDirectory);
    makeWorldWritable(ipcDirectory.getParentFile());

    runningFile = new File(ipcDirectory, "running");
    runningLock = new IpcMarkerFile(runningFile, 61000L);// 61 seconds
    stopFile = new File(ipcDirectory, "stop");
    stopLock = new IpcMarkerFile(stopFile);

    this.eventListener = eventListener;
    this.schedulerTag = tag;
  }

  public final void run()
  {
    try
    {
      // Fails into the outer catch if the running marker cannot be written, so the loop never
      // starts.
      startRunning(schedulerTag);

      for (;;)
      {
        // Errors within a single pass are swallowed so the loop keeps running.
        try
        {
          if (isStopRequested())
          {
            fireInterruptedEvent();
            return;
          }

          final long now = System.currentTimeMillis();
          // Example: a marker last modified 59 s ago is left alone; at 60 s, or once the file is
          // deleted, it is written again.
          if (!runningFile.exists() || (now - runningFile.lastModified() >= 60000))
            markRunning(schedulerTag);

          // lastGcTime starts at 0, so the first pass in the process collects.
          if (now - lastGcTime >= 30000)
          {
            System.gc();
            System.runFinalization();

            lastGcTime = now;
          }
        }
        catch (Exception e)
        {
        }
        // Waits up to two seconds, less if requestStop releases the latch.
        waiter.await(2000);

        // A stop through requestStop exits without firing an interrupted event; only a stop marker
        // found on file does that.
        if (stopRequested)
          break;
      }
    }
    catch (Throwable e)
    {
      // Reached for failures outside the per-pass try, such as writing the first running marker in
      // startRunning.
      eventListener.fireLogErrorEvent("BackupIpcThread.init error: " + e.toString() + " Message: " + e.getMessage());
    }
    finally
    {
      // Both markers are released on every exit path, and release errors are ignored.
      releaseRunningLock();
      releaseStopLock();
    }
  }

  public final String readRunningTag() throws IOException
  {
    return readFirstLine(runningFile);
  }

  public final String readStopTag() throws IOException
  {
    return readFirstLine(stopFile);
  }

  /**
   * Returns null for an empty file; the reader is closed even when reading fails.
   */
  protected final String readFirstLine(File file) throws IOException
  {
    BufferedReader reader = new BufferedReader(new FileReader(file));

    String first = "";

    try
    {
      return reader.readLine();
    }
    finally
    {
      reader.close();
    }
  }

  public final File getRunningFile()
  {
    return runningFile;
  }

  /**
   * Sets the flag and releases the latch so the loop sees the request without waiting out the full
   * two seconds.
   */
  public final void requestStop()
  {
    stopRequested = true;

    waiter.release();
  }

  public final boolean isRunningHeld()
  {
    return runningLock.isHeld();
  }

  /**
   * Reads the stop file's marker state, not the stopRequested flag set by requestStop.
   */
  protected final boolean isStopRequested()
  {
    return stopLock.isHeld();
  }

  protected final void releaseRunningLock()
  {
    try
    {
      runningLock.release();
    }
    catch (IOException e)
    {
    }
  }

  protected final void releaseStopLock()
  {
    try
    {
      stopLock.release();
    }
    catch (IOException e)
    {
    }
  }

  protected final void startRunning(String tag) throws IOException
  {
    try
    {
      stopLock.release();
    }
    catch (IOException e)
    {
    }

    markRunning(tag);
  }

  /**
   * Reads the stop file's first line: SCHEDULER fires the scheduler event, and any other tag, or a
   * failed read, fires the user event with the tag read so far, which is empty if reading failed.
   */
  protected void fireInterruptedEvent()
  {
    if (eventListener == null)
      return;

    String tag = "";

    try
    {
      tag = readStopTag();

      if ("SCHEDULER".equals(tag)) {
        eventListener.fireInterruptedBySchedulerEvent(tag);
        return;
      }
    }
    catch (Throwable e)
    {
    }

    eventListener.fireInterruptedByUserEvent(tag);
  }

  /**
   * A null or empty tag only updates the marker's timestamp; otherwise the tag is written as its
   * content, which readRunningTag returns.
   */
  protected final void markRunning(String tag) throws IOException
  {
    if (tag == null || "".equals(tag))
      runningLock.touch();
    else
      runningLock.write(tag);
  }

  /**
   * Runs /bin/chmod 777 on the canonical path and waits for it; skipped for null or on Windows and
   * NetWare, and any failure is ignored.
   */
  protected final void makeWorldWritable(File file)
  {
    if (file == null || (SystemEnvironment.IS_WINDOWS || SystemEnvironment.IS_NETWARE))
      return;

    try
    {
      String[] command =
          { "/bin/chmod", "777", file.getCanonicalPath() };

      Runtime.getRuntime().exec(command).waitFor();
    }
    catch (Throwable e)
    {
    }
  }
}
