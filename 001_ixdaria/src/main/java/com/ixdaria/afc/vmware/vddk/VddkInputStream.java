package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.backup.VddkDisk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the encoded disk header from an in-memory buffer, followed by the metadata when a change
 * reader exists, and then the disk data from that reader. If the constructor fails to build the
 * buffer, the exception is kept and every read then throws IOException.
 */
public class VddkInputStream extends InputStream
{
    private String diskPath;
    private int offset = 0;                 // position into buffer
    private byte[] buffer = null;           // encoded disk header and meta data
    private VddkDisk vmDisk = null;         // VDDK Disk
    private DiskStreamReader reader = null; // streams disk data after the header

    private boolean connected = false;      // denotes whether connected to VM disk
    private boolean closed = false;         // denotes whether connection is closed
    private IOException failure = null;     // error raised while building the buffer

    public VddkInputStream(VddkDisk vmDisk, String snapMoRef, byte[] metadata, String diskPath)
    {
        this.diskPath = diskPath;
        this.vmDisk = vmDisk;
        if (vmDisk != null)
        {
            // The result of open(true) decides connected. If it is false, every read throws
            // IOException.
            connected = vmDisk.open(true);
            if (connected)
            {
                try
                {
                    DiskHeader header = new DiskHeader();
                    header.header = snapMoRef;
                    header.data = null;
                    reader = vmDisk.newChangeReader();
                    if (reader != null)
                    {
                        header.data = metadata;
                        byte[] buf = HeaderCodec.encodeHeader(header);        // encode disk header
                        // The buffer is the header followed by the metadata. For example, a
                        // 40-byte header with 100 bytes of metadata gives a 140-byte buffer.
                        buffer = new byte[buf.length + header.data.length];   // add meta data
                        System.arraycopy(buf, 0, buffer, 0, buf.length);
                        System.arraycopy(header.data, 0, buffer, buf.length, header.data.length);
                    }
                    else
                    {
                        // With no reader, only the header is emitted, and its data is left null.
                        buffer = HeaderCodec.encodeHeader(header);
                    }
                }
                catch (Exception header)
                {
                    failure = new IOException(header.getMessage(), header);
                }
            }
        }
    }

    public void close()
    {
        if (! closed)
        {
            closed = true;
            if (vmDisk != null) vmDisk.closeHandle();
            reader = null;
            vmDisk = null;
            buffer = null;
        }
    }

    /**
     * Skipping is not supported. This always returns 0 and leaves the position unchanged.
     */
    public long skip(long n)
    {
        return 0;
    }

    public int read() throws IOException
    {
        int val = -1;
        try
        {
            byte[] buffer = new byte[1];
            val = read(buffer, 0, 1);
            // The mask returns the byte as 0..255, which keeps -1 distinct as end of data.
            if (val >= 0) val = buffer[0] & 0xFF;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
        return val;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int nBytes = 0;     // number of bytes read (0 or negative means no data read)
        int nBytesTo = 0;

        // Invalid arguments, end of data or a closed stream all close the stream and return -1.
        if (!connected) throw new IOException("Fail to connect to VM disk (VDDK)");
        if (failure != null) throw failure;

        // validate input
        if (this.buffer == null || buffer == null || offset < 0 || offset >= buffer.length ||
            length <= 0 || (length - offset) > buffer.length || isEndOfData() || isClosed())
        {
            close();
            return -1;
        }
        if (this.buffer != null)
        {
            // read target disk header
            nBytes = this.buffer.length - this.offset;
            if (nBytes > 0)
            {
                // Buffered header bytes are served first. Whatever remains of the request goes to
                // the reader.
                if (length < nBytes) nBytes = length;        // requested length smaller than available length
                System.arraycopy(this.buffer, this.offset, buffer, offset, nBytes);
                nBytesTo += nBytes;
                offset += nBytes;
                this.offset += nBytes;
                length -= nBytes;
            }
            if (length > 0 && reader != null) try
            {
                // read target disk data
                nBytes = reader.read(buffer, offset, length);
                nBytesTo += nBytes;
            }
            catch (Exception e)
            {
                throw new IOException(e.getMessage());
            }
        }
        return nBytesTo;
    }

    public long getLength()
    {
        // This is 0 when the header buffer was never built.
        return (buffer != null ? buffer.length + (reader != null ? reader.getTotalSize() : 0L) : 0L);
    }

    public long getPosition()
    {
        // The position is header bytes consumed plus the reader's progress. For example, offset
        // 140 and reader 4096 gives 4236.
        return offset + (reader != null ? reader.getCurrentSize() : 0L);
    }

    public boolean isEndOfData()
    {
        return (getPosition() >= getLength());
    }

    public String getDiskPath()
    {
        return diskPath;
    }

    public boolean isClosed()
    {
        return closed;
    }
}
