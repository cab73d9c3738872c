package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class is for reading and clearing the error stream of the child process.
 */
class ProcessErrorReader2
    extends Thread
{
    private final Process process;
    private final LogSink logSink;

    /**
     * This class is for reading and clearing the error stream of the child process.
     */
    ProcessErrorReader2(String name, Process process, LogSink logSink)
    {
        super(name);
        this.process = process;
        this.logSink = logSink;
    }

    /**
     * Draining stderr keeps the child process from blocking on a full error pipe; each line goes
     * to the log sink until end of stream.
     */
    public final void run()
    {
        InputStream errStream = process.getErrorStream();
        // With no stream there is nothing to drain, so the thread ends at once.
        if (errStream == null) return;
        
        BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(errStream));
        String tempStr;

        try
        {
            while ((tempStr = stdErrReader.readLine()) != null)
            {            
                logSink.log(tempStr);
            }
        }
        catch (IOException ioe)
        {
            // A read failure ends the loop, and only its message is logged.
            logSink.log(ioe.getMessage());
        }
        finally
        {
            try
            {
                stdErrReader.close();
            }
            catch (IOException ioe)
            {
                logSink.log(ioe.getMessage());
            }
        }
    }
}
