/*
 * Append-only log file with a 16-byte header of two longs, the entry count and the next write
 * offset, followed by serialized entries. Opening either creates the file and its missing parent
 * directories with a fresh header, or reads the header back. writeEntry appends at the saved
 * offset and updates both counters in memory only. writeHeader, which close also calls, flushes
 * and writes them back at offset 0.
 */
package com.ixdaria.backup;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class LogFile
  implements LfsDebugConfig
{
  static byte ZERO = 0;
  static byte SECOND = 1;
  private boolean closed = false;
  private File file;
  private int maxSize;
  private LogStateStore sequenceOwner;
  private short sequence;
  private long entryCount;
  private long writeOffset;
  private BlockRandomAccessFile accessFile;

  LogFile(File logFile, int maxSize, LogStateStore sequenceOwner, short s2)
    throws EOFException
  {
    this.file = logFile;
    this.maxSize = maxSize;
    this.sequenceOwner = sequenceOwner;
    this.sequence = s2;

    open();
  }

  final File getFile()
  {
    return this.file;
  }

  private final void open()
    throws EOFException
  {
    if (!this.file.exists())
    {
      File parentDirectory = this.file.getParentFile();

      if ((parentDirectory != null) && 
        (!parentDirectory.exists()))
        parentDirectory.mkdirs();

      this.entryCount = 0L;
      // Entries start right after the header's two 8-byte longs.
      this.writeOffset = 16L;

      this.accessFile = new BlockRandomAccessFile(this.file, "rw", 15);

      this.accessFile.writeLong(this.entryCount);
      this.accessFile.writeLong(this.writeOffset);
    }
    else
    {
      this.accessFile = new BlockRandomAccessFile(this.file, "rw", 15);

      try
      {
        this.entryCount = this.accessFile.readLong();
        this.writeOffset = this.accessFile.readLong();
      }
      catch (EOFException e)
      {
        this.accessFile.close();
        // A file shorter than the 16-byte header throws EOFException, and the handle is closed
        // before the exception propagates.
        throw e;
      }
    }
  }

  final synchronized boolean writeEntry(LogEntry logEntry)
    throws IOException
  {
    int offset = (int)this.writeOffset;

    // Rejects an entry that would reach maxSize, not only one that would pass it. With maxSize
    // 1000 and offset 980, a 20-byte entry gives 1000, so false is returned and nothing is
    // written.
    if (offset + logEntry.getSerializedLength() >= this.maxSize) {
      return false;
    }
    this.accessFile.seek(this.writeOffset);

    logEntry.writeEntry(this.accessFile);

    this.entryCount += 1L;

    this.writeOffset = this.accessFile.getFilePointer();

    if (lfsDebug)
    {
      System.out.println(new StringBuffer().append("[LogFile.log] '").append(logEntry.getPath()).append("' Type='").append(Integer.toString(logEntry.getTypeCode())).append("' Seq='0x").append(Integer.toHexString(this.sequence)).append("' Offset='0x").append(Integer.toHexString(offset)).append("'").toString());
    }

    return true;
  }

  public final synchronized void writeHeader()
  {
    this.accessFile.flush();
    this.accessFile.seek(0L);
    this.accessFile.writeLong(this.entryCount);
    this.accessFile.writeLong(this.writeOffset);
  }

  public final synchronized void close()
  {
    // Repeated calls return at once, so close writes the header and closes the file only once.
    if (this.closed) {
      return;
    }
    writeHeader();
    this.accessFile.close();
    this.closed = true;
  }
}
