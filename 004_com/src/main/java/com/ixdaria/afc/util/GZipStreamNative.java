package com.ixdaria.afc.util;

import com.ixdaria.backup.GZipReadStream;
import com.ixdaria.backup.PlatformFlags;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Read stream that pulls bytes from the wrapped stream, pushes them into a native gzip object and
 * hands back what that object yields. The native handle is created in the constructor and released
 * only by close().
 */
public class GZipStreamNative
    extends GZipReadStream
{
    public final static int MIN_DEFLATE_LEVEL = 0;

    public final static int DEFAULT_DEFLATE_LEVEL = 9;

    public final static int MAX_DEFLATE_LEVEL = 9;

    /**
     * Passed to initNative as the maximum buffer size for every instance; no constructor lets a
     * caller change it.
     */
    public final static int DEFAULT_MAX_BUFFER_SIZE = 1024;

    /**
     * variable to check is it the last one
     */
    private boolean didLast = false;

    /**
     * variable to determine whether to generate the CRC
     */
    private boolean bGenCRC = true;

    /**
     * use to generate CRC
     */
    private CRC32 crc = null;

    /**
     * variable used to store the native gzip object
     */
    private long lGzipflator = 0;

    /**
     * Constructor of GZipStream
     *
     * @param iStream InputStream
     * @param level It could be either MIN_DEFLATE_LEVEL, DEFAULT_DEFLATE_LEVEL, or MAX_DEFLATE_LEVEL
     */
    public GZipStreamNative(InputStream iStream, int level)
    {
        this(iStream, level, true);
    }

    /**
     * Constructor of GZipStream
     *
     * @param iStream InputStream
     * @param level It could be either MIN_DEFLATE_LEVEL, DEFAULT_DEFLATE_LEVEL, or MAX_DEFLATE_LEVEL
     * @param crc CRC32
     */
    public GZipStreamNative(InputStream iStream, int level, CRC32 crc)
    {
        this(iStream, level, crc, true);
    }

    /**
     * Constructor of GZipStream
     *
     * @param iStream InputStream
     * @param level It could be either MIN_DEFLATE_LEVEL, DEFAULT_DEFLATE_LEVEL, or MAX_DEFLATE_LEVEL
     * @param bGenCRC whether to generate the CRC
     */
    public GZipStreamNative(InputStream iStream, int level, boolean bGenCRC)
    {
        this(iStream, level, new CRC32(), bGenCRC);
    }

    /**
     * Constructor of GZipStream
     *
     * @param iStream InputStream
     * @param level It could be either MIN_DEFLATE_LEVEL, DEFAULT_DEFLATE_LEVEL, or MAX_DEFLATE_LEVEL
     * @param crc CRC32
     * @param bGenCRC whether to generate the CRC
     */
    public GZipStreamNative(InputStream iStream, int level, CRC32 crc, boolean bGenCRC)
    {
        // Java requires the super call first; it stores iStream as the "in" stream that read()
        // pulls from.
        super(iStream);

        this.bGenCRC = bGenCRC;
        this.crc = crc;
        // The caller's CRC32 is cleared here, so any value it held before is lost. A null crc
        // throws NullPointerException at this call.
        crc.reset();
        // The library must be loaded before init() makes the first native call. Repeated loads of
        // the same library name in one class loader are ignored, so loading once per instance is
        // harmless.
        loadLibrary();
        // Only level varies per instance; compressionLevel is always DEFAULT_DEFLATE_LEVEL (9) and
        // the buffer size is always 1024.
        init(level, DEFAULT_DEFLATE_LEVEL, DEFAULT_MAX_BUFFER_SIZE);

    }

    /**
     * Get inflated data from the input stream into input byte array when inflated
     * data is not found in the pool nor generate from inflate method
     *
     * @param b byte array
     * @param off The offset in buffer at which the stored data begins
     * @param len The number of available bytes to store
     * @return int The total number of bytes read into the buffer;
     * 0 if the buffer length is 0;
     * -1 if the end of the stream is reached
     * @throws IOException If the first byte cannot be read for any reason other than the end of the stream, the stream has been closed, or if some other I/O error occurs
     */
    public final int read(byte[] b, int off, int len)
        throws IOException
    {
        int iRead = 0;
        int result = 0;
        // The chunk read from "in" is sized to b.length, not len. With b of 4096 and len of 10, up
        // to 4096 input bytes can be pulled for a 10-byte request.
        byte [] temp = new byte[b.length];

        // A zero from getNative means no output yet, so the loop pushes more input and asks again.
        // Only a non-zero result leaves the loop; a zero after the last input is the end (-1).
        while (result == 0 && len > 0)
        {
            if ((!didLast))
            {
                // New input is read only when the native pool reports no retrievable bytes.
                // Otherwise the object first drains what it already holds.
                if (getTotalBytesRetrievableNative(lGzipflator) <= 0)
                    iRead = in.read(temp);

                if (iRead > 0)
                {
                    // Counts bytes taken from the wrapped stream, not bytes returned to the
                    // caller.
                    totalBytesRead += iRead;
                    if (bGenCRC)
                    {
                        // the CRC is not updated here
                    }
                }

                // -1 from the wrapped stream ends input. putLastNative flushes the native object,
                // and didLast stops any further reads and is passed to getNative from then on.
                if (iRead == -1)
                {
                    putLastNative(lGzipflator);
                    didLast = true;
                }
                else
                {
                    putNative(temp, iRead, lGzipflator);
                }
            }

            // The result is copied into b starting at off, at most len bytes. Per getNative, -1
            // marks the end.
            result = getNative(b, off, len, didLast, lGzipflator);
            if (didLast && result == 0)
                return -1;
        }

        return result;
    }

    /**
     * Get inflated data from pool/compressed input stream into buffer
     *
     * @param b byte array
     * @return int The total number of bytes read into the buffer;
     * 0 if pool size is 0 and the end of the stream is reached, or the buffer length is 0;
     * -1 if the end of the compressed input stream is reached but the data inside the pool still available
     * @throws IOException If the first byte cannot be read for any reason other than the end of the stream, the stream has been closed, or if some other I/O error occurs
     */
    public final int read(byte[] b)
        throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * Get inflated data from pool/compressed input stream into buffer
     *
     * @return int The byte(s) read;
     * @throws IOException If the first byte cannot be read for any reason other than the end of the stream, the stream has been closed, or if some other I/O error occurs
     */
    public final int read()
        throws IOException
    {
        byte [] temp = new byte[1];

        // The 0xFF mask maps the signed byte to 0..255, so a data byte of -1 returns 255 and is
        // not confused with end of stream.
        if (read(temp, 0, 1) != -1)
            return (temp[0] & 0xFF);

        return -1;
    }

    /**
     * close GZipstream and free all the pool inside the GZipstream
     *
     * @throws IOException It only throws from "in" stream
     */
    public final void close()
        throws IOException
    {
        // The wrapped stream is closed before the native object is freed.
        super.close();
        if (lGzipflator != 0)
        {
            freeNative(lGzipflator);
            lGzipflator = 0;
        }
    }

    /**
      * Initialization for native objects
      *
      * @param level It could be either MIN_DEFLATE_LEVEL, DEFAULT_DEFLATE_LEVEL, or MAX_DEFLATE_LEVEL
      * @param compressionLevel The compression level
      * @param maxBufSize The max buffer size
      */
    private final void init(int level, int compressionLevel, int maxBufSize)
    {
        // Every later native call receives this handle; it stays at 0 if initNative does.
        lGzipflator = initNative(level, compressionLevel, maxBufSize);
    }

    /**
     * Set new input byte array which will be inflated for user to read
     *
     * @param output byte array that is going to be inflated
     * @param zeroStartLen the length of the array that is going to be inflated
     */
    private native int putNative(byte[] output, int zeroStartLen, long lGzipflator);

    /**
     * Set last time for GZip native object
     */
    private native int putLastNative(long lGzipflator);

    /**
     * Get inflated data from GZip native object into input byte array
     *
     * @param pInput byte array of the end result
     * @param offSet The offset in buffer at which the stored data begins
     * @param length The number of available bytes to store
     * @param inErrorExit whether the last input has been put
     * @return int The total number of bytes read into the buffer;
     * 0 if data read met end of the stream and data is in different buffer;
     * -1 if the end of the compressed input stream is reached but the data inside the pool still available
     */
    private native int getNative(byte[] pInput, int offSet, int length, boolean inErrorExit, long lGzipflator);

    /**
     * Initialize GZip native object
     *
     * @param level It could be either MIN_DEFLATE_LEVEL, DEFAULT_DEFLATE_LEVEL, or MAX_DEFLATE_LEVEL
     * @param compressionLevel The compression level
     * @param maxBufferSize The max buffer size
     *
     * @return long pointer
     */
    private native long initNative(int level, int compressionLevel, int maxBufferSize);

    /**
     * free GZip pool inside GZip native object
     */
    private native void freeNative(long lGzipflator);

    /**
     * get Total Byte in a pool inside GZip native object
     */
    private native long getTotalBytesRetrievableNative(long lGzipflator);

    /**
     * Compress a file into a destination file
     *
     * @param sSourceFile Source file name
     * @param sDestinationFile Destination file name
     */
    public static native void CompressFile(String sSourceFile, String sDestinationFile);

    /**
     * Decompress a file into a destination file
     *
     * @param sSourceFile Source file name
     * @param sDestinationFile Destination file name
     */
    public static native void DecompressFile(String sSourceFile, String sDestinationFile);

    /**
     * Not supported; always throws a RuntimeException.
     */
    public final CRC32 getCRC32()
    {
        throw new RuntimeException("Reached getCRC32 ");
    }

    /**
     * Load the library that provides GZip compression native functions
     */
    private final static void loadLibrary()
    {
        // All gzip natives of this class bind to the platform-specific library named from this
        // prefix.
        System.loadLibrary(PlatformFlags.getLibraryName("CryptoPP"));
    }
}
