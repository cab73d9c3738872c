package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process's output line by line on its own thread and hands each line to the sink as a
 * started notice. Then it reports the exit code.
 */
class ProcessOutputReader implements Runnable
{

	// Private reference to the process passed by the thread spawner.
	//
	private final Process process;

	// Event sink reference. Used to forward process messages.
	//
	private final BackupEventDispatcher2 sink;

	// When false, the process exit code is forwarded to the sink
	// after the process is terminated.
	//
	private final boolean reportExitCode;

	// Constructor.
	//
	ProcessOutputReader(Process a_Process, BackupEventDispatcher2 a_tunnel, boolean a_bReportExitCode)
	{
		process = a_Process;
		sink = a_tunnel;
		reportExitCode = a_bReportExitCode;
	}

	// Runs this operation.
	//
	public final void run()
	{
		// -1 is what the sink receives when exitValue cannot be read.
		int exitCode = -1;

		// Get a reference to the process output stream. Nothing is
		// done when the stream is unavailable.
		//
		InputStream a_stream = process.getInputStream();
		if (a_stream == null)
			return;

		// Wrap stream around a buffer. This makes it simple to read
		// entire lines.
		//
		BufferedReader reader = new BufferedReader(new InputStreamReader(a_stream));
		// Every path out of this try runs the finally block, including the NetWare return in the
		// catch. So the exit code is always fetched and the reader closed.
		try
		{
			for (String s; ((s = reader.readLine()) != null);)
			{
				if (sink != null)
					sink.notifyStarted(s);
			}
		}
		catch (Exception exceptionFailure)
		{
			// Stop quietly on NetWare.
			if (SystemEnvironment.IS_NETWARE)
				return;

			// Forward exception to sink.
			//
			if (sink != null)
				sink.notifyStarted(new StringBuffer().append("[").append(exceptionFailure.toString()).append("] ").append(exceptionFailure.getMessage()).toString());
		}
		finally
		{
			// Try to obtain the termination status of the process.
			// If it is unavailable, the exit code stays -1.
			//
			try
			{
				// Reaching end of output does not prove the process has ended, so wait for it.
				exitCode = process.waitFor();
			}
			catch (Exception exceptionFailure)
			{
			}

			// Notify the sink of process termination.
			//
			if (!reportExitCode && sink != null)
				sink.notifyCancelled(new Integer(exitCode));

			// Clean up resources.
			//
			try
			{
				reader.close();
			}
			catch (IOException exceptionFailure)
			{
				// Forward exception to sink.
				//
				if (sink != null)
					sink.notifyStarted(new StringBuffer().append("[").append(exceptionFailure.toString()).append("] ").append(exceptionFailure.getMessage()).toString());
			}
		}
	}
}
