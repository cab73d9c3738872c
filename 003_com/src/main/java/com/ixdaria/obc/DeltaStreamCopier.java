package com.ixdaria.obc;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies data from a delta stream and a copy source file to an
 * output stream.
 */
public class DeltaStreamCopier
{
  /**
   * the source file
   */
  private File source;

  /**
   * the delta stream
   */
  private DataInput delta;

  /**
   * cancel flag
   */
  private boolean cancelled = false;

  /**
   * Constructs a new delta stream copier
   * @param source the source file the copy units refer to
   * @param deltaStream the file containing the delta stream
   * @param context the event source the listener is registered with, may be null
   */
  public DeltaStreamCopier(File source, File deltaStream, BackupIndex context)
  {
    // The delta file is opened with the same reader settings as the source file in writeTo.
    this(source,
        new RandomAccessStore(deltaStream, "r", 15, 32 * 1024 * 1024), context); //$NON-NLS-1$
    ownedDelta = (RandomAccessStore)delta;
  }

  /**
   * Constructs a new delta stream copier
   * @param source the source file the copy units refer to
   * @param delta the delta stream
   * @param context the event source the listener is registered with, may be null
   */
  public DeltaStreamCopier(File source, DataInput delta, BackupIndex context)
  {
    this.source = source;
    this.delta = delta;
    this.listenerSource = context;
  }

  /**
   * Copies the file to a destination file.
   * @param destination the destination file
   * @throws DeltaException Occurs if there is a problem with the data.
   * @throws IOException Occurs if there is a general I/O problem
   */
  public final void writeToFile(File destination)
    throws DeltaException, IOException
  {
    OutputStream out = new WindowsFileOutputStream(destination.getPath());
    try
    {
      writeTo(out);
    }
    finally
    {
      // The output stream is closed even when writeTo throws.
      out.close();
    }
  }

  /**
   * Copies the file data to output stream
   * @param out the destination stream
   * @throws DeltaException Occurs if there is a problem with the data.
   * @throws IOException Occurs if there is a general I/O problem
   */
  public final void writeTo(OutputStream out)
    throws DeltaException, IOException
  {
    if (listenerSource != null)
    {
      // The listener is attached only while writing and detached in the outer finally.
      listenerSource.addListener(listener);
    }

    try
    {
      RandomAccessStore sourceReader = new RandomAccessStore(source, "r", 15, 32 * 1024 * 1024); //$NON-NLS-1$
      try
      {
        // Copy the contents by going through each DeltaUnit and
        // executing the action. The data is written to out sequentially.
        // The write process terminates when a DeltaCloseUnit
        // is encountered, or when cancelled.
        for (;;)
        {
          if (cancelled)
          {
            // Cancellation is checked before each unit and ends the copy with an exception that
            // has an empty message.
            throw new ObcMessageException(""); //$NON-NLS-1$
          }
          // The stream must end with a DeltaCloseUnit. Unit types other than close, append and
          // copy are read and skipped.
          DeltaUnit unit = DeltaUnit.readFrom(delta);
          if (unit instanceof DeltaCloseUnit)
          {
            break;
          }
          else if (unit instanceof DeltaAppendUnit)
          {
            out.write(((DeltaAppendUnit)unit).getData());
          }
          else if (unit instanceof CopyOp)
          {
            // get the offset and length of the copy span.
            // do a copy to write the data to the destination stream.
            CopyOp copyUnit = (CopyOp)unit;
            sourceReader.seek(copyUnit.getOffset());
            byte[] buf = new byte[32 * 1024];
            for (long count = copyUnit.getUnitLength(); count > 0;)
            {
              // The cast is safe because the request is at most buf.length, which is 32768.
              int read = sourceReader.read(buf, 0, (int)Math.min(count, buf.length));
              if (read == -1)
              {
                // If the source ends early, the copy fails with an error.
                throw new IOException("Source file ended before the copy unit was complete"); //$NON-NLS-1$
              }
              else if (cancelled)
              {
                throw new ObcMessageException(""); //$NON-NLS-1$
              }
              else
              {
                out.write(buf, 0, read);
              }
              // For a unit length of 70000, the reads are 32768, 32768 and 4464.
              count -= read;
            }
          }
        }
      }
      finally
      {
        sourceReader.close();
      }
    }
    finally
    {
      if (listenerSource != null)
      {
        listenerSource.removeListener(listener);
      }
      if (ownedDelta != null)
      {
        ownedDelta.close();
      }
    }
  }

  private BackupIndex listenerSource;

  private RandomAccessStore ownedDelta;

  private DeltaListener listener = new TaskEventHandler(this);
  static final boolean setCancelled(DeltaStreamCopier node, boolean flag) {
    return node.cancelled = flag;
  }
}
