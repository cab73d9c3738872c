package com.ixdaria.backup;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;

/**
 * Base of the Lotus backups (see DominoBackupManager, LotusNotesBackup2) that copy a host's files
 * into a local work folder: the folder, where a file of the host is kept in it, the messages and
 * the text of the Lotus error codes.
 */
public abstract class BaseBackupTask2
{
	protected static ObcRes messages = ObcConfig.getRes();

	/**
	 * The text of the Lotus error codes, worded as LotusDatabaseBase words them.
	 */
	private static final String[][] LOTUS_ERRORS =
	{
		{ "AFC_LOTUS_ERR_DB_NOT_LOGGED", "Database is not currently logged" },
		{ "AFC_LOTUS_TRANSLOG_STYLE_UNKNOWN", "Unknown logging is in effect" },
		{ "AFC_LOTUS_TRANSLOG_STYLE_CIRCULAR", "Circular logging is in effect" },
		{ "AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE", "Archive logging is in effect" },
		{ "AFC_LOTUS_TRANSLOG_STYLE_LINEAR", "Linear logging is in effect" },
		{ "AFC_LOTUS_TRANSLOG_STYLE_NOT_LOGGED", "Transactional Logging must be enabled for this function." },
		{ "AFC_LOTUS_NO_TRANSLOGS_TO_ARCHIVE", "No transaction log files are waiting to be archived." }
	};

	/**
	 * The local work folder the host's files are copied to; the messages name the task by it.
	 */
	private String taskName;

	public BaseBackupTask2(String taskName)
	{
		this.taskName = taskName;
	}

	public final String getTaskName()
	{
		return taskName;
	}

	/**
	 * Moves the work folder, e.g. when the job has made its working directory after construction.
	 */
	public final void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}

	public final String getBackupSetName()
	{
		return taskName;
	}

	/**
	 * The folder the temporary files of the backups are kept in, the work folder itself.
	 */
	public final String getTempDir()
	{
		return taskName;
	}

	public final String getTempDirPath()
	{
		return taskName;
	}

	/**
	 * The path a file of the host has in the work folder. A drive colon becomes "_" and a UNC
	 * prefix a "__" folder, so "C:\data\a.nsf" is kept as "<work folder>\C_\data\a.nsf".
	 */
	public final String toWorkPath(String path)
	{
		String localPath = StringUtil.replace(path, ":", "_");

		if (localPath.startsWith("\\\\"))
		{
			localPath = "__" + File.separator + localPath.substring(2);
		}

		return StringUtil.trimTrailing(taskName, File.separator) + File.separator
			+ StringUtil.trimLeading(localPath, File.separator);
	}

	public final String toTempPath(String path)
	{
		return toWorkPath(path);
	}

	/**
	 * The path a directory of the host has in the work folder, or "" for no directory.
	 */
	public final String toBackupDir(String path)
	{
		if (path == null || "".equals(path))
		{
			return "";
		}

		return toWorkPath(path);
	}

	public final String toRelativePath(String path)
	{
		return toBackupDir(path);
	}

	/**
	 * The text of a Lotus error code; an unknown code is returned as it is.
	 */
	public final String getErrorMessage(String code)
	{
		for (int i = 0; i < LOTUS_ERRORS.length; i++)
		{
			if (LOTUS_ERRORS[i][0].equals(code))
			{
				return LOTUS_ERRORS[i][1];
			}
		}

		return code;
	}
}
