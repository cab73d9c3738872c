package com.ixdaria.backup;

import com.ixdaria.obc.RotatingLogWriter;

import java.io.File;

/**
 * The scheduler's log file: lines queued by <code>log</code> are written by the
 * thread that runs this writer, and the file is rotated at its size limit.
 */
public class LogWriter extends RotatingLogWriter
{
  public LogWriter(File logFile, long maxFileSize, int maxBackupCount, long writeInterval) {
    super(logFile, maxFileSize, maxBackupCount, writeInterval);
  }

  /**
   * Writes what is queued and ends the writer thread.
   */
  public final void close() {
    stop();
  }
}
