/*
 * Reads from a frozen backup set index: the constructor freezes the current index and opens a
 * stream on the relative path, and close unfreezes it. If opening fails, reads throw an
 * IOException wrapping that failure; with no stream and no failure they report end of stream.
 * Callers must close the stream, even after a failed open, so the index is unfrozen.
 */
package com.ixdaria.vmhost;

import java.io.IOException;
import java.io.InputStream;

public class IndexInputStream extends InputStream
{
    InputStream is;
    BackupSetIndex bsi;
    private Exception failure;
    
    /**
     * Freezes the index before opening the stream. Any failure is printed and kept, and leaves is
     * null, so the reads then throw an IOException carrying it.
     */
    public IndexInputStream(BackupSetIndex bsi, String sRelPath, boolean bFile)
    {
        try
        {
            this.bsi = bsi;
            bsi.freezeCurrentIndex();
            this.is = bsi.getFreezedInputStream(sRelPath, bFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            failure = e;
        }
    }
    
    @Override
    public int read() throws IOException
    {
        if (is == null)
        {
            if (failure != null)
            {
                throw new IOException(failure);
            }
            return -1;
        }
        return is.read();
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (is == null)
        {
            if (failure != null)
            {
                throw new IOException(failure);
            }
            return -1;
        }
        return is.read(b, off, len);
    }
    
    @Override
    public void close() throws IOException
    {
        try
        {
            // Unfreezing runs first, and the finally still closes the inner stream if unfreezing
            // throws.
            bsi.unfreezeCurrentIndex();
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
        }
    }

}
