package com.ixdaria.obc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The <code>FileLogger</code> class wraps an output stream and logs the information to a file. The object
 * runs on its own thread and maintains a queue of log text to be written. The queue gets processed
 * when the object is idle or when the object terminates.
 */
public class RotatingLogWriter extends LogQueue implements Runnable
{
  public static final String debugProperty = System.getProperty("com.ixdaria.afc.log.FileLogger.debug");
  public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
  public static final String noPrintStackTraceProperty = System.getProperty("com.ixdaria.afc.log.FileLogger.NoPrintStackTrace");
  public static final boolean noPrintStackTrace = "true".equalsIgnoreCase(noPrintStackTraceProperty);
  private static final String lineSeparator = System.getProperty("line.separator");
  private File logFile;
  private long maxFileSize;
  private int maxBackupCount;
  private long writeInterval;
  private boolean terminated;
  private TimedLatch idleWaiter = new TimedLatch();
  private Object stoppedLock = new Object();
  private Object idleLock = new Object();
  private Object rotateLock = new Object();
  private Object runLock = new Object();
  private int errorCount = 0;
  private boolean idleWaiting = false;
  /**
   * Constructs a logger that writes to the given file, rotating it once it reaches maxFileSize and
   * keeping up to maxBackupCount backups. All write operations are performed on a separate thread.
   * There is no guarantee when the logged text is written until the stop method is called.
   */
  public RotatingLogWriter(File logFile,
                           long maxFileSize,
                           int maxBackupCount,
                           long writeInterval)
  {
    this.logFile = logFile;
    this.maxFileSize = maxFileSize;
    this.maxBackupCount = maxBackupCount;
    this.writeInterval = writeInterval;
    this.terminated = false;
  }
  /**
   * Runs the object on a different thread to asynchronously write the logged text to a file.
   *
   * @see TimedLabel
   * @see java.lang.Runnable
   */
  public final void run()
  {
    // The whole run holds runLock, so a second thread calling run() on the same object blocks
    // until the first run finishes.
    synchronized (runLock)
    {
      if (debugEnabled)
      {
        System.out.println("Starting FileLogger (" + hashCode() +
                           ") ThreadName=" + Thread.currentThread().getName() +
                           " ...");
        Thread.dumpStack();
      }
      TimedLabel currentLog = null;
      terminated = false;
      // The latch is reset before idleWaiting is raised. stop() releases the latch only after it
      // sees idleWaiting, so this reset cannot undo that release.
      idleWaiter.reset();
    
      synchronized (idleLock)
      {
        // Signals stop() that the loop is about to start. stop() waits at most 15 seconds for
        // this.
        idleWaiting = true;
        idleLock.notifyAll();
      }
    
      do
      {
        if (debugEnabled)
        {
          System.out.println("Inside while loop thread " + Thread.currentThread().getName());
        }
        try
        {
          // Sleeps up to writeInterval, or less if stop() releases the latch, then drains the
          // queue.
          idleWaiter.await(writeInterval);
          // A label taken before a failed write stays in currentLog and is retried on the next
          // pass instead of being dropped.
          if (currentLog == null)
            currentLog = nextLabel();
            
          if (currentLog != null)
          {
            // Check if we need to rotate log first
            rotate();
            
            // ensure the parent file path exists
            if (!logFile.exists())
            {
              File parentFile = logFile.getParentFile();
            
              if (parentFile != null)
                FileUtil.mkdirs(parentFile, true);
            }
            
            // The file is opened in append mode and closed after every batch, so it is not held
            // open while rotate() renames it.
            FileOutputStream out = new FileOutputStream(logFile.toString(), true);
            OutputStreamWriter theFileWriter = new OutputStreamWriter(out, "UTF8");
            BufferedWriter bw = new BufferedWriter(theFileWriter, 32768);
            try
            {
              //dequeue and write until empty
              do
              {
                this.writeLine(bw, currentLog.toString());
              } while ((currentLog = nextLabel()) != null);

            }  // end try write block
            finally
            {
              bw.close();
            } // end try finally block

            currentLog = null;
            errorCount = 0;
          } // end processing the current log label
            
        } // end try
        catch (Exception ex)
        {
          if (noPrintStackTrace)
          {
            handleWriteError();
          }
          else
          {
            errorCount++;
            // Only every 16th consecutive failure prints a trace (errorCount 16, 32, 48 ...),
            // which limits output when writes keep failing.
            if ((errorCount & 0xF) == 0)
            {
              ex.printStackTrace(System.err);
            }
          }
        }
      } while (!terminated);

      // stop() holds stoppedLock until it enters wait(), so this notify cannot fire before stop()
      // is waiting.
      synchronized(stoppedLock)
      {
        if (debugEnabled)
          System.out.println("Notifying oStopped...");
        stoppedLock.notifyAll();
      }
    }
  } //end run()
  private final void writeLine(Writer writer, String line) throws java.io.IOException
  {
    writer.write(line);
    writer.write(lineSeparator);
  }
  /**
   * Signals the object to stop and would wait until all the queued logs are processed before
   * returning control. To execute the writing, the object must be started from a different thread.
   */
  public final void stop()
  { 
    if (debugEnabled)
      System.out.println("Stopping FileLogger (" + hashCode() + ") ...");
    
    // A second stop() after termination returns at once.
    if (terminated)
      return;

    synchronized (stoppedLock)
    {
      synchronized (idleLock)
      {
        if (!idleWaiting)
        {
          try
          {
            // If run() has not started within 15 seconds, stop proceeds anyway.
            idleLock.wait(15000);
          }
          catch (InterruptedException ie) {}
        }
        
        idleWaiting = false;
      }
  
      terminated = true;
  
      if (debugEnabled)
        System.out.println("lWriteInterval = " + writeInterval + ", bTerminated is set to " + terminated + ", interrupting idle...");
      idleWaiter.release();

      try
      {
        // This wait has no timeout and returns only after run() leaves its loop, so run() must be
        // executing on another thread.
        stoppedLock.wait();
      }
      catch (InterruptedException inex)
      {
        System.err.println(inex.getMessage());
      }
    }
    
    if (debugEnabled)
      System.out.println("FileLogger (" + hashCode() + ") stopped! ");
  }
  /**
   *  Checks if the file size reach the max size. If it did then the log file will be closed and be
   *  renamed. If the file reached the max size, it will create a new log file automatically.
  */
  private final void rotate()
    throws IOException
  {
    // a negative max size disables rotation
    if (maxFileSize < 0)
      return;

    // The log file size is not reach the maximum size so no need to roll the log file
    if (logFile.length() < maxFileSize)
      return;

    String logFileName = logFile.getPath();

    // Shifts from the highest index down so no backup is overwritten before it is moved. With
    // maxBackupCount 3: .3 goes to .4 (replacing an old .4), .2 to .3, .1 to .2, and then the live
    // file becomes .1.
    for (int i = maxBackupCount; i >= 1; --i)
    {
      File sourceFile = new File(logFileName + "." + new Integer(i).toString());
      File targetFile = new File(logFileName + "." + new Integer(i + 1).toString());
      if (sourceFile.exists())
      {
        if (targetFile.exists())
          targetFile.delete();

        sourceFile.renameTo(targetFile);
      }
    }

    logFile.renameTo(new File(logFileName + ".1"));
    logFile = new File(logFileName);
    // The new empty file makes the next length check start from 0.
    logFile.createNewFile();

    if (debugEnabled)
      System.out.println("new log file created");
  }
}
