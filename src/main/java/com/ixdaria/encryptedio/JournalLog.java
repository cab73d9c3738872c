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

	public void showStatus(String text)
	{
		write("STATUS", text);
	}

	public void showProgress(String text)
	{
		write("PROGRESS", text);
	}

	public void showWarning(String text)
	{
		write("WARNING", text);
	}

	public void showDetail(String text)
	{
		write("DETAIL", text);
	}

	public void showNotice(String text)
	{
		write("NOTICE", text);
	}

	/** A line of a file of the job: its path, its type tag (e.g. "[CD]") and its size. */
	public void checksumFile(FileEntry file, String type, long size)
	{
		writeFile("CHECKSUM", file, type, size);
	}

	public void deltaFile(FileEntry file, String type, long size)
	{
		writeFile("DELTA", file, type, size);
	}

	public void fileStarted(FileEntry file, String type, long size)
	{
		writeFile("START", file, type, size);
	}

	public void fileDone(FileEntry file, String type, long size)
	{
		writeFile("DONE", file, type, size);
	}

	public void metaFileStarted(FileEntry file, String type, long size)
	{
		writeFile("META-START", file, type, size);
	}

	public void metaFileDone(FileEntry file, String type, long size)
	{
		writeFile("META-DONE", file, type, size);
	}

	protected void writeFile(String kind, FileEntry file, String type, long size)
	{
		write(kind, file.getFullPath() + " " + type + " " + size);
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
