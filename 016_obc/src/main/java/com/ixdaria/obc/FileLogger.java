package com.ixdaria.obc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import com.ixdaria.afc.util.Sleeper;

/**
 * Background log writer meant to run on its own thread. stop() blocks until run() has left its
 * loop.
 */
public class FileLogger extends MessageChannel implements Runnable {
  public final static String debugProperty = 
    System.getProperty("com.ixdaria.afc.log.FileLogger.debug");
  public final static boolean debug =
    "true".equalsIgnoreCase(debugProperty);

  public final static String noPrintStackTraceProperty =
    System.getProperty("com.ixdaria.afc.log.FileLogger.NoPrintStackTrace");
  public final static boolean noPrintStackTrace =
    "true".equalsIgnoreCase(noPrintStackTraceProperty);

  private final static String lineSeparator = 
    System.getProperty("line.separator");

  private File logFile;
  private long maxFileSize;
  private int maxBackups;
  private long writeInterval;

  private Sleeper buffer = new Sleeper();
  private boolean terminated;
  private Object stoppedLock = new Object();
  private Object startedLock = new Object();
  private Object flushLock = new Object();
  private Object runLock = new Object();
  private int errorCount = 0;
  private boolean started = false;

  public FileLogger(File logFile, long maxFileSize, int maxBackups, long writeInterval) {
    this.logFile = logFile;
    this.maxFileSize = maxFileSize;
    this.maxBackups = maxBackups;
    this.writeInterval = writeInterval;
    terminated = false;
  }

  public final File getFile() {
    return logFile;
  }

  /**
   * Posts the message to the log, as postMessage does.
   */
  public final void log(String message) {
    postMessage(message);
  }
  
  public final void run() {
    synchronized (runLock) { // protect the run method
      if (debug) {
        System.out.println (
          "Starting FileLogger (" + hashCode() + ") ThreadName="+Thread.currentThread().getName()+" ...");
        Thread.dumpStack(); 
      }
      terminated = false;
      buffer.reset();

      Message msg = null;
      synchronized (startedLock) {
        started = true;
        startedLock.notifyAll(); // notify stop()
      }

      while (true) {
        if (debug) 
          System.out.println("Inside while loop thread "+Thread.currentThread().getName());
        try {
          // Waits writeInterval between batches. stop() wakes it early through wakeUp().
          buffer.sleep(writeInterval);  
          // A message taken but not written because of an exception is kept and retried on the
          // next pass.
          if (msg == null) { // if we have not already obtained a msg in previous loop round, get another msg
            msg = takeMessage();
          }
          if (msg != null) {
            // Rotation happens before the file is opened, so the whole batch goes to one file.
            rotate();
            // check whether log file exists or not.
            if (!logFile.exists()) {
              // log file does not exists. If log file directory does not exists, create it.
              File logFileDirectory = logFile.getParentFile();
              if (logFileDirectory != null)
                FileUtil.createDirectories(logFileDirectory, true);
            }
            // The file is opened in append mode per batch and closed afterwards, so rotation can
            // rename it between batches.
            FileOutputStream rawFOS = new FileOutputStream(logFile.toString(), true);
            OutputStreamWriter fos = new OutputStreamWriter(rawFOS, "UTF8");
            Writer out = new BufferedWriter(fos, 32768);
            try {
              do {
                writeLine(out, msg.toString());
              } while((msg = takeMessage()) != null);
            }
            finally {
              out.close();
            }
            errorCount = 0;
            msg = null;
          }

        }
              
        catch (Exception e) {
          // With NoPrintStackTrace set, the pending queue is discarded on any error.
          if (noPrintStackTrace) 
            clearQueue();
          else {
            // Only every 16th consecutive error is printed: errorCount & 15 is 0 at 16, 32 and so
            // on. Each successful batch resets the count.
            errorCount++;
            // print only every 16th error to avoid continuous prints of exception
            if ( (errorCount & 15) == 0 )
              e.printStackTrace(System.err);
          }
          // keep looping after an exception
        }
        // terminated is checked after the batch, so messages queued before stop() are still
        // written.
        if (terminated) break;
      }
      synchronized(stoppedLock) {
        if (debug) System.out.println("Notifying oStopped...");
        stoppedLock.notifyAll();
      }
    }
  }

  private final void writeLine(Writer out, String line) throws IOException {
    out.write(line);
    out.write(lineSeparator);
  }

  public final void stop() {
    if (debug) System.out.println ( "Stopping FileLogger (" + hashCode() + ") ...");
    if (!terminated) {
      synchronized(stoppedLock) {
        boolean running;
        synchronized (startedLock) {
          // Waits up to 15 s for run() to start before stopping it. stoppedLock is held
          // throughout, and run() does not need it until it exits.
          if (!started) { // logger has not started, wait logger to start before stopping it (max 15 sec or wait notification)
            try {
              startedLock.wait(15000); // wait for notify (or max of 15 sec)
            }
            catch (InterruptedException e) { 
            }
          }
          running = started;
          started = false;
        }

        terminated = true;

        if (debug) System.out.println ( "lWriteInterval = "+writeInterval+", bTerminated is set to "+terminated+", interrupting idle...");
        buffer.wakeUp();
        try {
          // No timeout once run() has started. This returns only after run() notifies from outside its loop.
          if (running) stoppedLock.wait(); 
        }
        catch (InterruptedException e) {
          System.err.println(e.getMessage());
        }
      }
    }
    if (debug) System.out.println ( "FileLogger (" + hashCode() + ") stopped! ");
  }

  private final void rotate() throws IOException {
    // A negative maxFileSize disables rotation.
    if (maxFileSize < 0) return; // no rotation required
    if (logFile.length() < maxFileSize) return; // no rotation required
    String baseName = logFile.getPath();
    // Backups shift from the highest index down. With maxBackups 3, .3 becomes .4, .2 becomes .3,
    // .1 becomes .2, then the current file becomes .1.
    for (int n = maxBackups; n >= 1; n--) {
      File oldFile = new File(baseName + "." + new Integer(n).toString());
      File newFile = new File(baseName + "." + new Integer(n + 1).toString());
      if (oldFile.exists()) {
        if (newFile.exists()) {
          newFile.delete();
        }
        oldFile.renameTo(newFile);
      }
    }
    logFile.renameTo(new File(baseName + ".1"));
    logFile = new File(baseName);
    logFile.createNewFile();
    if (debug) System.out.println("new log file created");
  }
}
