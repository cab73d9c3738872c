package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.util.Iterator;

/**
 * Checks a backup set's type and reaches the network shares of its sources before a Windows
 * system backup tool runs.
 */
public class BackupSetMatcher
{
	private BackupSet backupSet;

	/** Where the Windows tool writes the set's image: the set's folder in the temp folder. */
	private File workingDir;

	/**
	 * The spool of one run of a Windows system backup set: the tool writes the image to the set's
	 * folder under the temp path, which the run's temp files are cleared from.
	 */
	public BackupSetMatcher(BackupContext context, String tempPath, long startTime, BackupSet backupSet)
	{
		this.backupSet = backupSet;
		this.workingDir = new File(tempPath, backupSet.getId());
	}

	public String getWorkingPath()
	{
		return workingDir.getAbsolutePath();
	}

	/** The name the tool's run is reported under: the backup set's. */
	public String getBackupTarget()
	{
		return backupSet.getName();
	}

	/** The drive (or share) the tool writes the image to, the one of the working folder. */
	public String isOverwriteEnabled()
	{
		String share = FileOps.getShare(getWorkingPath());
		return share != null ? share : getWorkingPath().substring(0, getWorkingPath().indexOf(File.separatorChar) + 1);
	}

	/** Removes the image and files a run left in the working folder. */
	public void deleteTempFiles(BackupSet set, BackupSetEvent event)
	{
		FileOps.deleteAll(workingDir);
	}

	/** Whether the backup set type is one the Windows system backup tools back up. */
	public static boolean isSystemBackupType(String type)
	{
		return "System State".equals(type) || "Microsoft Windows System Backup".equals(type);
	}

	/**
	 * Whether a restore of the set writes the file as a tar stream to unpack: a Windows system
	 * backup's.
	 */
	public static boolean matches(BackupSet backupSet, File target)
	{
		return backupSet != null && isSystemBackupType(backupSet.getType());
	}

	/**
	 * Whether the file is one of the Windows system backup set's own spool files (under its
	 * working folder), which a restore does not put in place.
	 */
	public static boolean contains(BackupSet backupSet, File file)
	{
		return matches(backupSet, file) && backupSet.getWorkingDir() != null
			&& file.getAbsolutePath().startsWith(new File(backupSet.getWorkingDir()).getAbsolutePath() + File.separator);
	}

	/** The folder a restored tar stream is unpacked in: the target's; null when it has none. */
	public static File getRestoreRoot(File target)
	{
		return target.getAbsoluteFile().getParentFile();
	}

	public static File getUntarDestination(File target)
	{
		return getRestoreRoot(target);
	}

	/**
	 * Whether every network share the backup set's sources lie on can be reached; the first one
	 * that can't is reported as an error.
	 */
	public static boolean connectShares(BackupSet backupSet, BackupSetEvent event)
	{
		for (Iterator i = backupSet.getSourceList().iterator(); i.hasNext();)
		{
			String share = FileOps.getShare((String) i.next());
			if ((share != null) && !new File(share).exists())
			{
				if (event != null)
					event.fireLogErrorEvent("Unable to connect to " + share);
				return false;
			}
		}
		return true;
	}
}
