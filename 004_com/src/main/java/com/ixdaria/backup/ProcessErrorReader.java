/*
 * Runnable that drains a child process's error stream line by line and passes each line to a
 * ProcessMonitor until the stream ends. With a null listener the lines are still read, then
 * discarded.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.ixdaria.vmbackup.ProcessMonitor;

class ProcessErrorReader implements Runnable
{
	private final Process					process;
	private final ProcessMonitor		listener;

	ProcessErrorReader(Process process, ProcessMonitor listener)
	{
		this.process = process;
		this.listener = listener;
	}

	public final void run()
    {
        InputStream inputStream = process.getErrorStream();
        
        if(inputStream == null)
        {
            return; 
        }
        
        // Decodes with the platform default charset, since no charset is given.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        
        try
            {
                String line = null; 
                
                // readLine returns null at end of stream, once the process closes its error pipe;
                // a process whose pipe is never read can block when the pipe buffer fills.
                while( (line = reader.readLine()) != null )
                {
                    if(listener != null)
                    {
                        listener.notifyOutput(line);
                    }
                }
            }
            catch(IOException e)
            {
                // A read error is reported as "[toString] message" unless
                // PlatformFlags.ignoreStreamErrors is set; close errors further down are reported
                // regardless of that flag.
                if(!PlatformFlags.ignoreStreamErrors)
                {
                if(listener != null)
                {
                    StringBuffer message = new StringBuffer(); 
                    message.append("[").append(e.toString()).append("] ").append(e.getMessage()); 
                    
                    listener.notifyOutput(message.toString());
                }
                }
            }
            finally
            {
                try
                {
                    // close the buffered reader
                    reader.close();
                }
                
                catch(IOException closeError)
                {
                    if(listener != null)
                    {
                        StringBuffer message = new StringBuffer(); 
                        message.append("[").append(closeError.toString()).append("] ").append(closeError.getMessage()); 
                    
                        listener.notifyOutput(message.toString());
                    }
                }
            }
    }

}
