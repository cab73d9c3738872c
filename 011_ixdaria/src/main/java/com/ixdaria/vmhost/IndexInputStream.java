package com.ixdaria.vmhost;

import java.io.IOException;
import java.io.InputStream;

public class IndexInputStream extends InputStream
{
    InputStream is;
    BackupSetIndex bsi;
    
    /**
     * Freezes the index before opening the stream. Any failure is only printed and leaves is null,
     * so the reads then report end of stream.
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
        }
    }
    
    @Override
    public int read() throws IOException
    {
        if (is == null)
        {
            return -1;
        }
        return is.read();
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (is == null)
        {
            return -1;
        }
        return is.read(b, off, len);
    }
    
    @Override
    public void close() throws IOException
    {
        try
        {
            // Unfreezes even when the stream never opened. The finally still closes the stream if
            // unfreezing throws.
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
