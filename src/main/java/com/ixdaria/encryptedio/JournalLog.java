package com.ixdaria.encryptedio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The journal of one backup job kept at the local copy destination,
 * &lt;destination&gt;/&lt;set&gt;/Journal/&lt;job&gt;.log: a line when the job opens and one when it closes.
 */
public class JournalLog
{
	protected File file;
	protected PrintWriter writer = null;

	public JournalLog(String backupSetId, String jobName, String destination)
	{
		file = new File(new File(new File(destination, backupSetId), "Journal"), jobName + ".log");
	}

	public void open()
	{
		try
		{
			file.getParentFile().mkdirs();
			writer = new PrintWriter(new FileWriter(file, true));
			writer.println("[" + new Date() + "] Start");
			writer.flush();
		}
		catch (IOException e)
		{
			writer = null;
		}
	}

	public void close()
	{
		if (writer == null)
			return;
		writer.println("[" + new Date() + "] End");
		writer.close();
		writer = null;
	}

	public void start()
	{
		open();
	}

	public void stop()
	{
		close();
	}

	public void writeOutput(String text)
	{
		write("OUTPUT", text);
	}

	public void writeError(String text)
	{
		write("ERROR", text);
	}

	public void writeDebug(String text)
	{
		write("DEBUG", text);
	}

	public void writeTrace(String text)
	{
		write("TRACE", text);
	}

	public void writeProgress(String text)
	{
		write("PROGRESS", text);
	}

	/** A line "[date][kind] text"; nothing while the journal is not open. */
	protected void write(String kind, String text)
	{
		if (writer == null)
			return;
		writer.println("[" + new Date() + "][" + kind + "] " + text);
		writer.flush();
	}
}
