package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Base of the client's tasks: keeps the events the task logs to. Made with a log file, it writes
 * log lines to that file from its own thread. Lines given to log() are queued and written
 * every flush interval; when the file passes its size limit it is renamed to NAME.1 (the older
 * ones to NAME.2 ...), keeping at most the given number of old files. close() writes what is left
 * and ends the thread.
 */
public class BaseTask implements Runnable
{
	/** Where the task's log events go; null when no one listens */
	protected BackupSetEvent taskEvent;

	private final File logFile;

	private final long maxSize;

	private final int maxBackups;

	private final long flushInterval;

	private final ArrayList pending = new ArrayList();

	private boolean closed = false;

	public BaseTask(File logFile, long maxSize, int maxBackups, long flushInterval)
	{
		this.logFile = logFile;
		this.maxSize = maxSize;
		this.maxBackups = maxBackups;
		this.flushInterval = flushInterval;
	}

	public void log(String line)
	{
		synchronized (pending)
		{
			pending.add(line);
		}
	}

	public void run()
	{
		synchronized (this)
		{
			while (!closed)
			{
				flush();
				try
				{
					wait(flushInterval);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		flush();
	}

	public synchronized void close()
	{
		closed = true;
		notifyAll();
		flush();
	}

	private void flush()
	{
		ArrayList lines;
		synchronized (pending)
		{
			if (pending.isEmpty())
				return;
			lines = new ArrayList(pending);
			pending.clear();
		}
		synchronized (logFile)
		{
			if (logFile.length() > maxSize)
				rotate();
			File parent = logFile.getParentFile();
			if (parent != null)
				parent.mkdirs();
			try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true)))
			{
				for (int i = 0; i < lines.size(); i++)
					out.println(lines.get(i));
			}
			catch (IOException e)
			{
				System.err.println("[BaseTask] Cannot write " + logFile + ": " + e.getMessage());
			}
		}
	}

	private void rotate()
	{
		new File(logFile.getPath() + "." + maxBackups).delete();
		for (int i = maxBackups - 1; i >= 1; i--)
			new File(logFile.getPath() + "." + i).renameTo(new File(logFile.getPath() + "." + (i + 1)));
		logFile.renameTo(new File(logFile.getPath() + ".1"));
	}
}
