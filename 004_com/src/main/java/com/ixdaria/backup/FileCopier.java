package com.ixdaria.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCopier
{
    /**
     * Copy the contents in stream to dstPath
     * @param stream InputStream the data source, will not be closed when done
     * @param dstPath String destination path
     * @throws IOException
     */
    public static final void copyStreamToFile(InputStream stream, String dstPath)
    throws IOException
    {
        File dstFile = new File(dstPath);
        byte[] buf = new byte[4096];
        // An existing file at dstPath is overwritten; the output is closed even when reading or
        // writing fails.
        FileOutputStream out = new FileOutputStream(dstFile);
        int read = 0;
        try
        {
            // Copies in 4096-byte chunks until read returns -1.
            while ((read = stream.read(buf)) != -1)
            {
                out.write(buf, 0, read);
            }
        }
        finally
        {
            out.close();
        }
    }
}
