/*
 * GZIP stream that treats a "Corrupt GZIP trailer" error during an array read as end of stream and
 * returns -1, so data decompressed before the bad trailer is still delivered. Any other
 * IOException is rethrown unchanged.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class TolerantGZIPInputStream extends GZIPInputStream
{
    public TolerantGZIPInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    public final int read(byte[] buffer, int offset, int byteCount) throws IOException
    {
        try {
            return super.read(buffer, offset, byteCount);
        }
        catch(IOException ex)
        {
            if ("Corrupt GZIP trailer".equals(ex.getMessage())) {
                return -1;
            }
            throw ex;
        }
    }

}
