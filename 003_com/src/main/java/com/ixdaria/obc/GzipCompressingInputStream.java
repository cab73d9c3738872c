package com.ixdaria.obc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 *  Compresses the data from an underlying stream and produces the compressed data in Gzip format. 
 *  It reads from the underlying input stream and compresses data chunk by chunk and thus requires 
 *  only a small buffer.
 *
 */

public class GzipCompressingInputStream extends FilterInputStream
{
    private byte[] FBuffer = new byte[0x400];
    /**
     * Nowrap mode produces raw deflate data with no zlib wrapper, so the gzip header and trailer
     * are built by this class.
     */
    private java.util.zip.Deflater FDeflater = new java.util.zip.Deflater(-1, true);
    private java.util.zip.CRC32 FCRC32;
    private boolean FHeaderPending = true;
    private boolean FInputEof = false;
    private boolean FFinished = false;
    private byte[] FHeader = null;
    private int FHdrPos = 0;
    private byte[] FTrailer = null;
    private int FTrailerByteCount = 0;
    
    public long totalBytes = 0;
    private String FFileName;
    private boolean FWriteHeader;
    private boolean FComputeCRC;

    public GzipCompressingInputStream(InputStream inputStream)
    {
        this(inputStream, "", true, true);
    }

    public GzipCompressingInputStream(InputStream inputStream, java.util.zip.CRC32 crc, boolean computeCRC, boolean writeHeader)
    {
        this(inputStream, "", crc, computeCRC, writeHeader);
    }

    public GzipCompressingInputStream(InputStream inputStream, String fileName, boolean computeCRC, boolean writeHeader)
    {
        this(inputStream, fileName, new java.util.zip.CRC32(), computeCRC, writeHeader);
    }

    public GzipCompressingInputStream(InputStream inputStream, String fileName, java.util.zip.CRC32 crc, boolean computeCRC, boolean writeHeader)
    {
        super(inputStream);
        FWriteHeader = writeHeader;
        // Writing a header always forces CRC computation, because the trailer needs the CRC.
        FComputeCRC = writeHeader ? true : computeCRC;
        FFileName = fileName;
        if (null == crc) crc = new java.util.zip.CRC32();
        FCRC32 = crc;
        // A CRC passed in is reset, so any state it held before is lost.
        FCRC32.reset();
        FDeflater.reset();
    }
    
    /**
     * Returns an <code>int</code>, which represents one byte read from the stream. -1 
     * indicates the end of the stream.
     *
     */
    
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        if (read(buf, 0, 1) == -1)
            return -1;
        else
            return buf[0] & 0xFF;
    }

    /**
     * Reads up to <code>b.length</code> bytes from the stream into the input byte array 
     * <code>b</code>. The operation would terminate early if the underlying buffer or stream runs 
     * out. Returns an <code>int</code>, which represents the number of bytes actually read. -1 
     * indicates the end of the stream.
     *
     */

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }
    
    public final long getTotalBytes()
    {
        return totalBytes;
    }
    
    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
            FDeflater.end();
        }
    }

    /**
     * Reads up to <code>len</code> bytes from the stream into the input byte array <code>b</code> 
     * starting at <code>offset</code> location into the array. The operation would terminate early 
     * if the underlying buffer or stream runs out. Returns <code>int</code>, which represents the 
     * number of bytes actually read. -1 indicates the end of the stream.
     *
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        // Rejects ranges that extend past the end of the array.
        if (off + len > b.length)
            throw new IOException("[GZipReadInputStream.read] offset + length > arraysize. off=" + off + "len=" + len + "arraysize=" + b.length);
        int result = 0;
        int zipLen = 0;

        // create header
        if (FHeaderPending)
        {
            // A call in the header phase returns only header bytes, even when len is larger.
            // Compressed data starts with the next call.
            if (null == FHeader)
                buildHeader();
            for (zipLen = 0; (FHdrPos + zipLen < FHeader.length) && (zipLen < len); zipLen++)
            {
                b[off + zipLen] = FHeader[FHdrPos + zipLen];
            }
            FHdrPos = FHdrPos + zipLen;
            if (FHdrPos == FHeader.length)
                FHeaderPending = false;
            if (FHeader.length > 0)
                return Math.min(len, zipLen);
        }

        // trailer already written
        if (FFinished) return -1;

        do
        {
            zipLen = FDeflater.deflate(b, off, len);
            // Zero output means the deflater needs input. The stream is fed in 1024-byte chunks,
            // and finish() is called at end of input. After that, zero output ends the loop.
            if (zipLen == 0)
            {
                if (!FInputEof)
                {
                    zipLen = super.read(FBuffer, 0, FBuffer.length);
                    if (zipLen > 0)
                    {
                        // totalBytes counts uncompressed input bytes; the trailer needs this
                        // count.
                        totalBytes += zipLen;
                        if (FComputeCRC)
                        {
                            FCRC32.update(FBuffer, 0, zipLen);
                        }
                        FDeflater.setInput(FBuffer, 0, zipLen);
                    }
                    else
                    {
                        FInputEof = true;
                        FDeflater.finish();
                    }
                }
                else
                    break;
            }
            else
            {
                result += zipLen;
                // Keeps filling the caller's buffer until it is full or the deflater stops
                // producing output.
                if ((0 < zipLen) && (zipLen < len))
                {
                    off += zipLen;
                    len -= zipLen;
                }
                else
                    break;
            }
        }
        while (true);

        // The trailer is emitted only by a call that produced no compressed data, so it never
        // shares a call with deflate output.
        if (0 == result) // gzip_trailer
        {
            if (null== FTrailer)
                buildTrailer();
            for (zipLen = 0; (FTrailerByteCount + zipLen < FTrailer.length) && (zipLen < len); zipLen++)
            {
                b[off + zipLen] = FTrailer[FTrailerByteCount + zipLen];
            }
            FTrailerByteCount += zipLen;
            if (FTrailerByteCount == FTrailer.length)
                FFinished = true;
            if (FFinished && 0 == zipLen)
                return -1;
            return Math.min(len, zipLen);
        }
        else
            return result;
    }

    private final void buildHeader() throws UnsupportedEncodingException
    {
        if (!FWriteHeader)
        {
            FHeader = new byte[0];
            return;
        }
        if (null == FFileName)
        {
            FHeader = new byte[10];
            FHeader[3] = 0;
        }
        else
        {
            // The file name is written as zero-terminated ISO-8859-1, and flag value 8 marks the
            // name field as present.
            byte[] fpath = FFileName.getBytes("ISO8859_1");
            FHeader = new byte[10 + fpath.length + 1];
            FHeader[3] = 8;
            System.arraycopy(fpath, 0, FHeader, 10, fpath.length);
            FHeader[fpath.length + 10] = 0;
        }
        // Gzip magic bytes and deflate method. The modification time, extra flags and OS bytes are
        // left at zero.
        FHeader[0] = (byte) 31;
        FHeader[1] = (byte) 139;
        FHeader[2] = (byte) (FDeflater.DEFLATED & 255);
        FHeader[7] = 0;
        FHeader[6] = 0;
        FHeader[5] = 0;
        FHeader[4] = 0;
        FHeader[8] = 0;
        FHeader[9] = 0;
    }

    private final void buildTrailer()
    {
        if (!FWriteHeader)
        {
            FTrailer = new byte[0];
            return;
        }
        FTrailer = new byte[8];
        // CRC-32, then the input size modulo 2^32, both little-endian. Example: 5,000,000,000
        // input bytes are stored as 705,032,704.
        int crc = (int) FCRC32.getValue();
        FTrailer[0] = (byte) (crc & 0xff);
        FTrailer[1] = (byte) ((crc >> 8) & 0xff);
        FTrailer[2] = (byte) ((crc >> 16) & 0xff);
        FTrailer[3] = (byte) ((crc >> 24) & 0xff);
        int len  = (int) (totalBytes & 0xffffffffL);
        FTrailer[4] = (byte) (len & 0xff);
        FTrailer[5] = (byte) ((len >> 8) & 0xff);
        FTrailer[6] = (byte) ((len >> 16) & 0xff);
        FTrailer[7] = (byte) ((len >> 24) & 0xff);
    }
}
