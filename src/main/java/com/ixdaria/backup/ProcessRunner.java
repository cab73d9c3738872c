package com.ixdaria.backup;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.vmbackup.ProcessEventAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.ixdaria.vmbackup.ProcessMonitor;

/**
 * Runs an external command and waits for its end. Run with a notifier, each line the command
 * writes goes to the notifier's listeners (standard output as info, standard error as an error)
 * and the exit code is returned; run without one, the lines are kept for getOutput.
 */
public class ProcessRunner
{
	private final ArrayList output = new ArrayList();

	private int exitCode = -1;

	/**
	 * Runs a command line split at white space; a null dir is the current directory.
	 */
	public static int run( String command, String[] env, File dir, ProcessMonitor notifier ) throws IOException, InterruptedException
	{
		return CommandExecutor.execute( command, env, dir, notifier );
	}

	public static int run( String[] command, String[] env, File dir, ProcessMonitor notifier ) throws IOException, InterruptedException
	{
		return CommandExecutor.executeArgs( command, env, dir, notifier );
	}

	/**
	 * Runs the command and keeps what it writes, standard output and standard error alike, in the
	 * order read.
	 */
	public static ProcessRunner run( String[] command, String[] env, File dir ) throws IOException, InterruptedException
	{
		final ProcessRunner runner = new ProcessRunner();
		ProcessMonitor notifier = new ProcessMonitor();
		notifier.addListener( new ProcessEventAdapter()
		{
			public void onInfo( ListenerEvent evt )
			{
				runner.addLine( evt.toString() );
			}

			public void onError( ListenerEvent evt )
			{
				runner.addLine( evt.toString() );
			}
		} );
		runner.exitCode = run( command, env, dir, notifier );
		return runner;
	}

	private synchronized void addLine( String line )
	{
		output.add( line );
	}

	/**
	 * @return the lines the command wrote
	 */
	public synchronized List getOutput()
	{
		return new ArrayList( output );
	}

	public int getExitCode()
	{
		return exitCode;
	}
}
