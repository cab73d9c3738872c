package com.ixdaria.backup;

import java.io.File;

/**
 * The second log of a backup job (the local copy's log), written through AsyncLogWriter on a
 * thread of its own, beside the job's BackupJobLogger: <logDir>/<jobDir>/LocalCopy/<logName>.log,
 * or a file the caller names. The tasks start and end it under several names.
 */
public class BackupLogger extends AsyncLogWriter
{
	private File logFile;

	private Thread thread = null;

	public BackupLogger(String jobDir, String logName, ObcConfig settings)
	{
		this(new File(new File(new File(settings.getLogDir(), jobDir), "LocalCopy"), logName + ".log"), jobDir, logName);
	}

	public BackupLogger(File file, String jobDir, String logName)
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
	public final synchronized void startLogging()
	{
		if (thread != null)
			return;
		File dir = logFile.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		thread = new Thread(this, "[Thread-BackupLogger] [" + logFile.getName() + "]");
		// Minimum thread priority, so log writing yields to the backup work.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public final void start()
	{
		startLogging();
	}

	public final void startWatching()
	{
		startLogging();
	}

	public final void beginLogging()
	{
		startLogging();
	}

	public final void begin()
	{
		startLogging();
	}

	public final void open()
	{
		startLogging();
	}

	/**
	 * Writes what is queued and ends the writer's thread.
	 */
	public final void stopLogging()
	{
		shutdown();
	}

	public final void close()
	{
		shutdown();
	}

	public final void release()
	{
		shutdown();
	}
}
