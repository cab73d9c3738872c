package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the error stream of a process and passes each line to a listener.
 * 
 */
class ProcessErrorReader implements Runnable
{

	/** The process whose error stream will be read. */
	private final Process process;

	/**
	 * Receives each error line through {@link BackupEventDispatcher2#notifyFinished(String)}.
	 */
	private final BackupEventDispatcher2 listener;

	/**
	 * Constructor.
	 * 
	 * @param process the process whose error stream will be read
	 * @param listener receives the error lines
	 */
	ProcessErrorReader(Process process, BackupEventDispatcher2 listener)
	{
		this.process = process;
		this.listener = listener;
	}

	/**
	 * Continuously read from the process error stream and pass the lines to the listener.
	 */
	public final void run()
	{
		InputStream stderr = process.getErrorStream();
		if (stderr == null)
			return;

		BufferedReader reader = new BufferedReader(new InputStreamReader(stderr));
		try
		{
			String readLine;
			// Reads until the process closes its error stream. If the listener is null, lines are
			// read and dropped.
			while ((readLine = reader.readLine()) != null)
				if (listener != null)
					listener.notifyFinished(readLine);
		}
		catch (IOException e)
		{
			// On NetWare a read error ends the thread silently instead of being passed on.
			if (SystemEnvironment.IS_NETWARE)
				return;

			if (listener != null)
				listener.notifyFinished("[" + e.toString() + "] " + e.getMessage());
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				if (listener != null)
					listener.notifyFinished("[" + e.toString() + "] " + e.getMessage());
			}
		}
	}

}
