/*
 * Output stream that writes files through the shared WindowsUtil when one could be created and
 * otherwise through FileOutputStream. The constructor chooses the path once, and write and close
 * follow that choice. On the native path a read-only file is made writable to be opened, and close
 * restores the saved attributes.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes through the native Windows API when it is
 * available and falls back to FileOutputStream otherwise.
 */
public class WindowsFileOutputStream extends OutputStream
{
  private FileOutputStream fileStream = null;

  /**
   * Created only on Windows outside 9x; any Throwable during creation leaves it null, and every
   * stream then uses FileOutputStream.
   */
  private static WindowsUtil windowsUtil = null;
  private WindowsUtil nativeUtil = null;
  private long fileHandle;
  private int fileAttributes = -1;
  private String path;

  static
  {
    if ((SystemEnvironment.IS_WINDOWS) && (!SystemEnvironment.IS_WINDOWS_9X))
    {
      try
      {
        windowsUtil = new WindowsUtil();
      }
      catch(Throwable t)
      {
      }
    }
  }

  public WindowsFileOutputStream(String path)
    throws IOException
  {
    // Uses the default flags value 33554432.
    this(path, 33554432);
  }

  public WindowsFileOutputStream(String path, int flags)
    throws IOException
  {
    this.path = path;

    if (windowsUtil != null)
    {
      this.nativeUtil = windowsUtil;
      windowsUtil.enableRestorePrivilege();
      try
      {
        this.fileHandle = windowsUtil.createFile(path, 1073741824, flags);
      }
      catch(IOException e)
      {
        // A read-only file is made writable; its attributes are restored on close
        int attributes = windowsUtil.getFileAttr(path);
        // Only when bit 0x1 is set are the attributes saved and changed to 128 for a retry. Any
        // other failure rethrows the original exception.
        if ((attributes & 0x1) != 0)
        {
          this.fileAttributes = attributes;
          windowsUtil.setFileAttr(path, 128);
          // The retry passes the caller's flags.
          try
          {
            this.fileHandle = windowsUtil.createFile(path, 1073741824, flags);
          }
          catch(IOException retryException)
          {
            // If the retry also fails, the original attributes are put back before the exception
            // propagates.
            windowsUtil.setFileAttr(path, attributes);
            throw retryException;
          }
        }
        else
        {
          throw e;
        }
      }
      catch(UnsatisfiedLinkError linkError)
      {
        // Clearing the shared field makes this and all later streams use FileOutputStream.
        windowsUtil = null;
        this.nativeUtil = null;
        this.fileStream = new FileOutputStream(path);
      }
    }
    else
    {
      this.fileStream = new FileOutputStream(path);
    }
  }

  public final void write(int b)
    throws IOException
  {
    // The cast keeps only the low 8 bits; for example, 0x1FF is written as 0xFF.
    byte[] bytes = new byte[1];
    bytes[0] = (byte)b;
    write(bytes);
  }

  public final void write(byte[] buffer)
    throws IOException
  {
    write(buffer, 0, buffer.length);
  }

  public final void write(byte[] buffer, int offset, int length)
    throws IOException
  {
    if (this.nativeUtil != null) { this.nativeUtil.write(this.fileHandle, buffer, offset, length); } else this.fileStream.write(buffer, offset, length);
  }

  public final void close()
    throws IOException
  {
    if (this.nativeUtil != null)
    {
      this.nativeUtil.closeFile(this.fileHandle);
      // -1 means the attributes were never changed, so nothing is restored.
      if (this.fileAttributes != -1)
      {
        this.nativeUtil.setFileAttr(this.path, this.fileAttributes);
      }
    }
    else
    {
      this.fileStream.close();
    }
  }
}
