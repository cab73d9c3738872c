package com.ixdaria.obc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Provide standard input stream access to local files.
 */
public class LocalFileInputStream extends java.io.InputStream
  implements DebugAware
{
    /* Field of boolean. File stream is closed or not. */
    private boolean closed = false;
    /* Field of InputStream. The file stream to be read. */
    private java.io.InputStream stream = null;

    /**
     * Creates a new LocalFileInputStream object for the specified file.
     *
     * @param handler the handler for the associated file
     * @param szFile the fully qualified file name of the file to be read
     *
     * @exception FileNotFoundException exception that could not open the file
     */
    LocalFileInputStream(FileStore handler, String szFile)
      throws FileNotFoundException
    {
        // open the underlying file
        stream = new FileInputStream(szFile);
    }

    /**
     * Reads a value from the stream.
     *
     * @return the value read from the stream cast as an int value between 0 and 255
     * @throws IOException if a stream error occurs
     */
    public final int read()
      throws java.io.IOException
    {
        // Reads through the array form so single-byte reads share the same path and end-of-stream
        // handling.
        byte[] b = new byte[1];
        if (read(b, 0, 1) == -1)
        {
            return -1;
        }
        // The mask keeps byte values 128 to 255 positive, so a byte of 0xFF returns 255 rather
        // than colliding with the -1 end-of-stream value.
        return b[0] & 0xff;
    }

    /**
     * Reads a series of bytes from the stream.
     *
     * @param abSrc a buffer into which the values should be read
     * @return the number of bytes actually read
     * @throws IOException if a stream error occurs
     */
    public final int read(byte[] abSrc)
      throws java.io.IOException
    {
        return read(abSrc, 0, abSrc.length);
    }

    /**
     * Reads a series of bytes from the stream.
     *
     * @param abSrc a buffer into which the values should be read
     * @param iPos the offset within the source buffer into which data should be read
     * @param iLen the maximum number of bytes to read
     * @return the number of bytes actually read
     * @throws IOException if a stream error occurs
     */
    public final int read(byte[] abSrc, int iPos, int iLen)
      throws java.io.IOException
    {
        int iBytes = 0;

        // May return fewer than iLen bytes, or -1 at end of file.
        iBytes = stream.read(abSrc, iPos, iLen);
        return iBytes;
    }

    /**
     * Skip a specified number of bytes in the stream.
     *
     * <p>When EOF is reached, the number of bytes truly skipped is returned.
     * iCount must be a positive number.</p>
     *
     * @param iCount the number of characters to be skipped
     * @return the number of bytes truly skipped
     * @throws IOException if a stream error occurs
     */
    public final long skip(long iCount)
      throws java.io.IOException
    {
        long iRemaining = 0;        // bytes still to be skipped
        long iBytesToRead = 0;      // bytes to read in one read() call
        long iBytesRead = 0;        // total bytes returned from the skip() call
        int iBytesGot = 0;          // bytes got from one read() call
        // The skipped bytes are read into this scratch buffer and discarded.
        byte dummy[] = new byte[1536];
        while (true)
        {
            iRemaining = iCount - iBytesRead;
            // Chunks never exceed 1536, so the int cast below cannot overflow. Skipping 4000 bytes
            // reads 1536, 1536, then 928.
            iBytesToRead = (iRemaining > 1536) ? 1536 : iRemaining;
            iBytesGot = read(dummy, 0, (int) iBytesToRead);
            if (iBytesGot == -1)
            {
                break;
            }
            iBytesRead += iBytesGot;
            // An iCount of zero reads zero bytes and returns 0 on the first pass.
            if (iBytesRead == iCount)
            {
                break;
            }
        }
        return iBytesRead;
    }

    /**
     * Close this stream and release any underlying resources.
     *
     * @throws IOException if an error occurs while closing the stream
     */
    public final void close()
      throws java.io.IOException
    {
        // check if the stream has already been closed
        if (closed)
        {
            // Repeated close calls do nothing after the first.
            return;
        }
        // close the underlying file
        try
        {
            // The finally block marks the stream closed even if this close throws, so a second
            // close will not retry it.
            if (stream != null)
            {
                stream.close();
            }
        }
        finally
        {
            // mark the stream as closed
            closed = true;
        }
    }
}
