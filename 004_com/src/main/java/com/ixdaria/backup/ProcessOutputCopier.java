/*
 * As a Runnable, copies a child process's standard output into a file until the stream ends, and
 * reports I/O failures to an optional process monitor.
 */
package com.ixdaria.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import com.ixdaria.vmbackup.ProcessMonitor;

class ProcessOutputCopier implements Runnable
{
	private final Process process;
	private final File outputFile;
	private final ProcessMonitor listener;
	
	ProcessOutputCopier(Process process, File file, ProcessMonitor processoutputlistener)
	{
		this.process = process;
		outputFile = file;
		listener = processoutputlistener;
	}
	
	public final void run()
	{
		InputStream source = process.getInputStream();
		if(source == null)
			return;
		InputStream in = new BufferedInputStream(source, 2048);
		try
		{
			// The output file is created or truncated; if it cannot be opened, the IOException
			// goes to the catch below.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile), 2048);
			try
			{
				byte buffer[] = new byte[2048];
				int i;
				// Copies in chunks of up to 2048 bytes until read returns -1 at the end of the
				// process output.
				while((i = in.read(buffer)) != -1)
					out.write(buffer, 0, i);
				
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			// In quiet mode, copy errors are dropped; otherwise they reach the monitor if one was
			// given. The finally block still closes the input after either return.
			if(PlatformFlags.quiet)
				return;
			if(listener != null)
				listener.fireError((new StringBuffer()).append("[").append(e.toString()).append("] ").append(e.getMessage()).toString());
			return;
		}
		finally
		{
			try
			{
				// The input is closed on every path, and a failure to close is reported even in
				// quiet mode.
				in.close();
			}
			catch(IOException e1)
			{
				if(listener != null)
					listener.fireError((new StringBuffer()).append("[").append(e1.toString()).append("] ").append(e1.getMessage()).toString());
			}
		}
	}
}
