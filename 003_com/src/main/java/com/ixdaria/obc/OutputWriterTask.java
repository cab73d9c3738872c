/*
 * Runnable that writes a DeltaStreamCopier's data to an output stream, keeping any exception in
 * error for the caller to inspect and closing the stream in every case.
 */
package com.ixdaria.obc;

import java.io.OutputStream;

public class OutputWriterTask implements Runnable
{
    DeltaStreamCopier source = null;
    OutputStream output = null;
    Exception error = null;


    OutputWriterTask(DeltaStreamCopier source, OutputStream output)
    {
        this.source = source;
        this.output = output;
    }


    public final void run()
    {
        try
        {
            source.writeTo(output);
        }
        catch(Exception e)
        {
            error = e;
        }
        finally
        {
            try
            {
                // Close failures are ignored, so they never replace an earlier write error.
                output.close();
            }
            catch(Exception e)
            {
            }
        }
    }

}
