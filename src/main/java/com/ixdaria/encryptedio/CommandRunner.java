package com.ixdaria.encryptedio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs a command and waits for its end, collecting what it writes; a CommandOutput given is told
 * of each line as it comes.
 */
public class CommandRunner
{
	/**
	 * @param env	the environment as NAME=value entries, or null for this process's
	 * @param dir	the working directory, or null for this process's
	 */
	public static CommandResult execute(String[] command, String[] env, File dir) throws IOException, InterruptedException
	{
		return execute(command, env, dir, null);
	}

	/** Same as execute with no CommandOutput. */
	public static CommandResult run(String command, String[] env, File dir) throws IOException, InterruptedException
	{
		return execute(command, env, dir, null);
	}

	/** The command line is split at white space. */
	public static CommandResult execute(String command, String[] env, File dir, CommandOutput out)
		throws IOException, InterruptedException
	{
		StringTokenizer st = new StringTokenizer(command);
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++)
			args[i] = st.nextToken();
		return execute(args, env, dir, out);
	}

	public static CommandResult execute(String[] command, String[] env, File dir, CommandOutput out)
		throws IOException, InterruptedException
	{
		Process p = Runtime.getRuntime().exec(command, env, dir);
		p.getOutputStream().close();
		List lines = Collections.synchronizedList(new ArrayList());
		Thread err = read(p.getErrorStream(), lines, out, true);
		read(p.getInputStream(), lines, out, false).join();
		err.join();
		int exitCode = p.waitFor();
		if (out != null)
			out.complete(exitCode);
		return new CommandResult(exitCode, lines);
	}

	private static Thread read(final InputStream in, final List lines, final CommandOutput out, final boolean error)
	{
		Thread t = new Thread("[CommandRunner]" + (error ? "stderr" : "stdout"))
		{
			public void run()
			{
				try
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					for (String line; (line = r.readLine()) != null;)
					{
						lines.add(line);
						if (out != null && error)
							out.error(line);
						else if (out != null)
							out.output(line);
					}
					r.close();
				}
				catch (IOException e)
				{
					lines.add(e.toString());
				}
			}
		};
		t.start();
		return t;
	}
}
