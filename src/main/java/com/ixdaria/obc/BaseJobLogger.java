package com.ixdaria.obc;

import com.ixdaria.obc.core.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

/**
 * The log of one job of a backup set, kept in a file the subclass names. Messages are queued and
 * written, in the order they come, by the logger thread the subclass starts; each becomes one
 * line of timestamp, a six-character tag and the text, and is read back as a LogMessage.
 */
public abstract class BaseJobLogger implements Runnable
{
	protected static final boolean isUnix = File.separatorChar == '/';

	protected final File logFile;

	protected String backupSetName;

	protected String jobName;

	protected BackupContext jobOwner;

	protected Thread loggerThread = null;

	private final LinkedList queue = new LinkedList();

	private boolean stopped = false;

	public BaseJobLogger(File logFile, String backupSetName, String jobName, BackupContext jobOwner)
	{
		this.logFile = logFile;
		this.backupSetName = backupSetName;
		this.jobName = jobName;
		this.jobOwner = jobOwner;
	}

	public final void logInfo(String msg)
	{
		log("[info]", msg);
	}

	public final void logWarn(String msg)
	{
		log("[warn]", msg);
	}

	public final void logError(String msg)
	{
		log("[erro]", msg);
	}

	private final synchronized void log(String tag, String msg)
	{
		// Line breaks become spaces, so one message is one line of the file.
		msg = msg.replace('\n', ' ').replace('\r', ' ');
		queue.addLast("[" + DateUtil.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss") + "] " + tag + " " + msg);
		notifyAll();
	}

	/**
	 * Stops the logger thread after it has written every queued message.
	 */
	public final void stopLoggerThread()
	{
		Thread thread;
		synchronized (this)
		{
			stopped = true;
			notifyAll();
			thread = loggerThread;
		}
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public final void run()
	{
		while (true)
		{
			String line;
			synchronized (this)
			{
				while (!stopped && queue.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						stopped = true;
					}
				}
				if (queue.isEmpty())
				{
					return;
				}
				line = (String) queue.removeFirst();
			}
			write(line);
		}
	}

	private final void write(String line)
	{
		PrintWriter out = null;
		try
		{
			logFile.getParentFile().mkdirs();
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF8"));
			out.println(line);
		}
		catch (IOException e)
		{
			// A log line that cannot be written must not stop the job.
			AppLog.logError("BaseJobLogger", e);
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}
	}

	/**
	 * Adds to entries, as LogMessages of timestamp, tag and text, the entries of file whose tag is
	 * logType (all when it is null or empty), skipping the first startIndex of them and adding at
	 * most entryCount. Returns the count of every matching entry in the file; a missing file has
	 * none.
	 */
	protected static final int parseLogFile(File file, Collection entries, int startIndex, int entryCount, String logType)
		throws IOException
	{
		if (!file.exists())
		{
			return 0;
		}
		int matched = 0;
		int added = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				int end = line.indexOf(']');
				int tagStart = line.indexOf('[', end);
				if (!line.startsWith("[") || end < 0 || tagStart < 0 || line.length() < tagStart + 6)
				{
					continue;
				}
				String tag = line.substring(tagStart, tagStart + 6);
				if (logType != null && !"".equals(logType) && !logType.equals(tag))
				{
					continue;
				}
				matched++;
				if (matched <= startIndex || added >= entryCount)
				{
					continue;
				}
				String text = line.length() > tagStart + 7 ? line.substring(tagStart + 7) : "";
				entries.add(new LogMessage(line.substring(0, end + 1), tag, text));
				added++;
			}
		}
		finally
		{
			reader.close();
		}
		return matched;
	}
}
