package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.ixdaria.vmbackup.ProcessMonitor;

/**
 * Reads the process's error stream to its end, passing each line to the listener. A child whose
 * error pipe is never read can block once the pipe buffer fills.
 */
class ProcessErrorReader implements Runnable
{
	private final Process					process;
	private final ProcessMonitor		listener;

	ProcessErrorReader(Process paramProcess, ProcessMonitor paramProcessOutputListener)
	{
		this.process = paramProcess;
		this.listener = paramProcessOutputListener;
	}

	public final void run()
    {
        InputStream inputStream = process.getErrorStream();
        
        if(inputStream == null)
        {
            return; 
        }
        
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream));
        
        try
            {
                String str = null; 
                
                while( (str = bufferedreader.readLine()) != null )
                {
                    // Lines are still read with no listener, so the stream keeps draining.
                    if(listener != null)
                    {
                        listener.notifyOutput(str);
                    }
                }
            }
            catch(IOException localIOException1)
            {
                // With ignoreStreamErrors set, read failures are dropped. Close failures below are
                // reported regardless.
                if(!PlatformFlags.ignoreStreamErrors)
                {
                if(listener != null)
                {
                    StringBuffer localStringBuffer = new StringBuffer(); 
                    // Format is "[<exception toString>] <message>".
                    localStringBuffer.append("[").append(localIOException1.toString()).append("] ").append(localIOException1.getMessage()); 
                    
                    listener.notifyOutput(localStringBuffer.toString());
                }
                }
            }
            finally
            {
                try
                {
                    // close the buffered reader
                    bufferedreader.close();
                }
                
                catch(IOException localIOException3)
                {
                    if(listener != null)
                    {
                        StringBuffer localStringBuffer = new StringBuffer(); 
                        localStringBuffer.append("[").append(localIOException3.toString()).append("] ").append(localIOException3.getMessage()); 
                    
                        listener.notifyOutput(localStringBuffer.toString());
                    }
                }
            }
    }

}
