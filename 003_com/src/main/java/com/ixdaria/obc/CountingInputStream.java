/*
 * Wraps another stream and keeps a running total of bytes delivered by its reads, which
 * getBytesRead reports. The array and single-byte reads both route through the three-argument
 * read, so the total is updated in one place.
 */
package com.ixdaria.obc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream
{
    private long bytesRead = 0;
    
    public CountingInputStream(InputStream in)
    {
        super(in);
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException
    {
        int bytesRead = super.read(buffer, offset, length);
        // -1 marks the end of the stream and is not added to the total.
        if (bytesRead != -1)
        {
            this.bytesRead += bytesRead;
        }
        return bytesRead;
    }

    public final int read(byte[] buffer) throws IOException
    {
        return this.read(buffer, 0, buffer.length);
    }

    public final int read() throws IOException
    {
        byte[] b = new byte[1];
        int result = this.read(b);
        if (result == -1)
        {
            return -1;
        }

        // Java bytes are signed; adding 256 maps a negative byte into 0 to 255, so 0xFF gives 255
        // rather than -1, which would look like the end of the stream.
        result = b[0];
        if (result < 0)
        {
            result += 256;
        }

        return result;
    }

    public final long getBytesRead()
    {
        return bytesRead;
    }
}
