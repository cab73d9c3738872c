package com.ixdaria.obcs;

import java.io.File;

/**
 * Tells whether a backup of the user's home is running: a system backup may not start then. A
 * job shows it runs by touching ipc/BackupSet/&lt;id&gt;/running at least once a minute.
 */
public class SystemBackupChecker
{
	private ProjectInfo projectInfo;
	private String idPrefix;
	private LogWriter logger;

	/**
	 * Only sets whose id starts with idPrefix count; "" counts them all.
	 */
	public SystemBackupChecker(ProjectInfo projectInfo, String idPrefix, LogWriter logger)
	{
		this.projectInfo = projectInfo;
		this.idPrefix = idPrefix;
		this.logger = logger;
	}

	public boolean isRunning()
	{
		File[] dirs = new File(projectInfo.getHomeDir(), "ipc" + File.separator + "BackupSet").listFiles();

		for (int i = 0; dirs != null && i < dirs.length; i++)
		{
			if (dirs[i].getName().startsWith(idPrefix) && new RunStatus(dirs[i]).isRunning())
			{
				if (logger != null)
				{ logger.info("Backup set " + dirs[i].getName() + " is running."); }

				return true;
			}
		}

		return false;
	}
}
