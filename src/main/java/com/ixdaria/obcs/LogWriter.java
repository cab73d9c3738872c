/*
 * info and error tag the message and pass it to write, which stamps the local time and opens,
 * appends to and closes the file for every line, so no file stays open between calls.
 */
package com.ixdaria.obcs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends "[yyyy/MM/dd HH:mm:ss] [info] message" lines to a log file. A line that cannot be
 * written goes to System.err.
 */
public class LogWriter
{
	private static final String lineSeparator = System.getProperty("line.separator");

	private File logFile;

	public LogWriter(File logFile)
	{
		this.logFile = logFile;
	}

	public void info(String msg)
	{ write("[info] " + msg); }

	public void error(String msg)
	{ write("[error] " + msg); }

	private synchronized void write(String msg)
	{
		String line = "[" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "] " + msg;

		try
		{
			File dir = logFile.getParentFile();

			// Missing parent folders are made first; whether mkdirs worked is not checked, so a
			// failure shows up when the file is opened and the line goes to System.err.
			if (dir != null && !dir.exists())
			{ dir.mkdirs(); }

			// Opened in append mode as UTF-8, and closed in the finally block even when the write
			// throws.
			Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF8");

			try
			{ w.write(line + lineSeparator); }
			finally
			{ w.close(); }
		}
		catch (IOException e)
		{ System.err.println(line); }
	}
}
