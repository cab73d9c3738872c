package com.ixdaria.vmbackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs a command to its end, handing each line it writes to the monitor: standard output as
 * info, standard error as error, then the exit value as the finish.
 */
public class ProcessExecutor
{
	/**
	 * Starts cmd in dir (env null keeps this process's environment) and waits for it. An interrupt
	 * of the calling thread destroys the process and is thrown on.
	 */
	public static int execute(String[] cmd, String[] env, File dir, ProcessMonitor monitor) throws IOException, InterruptedException
	{
		Process p = Runtime.getRuntime().exec(cmd, env, dir);
		p.getOutputStream().close();
		Thread out = pipe(p.getInputStream(), monitor, false);
		Thread err = pipe(p.getErrorStream(), monitor, true);

		try
		{
			int rc = p.waitFor();
			out.join();
			err.join();
			monitor.fireFinish("Exit value=" + rc);
			return rc;
		}
		catch (InterruptedException e)
		{
			p.destroy();
			throw e;
		}
	}

	private static Thread pipe(final InputStream in, final ProcessMonitor monitor, final boolean error)
	{
		Thread t = new Thread("[ProcessExecutor]")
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
							monitor.fireError(line);
						else
							monitor.fireInfo(line);
					}
					r.close();
				}
				catch (IOException e)
				{
				}
			}
		};

		t.start();
		return t;
	}
}
