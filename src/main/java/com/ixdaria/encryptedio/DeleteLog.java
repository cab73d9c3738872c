package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The log of one deletion of backed-up files of a backup set: the user's log folder, then the
 * set's folder, then the log's name with ".log"; one line a message, after its time and level.
 */
public class DeleteLog
{
	private final File file;

	private PrintWriter out;

	public DeleteLog(String backupSetName, String logName, BackupContext context)
	{
		file = new File(new File(context.getLogDir(), backupSetName), logName + ".log");
	}

	/**
	 * A log that cannot be opened stays closed: its lines are dropped and the deletion goes on.
	 */
	public synchronized void open()
	{
		file.getParentFile().mkdirs();
		try
		{
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"), true);
		}
		catch (IOException e)
		{
			out = null;
		}
	}

	public synchronized void close()
	{
		if (out != null)
		{
			out.close();
			out = null;
		}
	}

	public void logInfo(String message)
	{
		log("INFO", message);
	}

	public void logWarning(String message)
	{
		log("WARN", message);
	}

	public void logError(String message)
	{
		log("ERROR", message);
	}

	private synchronized void log(String level, String message)
	{
		if (out != null)
		{
			out.println(DateFormatter.getTimestamp() + " [" + level + "] " + message);
		}
	}
}
