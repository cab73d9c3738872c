/*
 * Turns each call into one tab-separated line, the type tag followed by the message, or by path
 * and size for file events, and appends it to the log file fixed at construction. Between
 * startLoggerThread and stopLoggerThread, add queues lines under this object's lock, and run, on a
 * daemon thread, takes them off in order and writes them; at other times add writes on the
 * caller's thread. stopLoggerThread lets the thread drain the queue and waits for it, after which
 * a start makes a new thread.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;

/**
 * Log of the local copy made along with a backup. The messages of the run are queued and written,
 * in the order they come, by a logger thread into log/SET/LocalCopy/DATE.log under the setting
 * home, where SET is the backup set (or the set id the caller gives) and DATE the backup date.
 * The job names the same calls in several forms (log, show, notify, report, handle, on).
 */
public class BackupToLocalLogger implements Runnable
{
	/**
	 * For user dir U, set ID 7 and backup date X this is U/log/7/LocalCopy/X.log.
	 */
	private final File logFile;

	/**
	 * Lines waiting for the logger thread, oldest first; read and changed only while holding this
	 * object's lock.
	 */
	private final LinkedList queue = new LinkedList();

	/**
	 * Non-null from start until stop; add checks it to choose between queuing and writing at once.
	 */
	private Thread loggerThread = null;

	/**
	 * Cleared by stop or by an interrupt; run returns once it is false and the queue is empty.
	 */
	private boolean running = false;

	public BackupToLocalLogger(Object backupSet, String backupDate, BackupContext context)
	{
		// A set of the profile is known by its ID; another set or a set ID by its text.
		String setId = backupSet instanceof com.ixdaria.encryptedio.BackupSet
			? ((com.ixdaria.encryptedio.BackupSet) backupSet).getId() : String.valueOf(backupSet);
		// A null backupSet gives the folder name "null", through String.valueOf.
		File setDir = new File(new File(context.getUserDir(), "log"), setId);
		this.logFile = new File(new File(setDir, "LocalCopy"), backupDate + ".log");
	}

	public final synchronized void startLoggerThread()
	{
		// A second start while the thread runs does nothing.
		if (loggerThread != null)
		{
			return;
		}
		// Set before the thread starts so that run does not find it false and return at once.
		running = true;
		loggerThread = new Thread(this, "BackupToLocalLogger");
		// As a daemon the thread does not keep the JVM alive, so lines still queued at exit are
		// written only if stop was called first.
		loggerThread.setDaemon(true);
		loggerThread.start();
	}

	/**
	 * Every start form reaches the same synchronized method, so repeated starts under different
	 * names still make one thread.
	 */
	public final void start() { startLoggerThread(); }
	public final void startLogging() { startLoggerThread(); }
	public final void startLocalLogging() { startLoggerThread(); }
	public final void startLocalLogger() { startLoggerThread(); }
	public final void startMonitor() { startLoggerThread(); }
	public final void open() { startLoggerThread(); }

	/**
	 * Stops the thread after it has written every queued message.
	 */
	public final void stopLoggerThread()
	{
		Thread thread;
		// Clearing running and waking run under the lock lets the waiting thread see the stop;
		// clearing loggerThread sends later lines straight to the file and lets a later start make
		// a new thread.
		synchronized (this)
		{
			running = false;
			notifyAll();
			thread = loggerThread;
			loggerThread = null;
		}
		// A thread joining itself would wait forever, so a stop made on the logger thread returns
		// without waiting.
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is set again for the caller; stop then returns before the
				// thread has finished writing.
				Thread.currentThread().interrupt();
			}
		}
	}

	public final void stop() { stopLoggerThread(); }
	public final void stopLogging() { stopLoggerThread(); }
	public final void stopLogger() { stopLoggerThread(); }
	public final void stopMonitor() { stopLoggerThread(); }
	public final void close() { stopLoggerThread(); }
	public final void finish() { stopLoggerThread(); }

	public final void run()
	{
		while (true)
		{
			String line;
			synchronized (this)
			{
				// Waits in a loop so that a wakeup with nothing queued and no stop goes back to
				// waiting.
				while (running && queue.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						// An interrupt acts as a stop: lines already queued are still written
						// before run returns.
						running = false;
					}
				}
				// Reached with an empty queue only after a stop, once everything queued has been
				// written.
				if (queue.isEmpty())
				{
					return;
				}
				line = (String) queue.removeFirst();
			}
			// Written outside the lock so that callers queuing lines are not held up by file I/O.
			write(line);
		}
	}

	private final void write(String line)
	{
		PrintWriter out = null;
		try
		{
			// Missing folders are created for each line; if that fails, the FileWriter below
			// throws and the error is logged instead.
			logFile.getParentFile().mkdirs();
			// Opened in append mode for every line, so a log of the same date keeps its earlier
			// lines and no file stays open between writes.
			out = new PrintWriter(new FileWriter(logFile, true));
			out.println(line);
		}
		catch (IOException e)
		{
			// A log line that cannot be written must not stop the backup.
			AppLog.logError("BackupToLocalLogger", e);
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
	 * Queues the line for the logger thread, or writes it at once when no thread runs.
	 */
	private final void add(String type, String message)
	{
		// For example, add("Quota", "over") gives the line "Quota\tover".
		String line = type + "\t" + message;
		synchronized (this)
		{
			if (loggerThread != null)
			{
				queue.addLast(line);
				notifyAll();
				return;
			}
		}
		// Written outside the lock, on the caller's thread.
		write(line);
	}

	private final void addFile(String type, String path, long size)
	{
		// For example, a copy of /a/b with size 42 gives the line "Copy\t/a/b\t42".
		add(type, path + "\t" + size);
	}

	/**
	 * Each of these five writes one line tagged with its own type; the show, notify, handle,
	 * report and on forms below forward to them, so a tag is changed only here.
	 */
	public final void logTimeout(String message) { add("Timeout", message); }
	public final void logProgress(String message) { add("Progress", message); }
	public final void logLimit(String message) { add("Limit", message); }
	public final void logQuota(String message) { add("Quota", message); }
	public final void logSnapshot(String message) { add("Snapshot", message); }

	public final void showTimeout(String message) { logTimeout(message); }
	public final void showProgress(String message) { logProgress(message); }
	public final void showLimit(String message) { logLimit(message); }
	public final void showQuota(String message) { logQuota(message); }
	public final void showSnapshot(String message) { logSnapshot(message); }

	public final void notifyTimeout(String message) { logTimeout(message); }
	public final void notifyProgress(String message) { logProgress(message); }
	public final void notifyLimit(String message) { logLimit(message); }
	public final void notifyQuota(String message) { logQuota(message); }
	public final void notifySnapshot(String message) { logSnapshot(message); }

	public final void handleTimeout(String message) { logTimeout(message); }
	public final void handleProgress(String message) { logProgress(message); }
	public final void handleLimit(String message) { logLimit(message); }
	public final void handleQuota(String message) { logQuota(message); }
	public final void handleSnapshot(String message) { logSnapshot(message); }

	public final void reportTimeout(String message) { logTimeout(message); }
	public final void reportProgress(String message) { logProgress(message); }
	public final void reportLimit(String message) { logLimit(message); }
	public final void reportQuota(String message) { logQuota(message); }
	public final void reportSnapshot(String message) { logSnapshot(message); }

	public final void onTimeout(String message) { logTimeout(message); }
	public final void onProgress(String message) { logProgress(message); }
	public final void onLimit(String message) { logLimit(message); }
	public final void onQuota(String message) { logQuota(message); }
	public final void onSnapshot(String message) { logSnapshot(message); }

	// The file events carry the backup file, its path and its size; the log keeps path and size.

	public final void logMerge(Object file, String path, long size) { addFile("Merge", path, size); }
	public final void logSplit(Object file, String path, long size) { addFile("Split", path, size); }
	public final void logRename(Object file, String path, long size) { addFile("Rename", path, size); }
	public final void logMove(Object file, String path, long size) { addFile("Move", path, size); }
	public final void logCopy(Object file, String path, long size) { addFile("Copy", path, size); }

	/**
	 * These forward to the log forms above with the same arguments, as do the notify, handle,
	 * report and on forms.
	 */
	public final void showMerge(Object file, String path, long size) { logMerge(file, path, size); }
	public final void showSplit(Object file, String path, long size) { logSplit(file, path, size); }
	public final void showRename(Object file, String path, long size) { logRename(file, path, size); }
	public final void showMove(Object file, String path, long size) { logMove(file, path, size); }
	public final void showCopy(Object file, String path, long size) { logCopy(file, path, size); }

	public final void notifyMerge(Object file, String path, long size) { logMerge(file, path, size); }
	public final void notifySplit(Object file, String path, long size) { logSplit(file, path, size); }
	public final void notifyRename(Object file, String path, long size) { logRename(file, path, size); }
	public final void notifyMove(Object file, String path, long size) { logMove(file, path, size); }
	public final void notifyCopy(Object file, String path, long size) { logCopy(file, path, size); }

	public final void handleMerge(Object file, String path, long size) { logMerge(file, path, size); }
	public final void handleSplit(Object file, String path, long size) { logSplit(file, path, size); }
	public final void handleRename(Object file, String path, long size) { logRename(file, path, size); }
	public final void handleMove(Object file, String path, long size) { logMove(file, path, size); }
	public final void handleCopy(Object file, String path, long size) { logCopy(file, path, size); }

	public final void reportMerge(Object file, String path, long size) { logMerge(file, path, size); }
	public final void reportSplit(Object file, String path, long size) { logSplit(file, path, size); }
	public final void reportRename(Object file, String path, long size) { logRename(file, path, size); }
	public final void reportMove(Object file, String path, long size) { logMove(file, path, size); }
	public final void reportCopy(Object file, String path, long size) { logCopy(file, path, size); }

	/**
	 * Like the other forwarding forms these reach addFile through the log methods, so the line
	 * format is set in add and addFile alone.
	 */
	public final void onMerge(Object file, String path, long size) { logMerge(file, path, size); }
	public final void onSplit(Object file, String path, long size) { logSplit(file, path, size); }
	public final void onRename(Object file, String path, long size) { logRename(file, path, size); }
	public final void onMove(Object file, String path, long size) { logMove(file, path, size); }
	public final void onCopy(Object file, String path, long size) { logCopy(file, path, size); }
}
