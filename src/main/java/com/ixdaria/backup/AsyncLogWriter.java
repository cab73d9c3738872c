package com.ixdaria.backup;

import java.io.File;

import com.ixdaria.obc.RotatingLogWriter;

/**
 * The rotating log writer of com.ixdaria.obc.RotatingLogWriter (its own thread, a line per
 * queued text) under the name and with the member names the backup classes use.
 */
public class AsyncLogWriter extends RotatingLogWriter
{
	public AsyncLogWriter(File logFile, long maxFileSize, int maxBackupCount, long writeInterval)
	{
		super(logFile, maxFileSize, maxBackupCount, writeInterval);
	}

	/**
	 * Queues the text as one line of the log.
	 */
	public final void writeLine(String line)
	{
		log(line);
	}

	public final void write(String line)
	{
		log(line);
	}

	/**
	 * Writes what is queued and ends the writer's thread.
	 */
	public final void shutdown()
	{
		stop();
	}
}
