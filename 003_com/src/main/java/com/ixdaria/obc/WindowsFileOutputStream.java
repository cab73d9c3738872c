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

  private static WindowsUtil windowsUtil = null;
  private WindowsUtil nativeUtil = null;
  private long fileHandle;
  private int fileAttributes = -1;
  private String path;

  /**
   * The native helper exists only on NT-family Windows. Any Throwable while loading it leaves the
   * field null, so every stream uses FileOutputStream.
   */
  static
  {
    if ((SystemEnvironment.IS_WINDOWS) && (!SystemEnvironment.IS_WINDOWS_9X))
    {
      try
      {
        windowsUtil = new WindowsUtil();
      }
      catch(Throwable localThrowable)
      {
      }
    }
  }

  public WindowsFileOutputStream(String paramString)
    throws IOException
  {
    // Default flags are passed unchanged to createFile.
    this(paramString, 33554432);
  }

  public WindowsFileOutputStream(String paramString, int paramFlags)
    throws IOException
  {
    this.path = paramString;

    if (windowsUtil != null)
    {
      this.nativeUtil = windowsUtil;
      // The restore privilege is enabled before opening, on every native open.
      windowsUtil.enableRestorePrivilege();
      try
      {
        this.fileHandle = windowsUtil.createFile(paramString, 1073741824, paramFlags);
      }
      catch(IOException localIOException)
      {
        // A read-only file is made writable; its attributes are restored on close
        int attributes = windowsUtil.getFileAttr(paramString);
        if ((attributes & 0x1) != 0)
        {
          this.fileAttributes = attributes;
          windowsUtil.setFileAttr(paramString, 128);
          // The retry passes the caller's flags.
          try
          {
            this.fileHandle = windowsUtil.createFile(paramString, 1073741824, paramFlags);
          }
          catch(IOException retryException)
          {
            windowsUtil.setFileAttr(paramString, attributes);
            throw retryException;
          }
        }
        else
        {
          throw localIOException;
        }
      }
      catch(UnsatisfiedLinkError localUnsatisfiedLinkError)
      {
        // Clearing the static field sends this stream and all later ones in the process to
        // FileOutputStream.
        windowsUtil = null;
        this.nativeUtil = null;
        this.fileStream = new FileOutputStream(paramString);
      }
    }
    else
    {
      this.fileStream = new FileOutputStream(paramString);
    }
  }

  public final void write(int paramInt)
    throws IOException
  {
    byte[] arrayOfByte = new byte[1];
    // Only the low 8 bits of the int are written.
    arrayOfByte[0] = (byte)paramInt;
    write(arrayOfByte);
  }

  public final void write(byte[] paramArrayOfByte)
    throws IOException
  {
    write(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public final void write(byte[] paramArrayOfByte, int paramOffset, int paramLength)
    throws IOException
  {
    if (this.nativeUtil != null) { this.nativeUtil.write(this.fileHandle, paramArrayOfByte, paramOffset, paramLength); } else this.fileStream.write(paramArrayOfByte, paramOffset, paramLength);
  }

  public final void close()
    throws IOException
  {
    if (this.nativeUtil != null)
    {
      this.nativeUtil.closeFile(this.fileHandle);
      // -1 means the attributes were never changed. They are restored only after the handle is
      // closed.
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
