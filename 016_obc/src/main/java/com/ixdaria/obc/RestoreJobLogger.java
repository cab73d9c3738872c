/*
 * Manages restore log files kept at <working directory>/<job name>/Restore/<start date>.log. The
 * constructor hands that path to the FileIndexer base, logJobs appends entries to the same path,
 * and listLogNames reads back what the directory holds. startThread runs the object itself on a
 * low-priority thread. moveRestoreFiles migrates files left in a sibling "<job name>.restore"
 * directory into the job's Restore directory. The jobName, startDate, context and thread fields
 * are inherited.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RestoreJobLogger extends FileIndexer
{
	public RestoreJobLogger(String jobName, String startDate, AppContext context)
	{
		super(getLogFile(jobName, startDate, context), jobName, startDate, context);
	}

	/*=============================================================================================
	 STATIC METHODS
	=============================================================================================*/
	protected final static File getLogFile(String user, String date, AppContext context)
	{
		// Working directory W, job "Daily" and date text D give W/Daily/Restore/D.log; the user
		// parameter receives the job name from every caller shown, and no directory is created
		// here.
		File workingDirectory = context.getWorkingDirectory();

		File jobDirectory = new File(workingDirectory, user);

		File logDirectory = new File(jobDirectory, "Restore");

		String filename = new StringBuffer()
			.append(date)
			.append(".log")
			.toString();

		return new File(logDirectory, filename);
	}

	/*=============================================================================================
	 GENERAL METHODS
	=============================================================================================*/
  public final int logJobs(Collection jobs, int startRange, int endRange, String rootPath)
    throws IOException
  {
  	// The path is rebuilt from the inherited fields on each call, so it matches the one given to
  	// the constructor.
  	return appendEntries(getLogFile(jobName, startDate, context), jobs, startRange, endRange, rootPath);
  }

	/*=============================================================================================
	 GENERAL METHODS
	=============================================================================================*/
	public final static List listLogNames(String jobName, AppContext context)
	{
		File workingDirectory = context.getWorkingDirectory();
		File jobDirectory = new File(workingDirectory, jobName);
		File logDirectory = new File(jobDirectory, "Restore");

		File[] logs = logDirectory.listFiles();

		// listFiles returns null when the directory is missing or cannot be listed, which yields
		// an empty list; otherwise every entry is included, each name passed through removeSuffix
		// with ".log".
		if (logs == null)
			return new ArrayList(1);

		ArrayList logNames = new ArrayList(logs.length);

		for (int i = 0; i < logs.length; i++)
			logNames.add(StringEscaper.removeSuffix(logs[i].getName(), ".log"));

		return logNames;
	}

	public final void startThread()
	{
		String threadName = new StringBuffer()
			.append("[Thread-RestoreJobLogger] [").append(jobName).append("]")
			.append("[").append(startDate).append("]")
			.toString();

		// Passing this as the Runnable means the base class's run method does the logging work.
		thread = new Thread(this, threadName);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/*=============================================================================================
	 STATIC METHODS
	=============================================================================================*/
	public final static void moveRestoreFiles(String jobName, AppContext context)
	{
		File workingDirectory = context.getWorkingDirectory();

		File jobDirectory = new File(workingDirectory, jobName);

		// files left in <jobName>.restore are moved into the job's Restore directory
		File restoreDirectory = new File(workingDirectory, new StringBuffer()
			.append(jobName)
			.append(".restore")
			.toString());

		File jobRestoreDirectory = new File(jobDirectory, "Restore");

		if (restoreDirectory.exists())
		{
			File[] files = restoreDirectory.listFiles();

			if (files != null && files.length > 0)
			{
				if (!jobRestoreDirectory.exists())
				{
					FileUtil.createDir(jobRestoreDirectory, true);
				}

				// The source directory is deleted only if every rename succeeded, so leftovers
				// stay for a later call; an existing but empty source directory is left in place.
				boolean allMoved = true;
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					if (!file.renameTo(new File(jobRestoreDirectory, file.getName())))
					{
						allMoved = false;
					}
				}

				if (allMoved)
				{
					FileUtil.deleteDir(restoreDirectory);
				}
			}
		}
	}
}
