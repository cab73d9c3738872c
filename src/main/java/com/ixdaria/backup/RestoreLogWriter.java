package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of one restore job: LOGDIR/SET/Restore/START.log, a line a message with its time and
 * level ("info", "warn", "erro"). A log that can't be written loses its lines, not the restore.
 * The restore engine's RestoreLogger writes its log with the same body.
 */
public class RestoreLogWriter
{
	private final File file;
	private PrintWriter writer;

	public RestoreLogWriter(String backupSetId, File logDir, JobContext userConfig)
	{
		this(new File(getLogDir(backupSetId, logDir), new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".log"));
	}

	protected RestoreLogWriter(File file)
	{
		this.file = file;
	}

	/**
	 * Makes the restore log folder of the set before a job writes in it.
	 */
	public static void prepare(String backupSetId, JobContext userConfig)
	{
		getLogDir(backupSetId, userConfig.getLogDir()).mkdirs();
	}

	/**
	 * The restore log folder of the set: LOGDIR/SET/Restore.
	 */
	public static File getLogDir(String backupSetId, File logDir)
	{
		return new File(new File(logDir, backupSetId), "Restore");
	}

	public synchronized void open()
	{
		try
		{
			file.getParentFile().mkdirs();
			writer = new PrintWriter(new FileWriter(file, true), true);
		}
		catch (IOException e)
		{
			System.out.println("[RestoreLogWriter.open] Unable to write \"" + file + "\": " + e.getMessage());
		}
	}

	public void info(String message)
	{
		write("info", message);
	}

	public void warn(String message)
	{
		write("warn", message);
	}

	public void error(String message)
	{
		write("erro", message);
	}

	private synchronized void write(String level, String message)
	{
		if (writer != null)
			writer.println(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "\t" + level + "\t" + message);
	}

	public synchronized void close()
	{
		if (writer != null)
			writer.close();
		writer = null;
	}
}
