package com.ixdaria.vmhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a command and waits for its end, collecting its output lines.
 */
class ProcessRunner
{
	/**
	 * @param env	the environment as NAME=value entries, or null for this process's
	 * @param dir	the working directory, or null for this process's
	 */
	static ProcessResult run(String[] command, String[] env, File dir) throws IOException, InterruptedException
	{
		Process process = Runtime.getRuntime().exec(command, env, dir);
		ArrayList<String> lines = new ArrayList<String>();
		final ArrayList<String> errors = new ArrayList<String>();
		final java.io.InputStream err = process.getErrorStream();
		final IOException[] failure = new IOException[1];
		Thread errorReader = new Thread()
		{
			public void run()
			{
				try
				{
					read(err, errors);
				}
				catch (IOException e)
				{
					failure[0] = e;
				}
			}
		};
		errorReader.start();
		read(process.getInputStream(), lines);
		errorReader.join();
		if (failure[0] != null)
		{
			throw failure[0];
		}
		lines.addAll(errors);
		return new ProcessResult(process.waitFor(), lines);
	}

	private static void read(java.io.InputStream in, ArrayList<String> lines) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				lines.add(line);
			}
		}
		finally
		{
			reader.close();
		}
	}
}
