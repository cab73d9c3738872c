/*
 * Thread that reads a process's standard output line by line and passes each line to the
 * registry's addPrimaryName until end of stream. Read and close errors are passed there as their
 * message text instead of being thrown.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class ProcessOutputReader
	extends Thread
{
	private final Process proc;
	private final NameRegistry reporter;

	ProcessOutputReader(String name, Process proc, NameRegistry reporter)
	{
		super(name);

		this.proc = proc;
		this.reporter = reporter;
	}

	public final void run()
	{
		InputStream in = proc.getInputStream();

		if(in == null)
		{
			return;
		}

		BufferedReader r = new BufferedReader(new InputStreamReader(in));

		try
		{
			String line;

			while((line = r.readLine()) != null)
			{
				reporter.addPrimaryName(line);
			}
		}
		catch(IOException ioe)
		{
			reporter.addPrimaryName(ioe.getMessage());
		}
		finally
		{
			try
			{
				r.close();
			}
			catch(IOException ioe)
			{
				reporter.addPrimaryName(ioe.getMessage());
			}
		}
	}
}
