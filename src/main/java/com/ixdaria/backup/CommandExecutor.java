package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import com.ixdaria.vmbackup.ProcessMonitor;

/**
 * Runs a command to its end with its standard output written to a file; each line of standard
 * error goes to the listener as an error, then the exit value as the finish.
 */
public class CommandExecutor
{
	/**
	 * Starts cmd in dir (env null keeps this process's environment) and waits for it. An interrupt
	 * of the calling thread destroys the process and is thrown on.
	 */
	public static int executeWithLogFile(String[] cmd, String[] env, File dir, ProcessMonitor listener,
		File logFile) throws IOException, InterruptedException
	{
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectOutput(logFile);
		if (env != null)
		{
			builder.environment().clear();
			for (int i = 0; i < env.length; i++)
			{
				int idx = env[i].indexOf('=');
				builder.environment().put(env[i].substring(0, idx), env[i].substring(idx + 1));
			}
		}
		Process p = builder.start();
		p.getOutputStream().close();
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line;
			while ((line = r.readLine()) != null)
			{
				listener.fireError(line);
			}
			r.close();
			int rc = p.waitFor();
			listener.fireFinish("Exit value=" + rc);
			return rc;
		}
		catch (InterruptedException e)
		{
			p.destroy();
			throw e;
		}
	}

	/**
	 * Runs a command line split at white space, as executeArgs does with its words.
	 */
	public static int execute(String cmdLine, String[] env, File dir, ProcessMonitor listener)
		throws IOException, InterruptedException
	{
		StringTokenizer st = new StringTokenizer(cmdLine);
		String[] cmd = new String[st.countTokens()];
		for (int i = 0; i < cmd.length; i++)
		{
			cmd[i] = st.nextToken();
		}
		return executeArgs(cmd, env, dir, listener);
	}

	/**
	 * Starts cmd in dir (null: the current directory) and waits for it; each line of standard output
	 * goes to the listener as info, each line of standard error as an error, then the exit value as
	 * the finish.
	 */
	public static int executeArgs(String[] cmd, String[] env, File dir, final ProcessMonitor listener)
		throws IOException, InterruptedException
	{
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir);
		if (env != null)
		{
			builder.environment().clear();
			for (int i = 0; i < env.length; i++)
			{
				int idx = env[i].indexOf('=');
				builder.environment().put(env[i].substring(0, idx), env[i].substring(idx + 1));
			}
		}
		final Process p = builder.start();
		p.getOutputStream().close();
		Thread out = new Thread()
		{
			public void run()
			{
				try
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = r.readLine()) != null)
					{
						listener.fireInfo(line);
					}
					r.close();
				}
				catch (IOException e)
				{
					listener.fireError(e.getMessage());
				}
			}
		};
		out.start();
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line;
			while ((line = r.readLine()) != null)
			{
				listener.fireError(line);
			}
			r.close();
			int rc = p.waitFor();
			out.join();
			listener.fireFinish("Exit value=" + rc);
			return rc;
		}
		catch (InterruptedException e)
		{
			p.destroy();
			throw e;
		}
	}
}
