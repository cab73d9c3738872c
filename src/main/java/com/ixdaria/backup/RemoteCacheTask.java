package com.ixdaria.backup;

import java.io.File;
import java.util.Locale;

/**
 * The seed-load log of a backup job: what the job tells of the seed copy it writes to a local
 * destination, a line each, in <destination>/<backupSetId>/SeedLoad/<jobName>.log, written through
 * AsyncLogWriter on a thread of its own. The tags are those of BackupJobLogger.
 */
public class RemoteCacheTask extends AsyncLogWriter
{
	private File logFile;

	private Thread thread = null;

	public RemoteCacheTask(String backupSetId, String jobName, String destination)
	{
		this(new File(new File(new File(destination, backupSetId), "SeedLoad"), jobName + ".log"));
	}

	private RemoteCacheTask(File file)
	{
		super(file, -1L, -1, 5000L);
		this.logFile = file;
	}

	public final File getLogFile()
	{
		return logFile;
	}

	/**
	 * Starts the writer's thread; a second call while it runs does nothing.
	 */
	public final synchronized void start()
	{
		if (thread != null)
			return;
		File dir = logFile.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		thread = new Thread(this, "[Thread-SeedLoadLogger] [" + logFile.getName() + "]");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public final void open()
	{
		start();
	}

	/**
	 * Writes what is queued and ends the writer's thread (as stop does).
	 */
	public final void close()
	{
		shutdown();
	}

	public final void onSeedEvent(String msg)
	{
		logLine("[info]", msg);
	}

	public final void onSeedResult(String msg)
	{
		logLine("[info]", msg);
	}

	public final void onSeedComplete(String msg)
	{
		logLine("[info]", msg);
	}

	public final void onSeedSkip(String msg)
	{
		logLine("[warn]", msg);
	}

	public final void onSeedFailure(String msg)
	{
		logLine("[erro]", msg);
	}

	/**
	 * One message is one line: its line breaks become spaces.
	 */
	private void logLine(String tag, String msg)
	{
		msg = String.valueOf(msg).replace('\n', ' ').replace('\r', ' ');
		writeLine(DateUtil.getCurrentTimestamp(Locale.getDefault(), true) + " " + tag + " " + msg);
	}
}
