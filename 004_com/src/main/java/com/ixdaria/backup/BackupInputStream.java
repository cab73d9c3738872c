package com.ixdaria.backup;

import com.ixdaria.afc.util.MacFileList;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixFileHandle;
import com.ixdaria.afc.util.nix.NixUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Enables an application to read bytes from a file for backup.
 * <p>
 * The file is read through the native utility of the platform where one is available (Windows, Unix,
 * or Mac OS X), otherwise through a <code>FileInputStream</code>.
 * <p>
 * On Mac OS X the data fork is read first, followed by the info bytes and the content of each
 * alternative fork of the file.
 */
public class BackupInputStream extends InputStream
{
 /**
   * Whether the Mac native API can be used (Mac OS X 10.2 or later).
   */
  private final static boolean MACS_API_ENABLED = PlatformFlags.isMacOsX && isVersionAtLeast(System.getProperty("os.version"), 10, 2);

  /**
   * Compares the major and minor numbers of a dotted version string.
   */
  private static boolean isVersionAtLeast(String version, int major, int minor)
  {
    String[] parts = version.split("\\.");
    try
    {
      int actualMajor = Integer.parseInt(parts[0]);
      int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
      return actualMajor > major || (actualMajor == major && actualMinor >= minor);
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }


  /**
   * Flag to turn on debug messages via com.ixdaria.afc.io.BackupInputStream.debug.
   */
  public final static String debugProperty = System.getProperty("com.ixdaria.afc.io.BackupInputStream.debug");
  public final static boolean debugEnabled = "true".equalsIgnoreCase(debugProperty) ? true : false;

  /**
   * The stream used when no native utility is available.
   */  
  private FileInputStream fileStream = null;

  /**
   * Amount of bytes read or skipped.
   */
  private long bytesRead = 0;

  /*
   * Windows utility.
   */
  private long windowsFileRef;
  /**
   * Only one of the three static utilities is ever set, chosen once per class load. That choice
   * decides the path for every instance.
   */
  private static WindowsUtil windowsUtil = null;

  /*
   * Nix  utility.
   */
  private NixFileHandle nixFileHandle;
  private static NixUtil nixUtil = null;

  /*
   * Mac utility.
   */
  private long macDataFileRef;
  private long macDataSize;
  private long macCurrentFileRef;   // contains the current file reference number to work with
  private MacFileList macForks;     // list of alternative forks and their info.
  private String fileName;
  private byte[] pendingData = null;  // fork info bytes that did not fit into the caller's buffer
  private MacFileList.MacFork currentFork = null;
  private static MacUtil macUtil = null;

  /*
   * Set native access based on platform
   */
  static
  {
    // Windows is tested first, then Nix, then Mac. A Mac host where NixUtil.isSupported() is true
    // therefore takes the Nix path.
    if (PlatformFlags.isWindows && !PlatformFlags.isWindows9x)
    {
      windowsUtil = new WindowsUtil();
    }
    else if (NixUtil.isSupported())
    {
      nixUtil = NixUtil.getInstance();
    }
    else if (MACS_API_ENABLED)
    {
      macUtil = new MacUtil();
    }

  }

  /**
   * Constructs a <code>BackupInputStream</code> for the specified file name.
   * @param fileName the system dependent file name.
   * @throws FileNotFoundException  if the file does not exist,
   * is a directory rather than a regular file,
   * or for some other reason cannot be opened for reading.
   */
  public BackupInputStream(String fileName) throws FileNotFoundException
  {
    try
    {
      this.fileName = fileName;
      if (windowsUtil != null)
      {
        windowsFileRef = windowsUtil.openFile(fileName);
      }
      else if (nixUtil != null)
      {
        nixFileHandle = nixUtil.openFile(fileName);
      }
      else if (macUtil != null)
      {
        macForks = new MacFileList();
        // The data fork size is the boundary skip() uses between the data fork and the alternative
        // forks.
        macDataSize = macUtil.getDataSize(fileName);
        macDataFileRef = macUtil.openFile(fileName);
        macCurrentFileRef = macDataFileRef;
        if (debugEnabled)
          System.out.println(" Open File " + fileName + " lMacDataFileRef " + macDataFileRef +", lCurrentFileRef " + macCurrentFileRef);

        if (debugEnabled)
          System.out.println(" get all fork, File " + fileName);
        // Fills the fork list. After the data fork ends, read() walks this list in order.
        macUtil.getAllForks(fileName, macForks);
      }
      else
      {
        fileStream = new FileInputStream(fileName);
      }
    }
    catch (UnsatisfiedLinkError e)
    {
      // Clearing the shared nixUtil makes later instances in this process use FileInputStream when
      // Nix was the selected path.
      nixUtil = null;
      if (macUtil != null && macDataFileRef != 0)
      {
        macUtil.closeFile(macDataFileRef);
        macDataFileRef = 0;
      }
      fileStream = new FileInputStream(fileName);
    }
  }

  /**
   * Creates a <code>BackupInputStream</code> with an unassociated file.
   */
  public BackupInputStream()
  {
  }

  /**
   * Reads the next byte of data from the input stream.
   * @return the next byte read or <code>-1</code> if the end of the stream is reached.
   * @throws IOException  if an I/O error occurs.
   */
  public final int read() throws IOException
  {
    byte[] buf = new byte[1];

    // Masking with 0xFF makes a byte of 0xFF return 255, not -1.
    return read(buf, 0, 1) == -1 ? -1 : (buf[0] & 0xFF);
  }

  /**
   * Reads some bytes of data from the input stream.
   * @param buffer the buffer into which the data is read.
   * @return the number of bytes read into the buffer or <code>-1</code> if the end of the stream is reached.
   */
  public final int read(byte buffer[]) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }


  /**
   * Skips some bytes of data.
   * @param n the number of bytes to be skipped.
   * @return the number of bytes actually skipped.
   * @throws IOException  if an I/O error occurs.
   */
  public final long skip(long n) throws IOException
  {
    long length = 0;
    
    if (fileStream != null)
      return fileStream.skip(n);

    // The position first grows by the requested count and is set back to the count actually
    // skipped before returning. On Mac it decides which branch below runs.
    bytesRead += n;  // add on how many byte to be skip.

    if (windowsUtil != null)
    {
      length = windowsUtil.skip(windowsFileRef, n);
    }
    else if (nixUtil != null)
    {
      length = nixUtil.skip(nixFileHandle, n);
    }
    else if (macUtil != null)
    {
      if (bytesRead <= macDataSize)    // skipping in the data fork
      {
        length = macUtil.skip(macDataFileRef, n);
      }
      else      // skipping into the alternative forks
      {
        // For example, with macDataSize 100, a position of 80 before the skip and n 50, 20 bytes
        // are skipped in the data fork and 30 across the forks.
        long remainingBytes = bytesRead - n; // position before this skip
        if (remainingBytes < macDataSize)   // case when skipping from data fork to resource fork
        {
          long remainingDataBytes = macDataSize - remainingBytes;  // remaining data bytes to be skipped

          length = macUtil.skip(macDataFileRef, remainingDataBytes);
          length += skipForks(n - remainingDataBytes);   // the rest is skipped across the forks
        }
        else // skipping within the forks only
        {
          long forkPosition = remainingBytes - macDataSize;  // position before this skip, counted from the first fork
          long contentStart = currentFork == null ? 0 : forkStart(currentFork) + currentFork.getInfo().length;

          if (currentFork != null && forkPosition > contentStart && bytesRead - macDataSize <= contentStart + currentFork.getForkSize())
          {
            length = macUtil.skip(macCurrentFileRef, n);   // still inside the content of the current fork
          }
          else
          {
            pendingData = null;
            length = skipForks(bytesRead - macDataSize) - forkPosition;
          }
        }
      }
    }
    else
    {
      length = fileStream.skip(n);
    }
    bytesRead += length - n;
    return length;
  }

  /**
   * Reads up to <code>len</code> bytes of data from the input stream into an array of bytes.
   * An attempt is made to read as many as <code>len</code> bytes,
   * but a smaller number may be read, possibly zero.
   * The number of bytes actually read is returned as an integer.
   *
   * @param      buffer    the buffer that data is to be read into.
   * @param      offset    the start offset in array buffer at which the data is written.
   * @param      len       the maximum number of bytes to read.
   * @return     the total number of bytes read into the buffer, or <code>-1</code> if the end of the stream has been reached.
   * @throws     IOException  if an I/O error occurs.
   */
  public final int read(byte buffer[], int offset, int len) throws IOException
  {
    int length;

    if (fileStream != null)
      return fileStream.read(buffer, offset, len);

    if (windowsUtil != null)
    {
      length = windowsUtil.read(windowsFileRef, buffer, offset, len);
      if (length == 0)  // 0 bytes read & no error
        throw new IOException("[BackupInputStream.read] File '" + fileName + "' is locked by another process.");
    }
    else if (nixUtil != null)
    {
      length = nixUtil.read(nixFileHandle, buffer, offset, len);
    }
    else if (macUtil != null)
    {
      if (debugEnabled)
        System.out.println("read offset " + offset + " length " + len);

      // Fork info left over from an earlier copyFork is handed out before any further reading.
      if (pendingData != null)  // If  any data are left in previous buffer
      {
        if (debugEnabled)
          System.out.println(" Copy Info, File " + pendingData.toString());
        length = copyForkAt(pendingData, buffer, offset, len);
      }
      else
      {
        if (debugEnabled)
          System.out.println("read dataFork mCurrentFork " + macCurrentFileRef);
        length = macUtil.read(macCurrentFileRef, buffer, offset, len);

        // When the current reference hits end of stream, the next fork's info bytes are returned
        // first, and later reads use that fork's reference. With no fork left, -1 is returned.
        if (length == -1)   // end of stream
        {
          currentFork = nextFork();   // get next resource fork.

          if (debugEnabled)
            System.out.println("NextFork mCurrentFork " + currentFork);

          if (currentFork != null)
          {
            length = copyForkAt(currentFork.getInfo(), buffer, offset, len);
            macCurrentFileRef = currentFork.getRef();
          }
        }
      }
    }
    else
    {
      length = fileStream.read(buffer, offset, len);
    }

    // Only positive counts move the position. Both -1 and 0 leave it unchanged.
    if (length > 0)
      bytesRead += length;

    return length;
  }


  /**
   * Closes this file input stream and releases any system resources
   * associated with the stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public final void close() throws IOException
  {
    if (fileStream != null)
    {
      fileStream.close();
      return;
    }
    if (windowsUtil != null)
    {
      windowsUtil.closeFile(windowsFileRef);
    }
    else if (nixUtil != null)
    {
      nixUtil.closeFile(nixFileHandle);
    }
    else if (macUtil != null)
    {
      if (debugEnabled)
        System.out.println(" close File " + fileName + " lMacDataFileRef " + macDataFileRef);

      // Besides closing the data fork and every alternative fork, the fork-walking state is reset.
      macUtil.closeFile(macDataFileRef);
      closeForks();
      pendingData = null;
      currentFork = null;
      macDataFileRef = 0;

    }
    else
    {
      fileStream.close();
    }
  }

  /**
   * To close all resource fork in a resource list.
   */
  public final void closeForks()
  {
    for (int i=0; i<macForks.size(); i++)
    {
      MacFileList.MacFork fork = (MacFileList.MacFork)macForks.get(i);

      if (debugEnabled)
        System.out.println(" close fork " + fileName + " Ref= " + fork.getRef());

      macUtil.closeFile(fork.getRef());
    }
  }


  /**
   * To advance and increment to next resource fork in the list.
   * @return the resource fork reference after advancement.
   */
  public final MacFileList.MacFork nextFork()
  {
    // Returns the first fork when none is current, and null when the list is empty or the last
    // fork is current. The position comes from indexOf, so a duplicate entry resolves to its first
    // index.
    if (macForks.isEmpty())
      return(null);

    if (currentFork == null)
    {
      return((MacFileList.MacFork)macForks.get(0));
    }

    int index = macForks.indexOf(currentFork);

    if (index == macForks.size()-1)
      return(null);

    return((MacFileList.MacFork)macForks.get(index+1));
  }

  /**
   * To skip all resource fork in the list.
   * If the skip bytes < length of info, copy the first info characters and if the skip bytes > info length, adjust the byte count to perform the mac skipping.
   * @param bytesToSkip number of byte to be skipped.
   * @return the number of bytes skipped.
   */
  public final long skipForks(long bytesToSkip)
  {
    long result = 0;
    long byteLeft = bytesToSkip;
    long specificFork;

    for (int i=0; i<macForks.size(); i++)
    {
      MacFileList.MacFork fork = (MacFileList.MacFork)macForks.get(i);

      // In the skip stream each fork occupies its info bytes followed by its content. For example,
      // 32 info bytes and a 100-byte fork take up 132 bytes.
      specificFork = fork.getForkSize() + fork.getInfo().length;

      if (byteLeft < specificFork)
      {
        currentFork = fork;
        macCurrentFileRef = fork.getRef();

        // A skip that ends inside the info bytes copies them into a throwaway array. Any info not
        // skipped is left in pendingData, so the next read returns it first.
        if (byteLeft <= fork.getInfo().length)
        {
          long forkBytesToSkip = byteLeft;
          // byteLeft is at most the info length here, so the int conversion does not truncate.
          byte[] framentData = new byte[new Long(forkBytesToSkip).intValue()];

          result += copyFork(fork.getInfo(), framentData, new Long(forkBytesToSkip).intValue());
        }
        else
        {
          long forkBytesToSkip = byteLeft - fork.getInfo().length;

          result += fork.getInfo().length + macUtil.skip(macCurrentFileRef, forkBytesToSkip);
        }

        break;
      }
      else
      {
        byteLeft -= specificFork;
        result += specificFork;
      }
    }

    // If bytesToSkip reaches past every fork, the total of all forks is returned and the current
    // fork is unchanged.
    return result;
  }


  /**
   * To copy the Info data from a resource fork into the buffer.
   * Return value of buffer.length < resource data, the length consumed of buffer will be returned
   *
   * @param info the reference of the resource fork.
   * @param buffer the the Info data from a resource fork to copy to.
   * @param length the maximum byte to be copy from.
   * @return the number of bytes consumed or -1 if fail.
   */
  public final int copyFork(byte[] info, byte[] buffer, int length)
  {
    // check null pointer
    if (buffer == null || info == null)
    {
      // -1 is what read() passes back to its caller as end of stream.
      return -1;
    }

    int result;

    // Data is always written from index 0 of the buffer. For example, 10 info bytes with a length
    // of 4 give 4 copied and 6 held in pendingData.
    if (length >= info.length)   // if buff has larger amount of bytes than data fork info
    {
      System.arraycopy(info, 0, buffer, 0, info.length);
      pendingData = null;
      result = info.length;
    }
    else
    {
      int diff = info.length - length;  // data left remaining
      pendingData = new byte[diff];
      System.arraycopy(info, 0, buffer, 0, length);   // copy as much as buff can
      System.arraycopy(info, length, pendingData, 0, diff);    // copy remaining data
      result = length;
    }

    return result;
  }

  /**
   * Copies fork info into the buffer starting at the given offset.
   */
  private int copyForkAt(byte[] info, byte[] buffer, int offset, int len)
  {
    byte[] part = buffer == null ? null : new byte[len];
    int result = copyFork(info, part, len);
    if (result > 0)
      System.arraycopy(part, 0, buffer, offset, result);
    return result;
  }

  /**
   * Returns the position of a fork counted from the start of the first fork.
   */
  private long forkStart(MacFileList.MacFork fork)
  {
    long start = 0;
    int index = macForks.indexOf(fork);
    for (int i = 0; i < index; i++)
    {
      MacFileList.MacFork previous = (MacFileList.MacFork)macForks.get(i);
      start += previous.getForkSize() + previous.getInfo().length;
    }
    return start;
  }

  /**
   * To enable backup privilege.
   */
  public final void enableBackupPrivilege()
  {
    // On other platforms this does nothing.
    if (windowsUtil != null)
      windowsUtil.enableBackupPrivilege();
  }
  
}
