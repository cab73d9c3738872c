package com.ixdaria.obcs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Starts a child process and hands its output lines and its end to a ProcessMonitor.
 */
public class ProcessLauncher
{
	/**
	 * Starts cmd in dir (env null keeps this process's environment). With wait false it returns at
	 * once and the monitor hears of the end from another thread.
	 */
	public static void run(String[] cmd, String[] env, File dir, ProcessMonitor m, boolean wait) throws IOException, InterruptedException
	{
		Thread t = start(cmd, env, dir, m);

		if (wait)
		{ t.join(); }
	}

	/**
	 * Runs cmd to its end; an interrupt of the calling thread destroys the process and is thrown on.
	 */
	public static void runInterruptibly(String[] cmd, String[] env, File dir, ProcessMonitor m) throws IOException, InterruptedException
	{
		Thread t = start(cmd, env, dir, m);

		try
		{ t.join(); }
		catch (InterruptedException e)
		{
			t.interrupt();
			throw e;
		}
	}

	private static Thread start(String[] cmd, String[] env, File dir, final ProcessMonitor m) throws IOException
	{
		final Process p = Runtime.getRuntime().exec(cmd, env, dir);
		final Thread out = pipe(p.getInputStream(), m, false);
		final Thread err = pipe(p.getErrorStream(), m, true);

		Thread t = new Thread("[Process][" + cmd[0] + "]")
		{
			public void run()
			{
				try
				{
					int rc = p.waitFor();
					out.join();
					err.join();
					m.fireFinished("Exit value=" + rc);
				}
				catch (InterruptedException e)
				{ p.destroy(); }
			}
		};

		t.start();
		return t;
	}

	private static Thread pipe(final InputStream in, final ProcessMonitor m, final boolean error)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					String line;

					while ((line = r.readLine()) != null)
					{
						if (error)
						{ m.fireError(line); }
						else
						{ m.fireInfo(line); }
					}
					r.close();
				}
				catch (IOException e)
				{ }
			}
		};

		t.start();
		return t;
	}
}
