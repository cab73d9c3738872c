package com.ixdaria.backup;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a file from its start, growing it a whole chunk at a time so that it is laid out in few
 * pieces on the volume; close cuts it to the bytes written.
 */
public class PreallocatedFileOutputStream extends OutputStream
{
  private final RandomAccessFile file;
  private final long chunkSize;
  private long allocated = 0L;
  private long written = 0L;

  /**
   * Grows the file 1 MB at a time.
   */
  public PreallocatedFileOutputStream(String path)
    throws IOException
  {
    this(path, 1048576L);
  }

  public PreallocatedFileOutputStream(String path, long chunkSize)
    throws IOException
  {
    file = new RandomAccessFile(path, "rw");
    file.setLength(0L);
    this.chunkSize = chunkSize;
  }

  private final void reserve(long len)
    throws IOException
  {
    if (written + len > allocated)
    {
      allocated = Math.max(written + len, allocated + chunkSize);
      file.setLength(allocated);
    }
  }

  public final void write(int b)
    throws IOException
  {
    reserve(1L);
    file.write(b);
    written++;
  }

  public final void write(byte[] b, int off, int len)
    throws IOException
  {
    reserve(len);
    file.write(b, off, len);
    written += len;
  }

  public final void close()
    throws IOException
  {
    try
    {
      file.setLength(written);
    }
    finally
    {
      file.close();
    }
  }
}
