/*
 * Keeps decrypt-job logs at <logDir>/<jobName>/Decrypt/<backupSet>.log, one file per backup set.
 * getLogFile builds that path for both the constructor and readLogEntries. listBackupLogs recovers
 * the set names from that folder, and archiveJobFiles moves files from a <jobName>.decrypt staging
 * folder into it. startLogging runs this logger on its own low-priority thread.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DecryptJobLogger extends BackupJobLogger
{
	private static String decryptFolderName = "Decrypt";

	public DecryptJobLogger(String jobName, String backupSet, ObcConfig config)
	{
		super(getLogFile(jobName, backupSet, config), jobName, backupSet, config);
	}

	/**
	 * Only builds the path and creates nothing on disk; e.g. job "J" and set "S" give
	 * <logDir>/J/Decrypt/S.log.
	 */
	protected static final File getLogFile(String jobName, String backupSet, ObcConfig daemonConfig)
	{
		File logFolder = daemonConfig.getLogDir();
		File jobFolder = new File(logFolder, jobName);

		File decryptFolder = new File(jobFolder, decryptFolderName);

		String fileName = new StringBuffer().append(backupSet).append(".log").toString();

		return new File(decryptFolder, fileName);
	}

	public final int readLogEntries(Collection entries, int start, int limit, String tag) throws IOException
	{
		// Rebuilds the same path from the inherited job, set and config fields, so entries are
		// read from the file handed to the constructor.
		return parseLogEntries(getLogFile(this.jobDir, this.logName, this.settings), entries, start, limit, tag);
	}

	public static final List listBackupLogs(String jobName, ObcConfig daemonConfig)
	{
		File loggingDir = daemonConfig.getLogDir();
		File subLoggingDir = new File(loggingDir, jobName);

		File decryptFolder = new File(subLoggingDir, decryptFolderName);

		// listFiles gives null when the folder is missing or cannot be read, and an empty list is
		// returned then.
		File[] logFiles = decryptFolder.listFiles();

		if (logFiles == null)
		{
			return new ArrayList(1);
		}

		ArrayList backupSets = new ArrayList(logFiles.length);

		for (int i = 0; i < logFiles.length; i++)
		{
			// Each file in the folder counts as a set, with its name passed through
			// StringUtil.removeSuffix with ".log"; nothing is filtered by extension here.
			backupSets.add(StringUtil.removeSuffix(logFiles[i].getName(), ".log"));
		}

		return backupSets;
	}

	public final void startLogging()
	{
		StringBuffer timeStamp = new StringBuffer();
		timeStamp.append("[Thread-DecryptJobLogger] [").append(this.jobDir).append("]").append("[").append(this.logName).append("]");

		// The thread runs this object as its Runnable; priority 1 is Thread.MIN_PRIORITY, and the
		// name carries the job and set so the thread can be told apart.
		this.thread = new Thread(this, timeStamp.toString());
		this.thread.setPriority(1);
		this.thread.start();
	}

	// Moves the files of the "<job>.decrypt" folder into "<job>/Decrypt"
	public static final void archiveJobFiles(String jobName, ObcConfig daemonConfig)
	{
		File loggingDir = daemonConfig.getLogDir();
		File subLoggingDir = new File(loggingDir, jobName);

		File stagingDir = new File(loggingDir, jobName + ".decrypt");

		File decryptFolder = new File(subLoggingDir, decryptFolderName);

		if (stagingDir.exists())
		{
			File[] logFiles = stagingDir.listFiles();

			if ((logFiles != null) && (logFiles.length > 0))
			{
				if (!decryptFolder.exists())
				{
					FileUtil.makeDirectoriesRecursive(decryptFolder, true);
				}

				for (int i = 0; i < logFiles.length; i++)
				{
					File logFile = logFiles[i];

					logFile.renameTo(new File(decryptFolder, logFile.getName()));
				}

				// File.delete removes a directory only when it is empty, so the staging folder
				// stays whenever any file is still in it.
				stagingDir.delete();
			}
		}
	}
}
