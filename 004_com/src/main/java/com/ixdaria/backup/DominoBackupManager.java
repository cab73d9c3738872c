package com.ixdaria.backup;

import com.ixdaria.obc.FilterRule;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * BackupManager class for backing up Lotus Domino Servers
 */
public class DominoBackupManager extends AbstractBackupManager
{
	/**
	 * Prefix for the paths handed to the backup set's selection checks, so the Data directory's
	 * file "mail\a.nsf" is checked as "Lotus Domino\Data\mail\a.nsf" on Windows.
	 */
	public final static String LOTUS_DATA_DIR_NAME = "Lotus Domino" + File.separator + "Data";

	/**
	 * Any file with one of these extensions goes through the database backup path. Every other
	 * file is flat-copied.
	 */
	public final static String EXTENSIONS[] = { "box", "nsf", "ntf" };

	/**
	 * A fixed-size view backed by EXTENSIONS, so writes to that array show through here. Lookups
	 * use equals, so a match depends on the exact case getFileExtension returns.
	 */
	public final static List EXTENSION_LIST = Arrays.asList(EXTENSIONS);

	/**
	 * Attached to backupEvent only for the duration of backup().
	 */
	private LogEventListener listener = new BackupJobListener(this);

	private static final ObcRes res = ObcConfig.getRes();

	/**
	 * Static, so one flag is shared by every instance. setCancelled stops all running managers,
	 * and each call to backup() clears it for all of them.
	 */
	private static volatile boolean cancelled = false;

	/**
	 * Name of the home ini file.
	 */
	protected String iniFile       = "";

	/**
	 * Directory of the Lotus data.
	 */
	protected String dataDir       = "";

	/**
	 * Prefixed form of dataDir for consistent comparisons.
	 */
	protected String dataDirPrefix = "";

	/**
	 * Directory of the transaction logs.
	 */
	protected String transLogDir      = "";

	/**
	 * Directory of the spooled transaction logs.
	 */
	protected String transLogSpoolDir = "";

	/**
	 * The ID of the backup set being backed up.
	 */
	protected long   backupSetId;

	/**
	 * Event broadcaster for the backup job.
	 */
	private BackupSetEvent backupEvent;

	private BackupSet backupSet;

	private FileScanner logFileIndex = new FileScanner();

	private LotusBackupManager lotusBackupManager;

	/**
	 * Creates an instance of a DominoBackupManager. This method takes in a base
	 * backup directory, the ID of the backup set being backed up, the INI file
	 * used, the backup set, its event broadcaster and the full path of the INI
	 * file used to connect to the Domino server.
	 */
	public DominoBackupManager(String backupDirPath, long backupSetId,
		String iniFile, BackupSet backupSet, BackupSetEvent backupEvent, String iniFullPath) throws LotusExpt
	{
		super(backupDirPath);
		this.backupEvent = backupEvent;
		this.backupSetId = backupSetId;

		this.iniFile = iniFile;
		this.backupSet = backupSet;

		// A LotusExpt from here aborts construction. Every later call depends on this manager.
		lotusBackupManager = LotusBackupManager.getDominoManager(backupSet.getDataPath(), iniFullPath);

		this.dataDir   = lotusBackupManager.getDataDir();
		// The prefixed form is the one used by every startsWith test on directory paths below.
		this.dataDirPrefix = normalizePath(dataDir);

		// set up transaction log directories
		transLogDir = getTransactionLogDir();
		// isTransLogDir compares directories against this normalized form, not against
		// transLogDir.
		transLogSpoolDir = normalizePath(transLogDir);
	}

	public final void deleteTempFiles(long backupSetId)
	{
		// With no temp path set, nothing is removed.
		String tempDirPath = getTempPath();

		// Make sure the temp folder is set
		if ((tempDirPath == null) || "".equals(tempDirPath))
		{
			return;
		}

		FileUtil.removeOlderFiles(new File(tempDirPath), backupSetId, false);
	}

	/**
	 * Runs a backup. When isSync is true, the ini file and the data directory are
	 * synchronized and removed files are cleaned up before the transaction logs
	 * are backed up.
	 */
	public final void backup(boolean isSync)
		throws LotusErrorException
	{
		// Clears any cancellation left over from an earlier run, so cancelling must happen after
		// this point to take effect.
		this.cancelled = false;

		backupEvent.addListener(listener);

		try
		{
			// sync the data directory first if requested
			if (isSync)
			{
				// backup the overall ini file.
				backupIniFile();

				// start the sync of the backup directory
				String msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_START", this.getBackupDirPath());
				backupEvent.fireLogInfoEvent(msg);
				LogEvent evt = new LogEvent();
				evt.message = msg;
				evt.detail = "";
				evt.level = -1;
				backupEvent.fireLogBackupEvent(evt);
				backupEvent.fireLogLocalInfoEvent(msg);

				// An empty path means the root of the data directory. Databases are only backed up
				// when the second argument is true.
				backupDir("", isSync);

				// end the sync of the backup directory
				msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_END");
				backupEvent.fireLogInfoEvent(msg);
				evt = new LogEvent();
				evt.message = msg;
				evt.detail = "";
				evt.level = -1;
				backupEvent.fireLogBackupEvent(evt);
				backupEvent.fireLogLocalInfoEvent(msg);


				// start the deletion and clean up process
				msg = res.getMessage("BS_LOTUS_DOMINO_DELETE_REMOVED_START", this.getBackupDirPath());
				backupEvent.fireLogInfoEvent(msg);
				evt = new LogEvent();
				evt.message = msg;
				evt.detail = "";
				evt.level = -1;
				backupEvent.fireLogBackupEvent(evt);
				backupEvent.fireLogLocalInfoEvent(msg);

				removeStaleFiles(new File(this.getBackupDirPath()));

				msg = res.getMessage("BS_LOTUS_DOMINO_DELETE_REMOVED_END");
				backupEvent.fireLogInfoEvent(msg);
				evt = new LogEvent();
				evt.message = msg;
				evt.detail = "";
				evt.level = -1;
				backupEvent.fireLogBackupEvent(evt);
				backupEvent.fireLogLocalInfoEvent(msg);
			}

			// backup the transaction logs last
			backupTransLogs(isSync);
		} catch (IOException e)
		{
			// Only IOException reaches here, for example from backupIniFile, and it skips the
			// remaining steps. Failures on single files inside backupDir are logged and the walk
			// continues.
			throw new LotusErrorException(e.getMessage(), e);
		} finally
		{
			// Removed even on failure, so the listener is never attached to more than one run at
			// once.
			backupEvent.removeListener(listener);
		}
	}

	/**
	 * Backs up the given directory (a path relative to the data directory for
	 * the Lotus Domino being processed).
	 */
	public final void backupDir(String dirPath, boolean selectiveScan)
	{
		// check if cancelled
		if (cancelled)
		{
			return;
		}
		else if (isTransLogDirPath(dirPath))
		{
			return;
		}

		String fullPath = LOTUS_DATA_DIR_NAME;

		if (!"".equals(dirPath))
		{
			fullPath += File.separator + dirPath;
		}

		// check if the directory is to be backuped
		String trimmedDataDir = StringUtil.trimTrailing(dataDir, File.separator);
		// For dirPath "mail" this is "<dataDir>\mail". For the root ("") it ends with a separator.
		String sourcePath = trimmedDataDir + File.separator + dirPath;

		boolean matchesFilter = FilterRule.matchesAnyPath(backupSet.getSourceFilters(), sourcePath);
		// A partially selected directory is still walked. Each file is then rechecked on its own
		// in backupDb or copyDbFile.
		boolean isSelected = backupSet.isSelected(fullPath) ||
								backupSet.isPartiallySelected(fullPath) ||
								matchesFilter;

		if (!isSelected)
		{
			return;
		}

		LotusFile[] lotusFileArr = lotusBackupManager.listFiles(dirPath);

		// A null listing is treated as an empty directory.
		if (lotusFileArr == null)
		{
			return;
		}

		for (int i = 0; i < lotusFileArr.length; i++)
		{
			// check for cancellation
			if (cancelled)
			{
				return;
			}

			// actually do the backup
			try
			{
				if (lotusFileArr[i].isDir())
				{
					backupDir(lotusFileArr[i].getRelativeFilePath(), selectiveScan);
				} else if (!isLotusDatabase(lotusFileArr[i]))
				{
					// just flat-copy the file anyways
					if (!lotusFileArr[i].getFullPath().equals(iniFile))
					{
						copyDbFile(lotusFileArr[i]);
					}
				} else if (selectiveScan)
				{
				   backupDb(lotusFileArr[i]);
				}
			} catch (Exception e)
			{
				backupEvent.fireLogErrorEvent("[DominoBackupManager.backupDir]" +
					" Error=" + e.getMessage());
			}
		}
	}

	/**
	 * Backs up a single database.
	 */
	protected final void backupDb(LotusFile file)
	{
		if (cancelled)
		{
			return;
		} else if (file == null ||
				file.isDir())
		{
			return;
		}
		else
		{
			// double check to see if this database was selected or not
			String fullDbPath =
			new StringBuffer(LOTUS_DATA_DIR_NAME)
				.append(File.separator)
				.append(file.getRelativeFilePath())
				.toString();

			// Needed because the walk also enters partially selected directories.
			if (!backupSet.isSelected(fullDbPath))
			{
				return;
			}
		}

		String backupPath = toLocalPath(file.getFullPath());
		File backupFile = new File(backupPath);
		File parentDir = backupFile.getParentFile();

		if (!parentDir.exists())
		{
			// The local mirror of the server's directory tree must exist before the destination
			// path is built.
			FileUtil.makeDirectoriesRecursive(parentDir, true);
		}

		PathEntry entry = logFileIndex.getPathEntry(backupPath, this.backupSetId);
		long lastModified = -1;

		// if we have a link file, get the original last modified time
		if (entry != null)
		{
			File linkFile = entry.getLinkFile();
			lastModified = linkFile.lastModified();
		}

		// get the constructed destination path for the database and copy it
		String destinationPath = logFileIndex.getBackupPath(backupPath, this.backupSetId);
		File destinationFile = new File(destinationPath);

		String msg = res.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", file.getFullPath());
		backupEvent.fireLogInfoEvent(msg);
		LogEvent evt = new LogEvent();
		evt.message = msg;
		evt.detail = "";
		evt.level = -1;
		backupEvent.fireLogBackupEvent(evt);
		backupEvent.fireLogLocalInfoEvent(msg);

		String result = lotusBackupManager.backupDB(file.getRelativeFilePath(), destinationPath);

		// Only the exact success code counts as success. NOT_LOGGED is reported as info, and any
		// other code is logged as an error that includes the code.
		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS", file.getFullPath(),
				getBackupDirPath());
			backupEvent.fireLogInfoEvent(msg);
			evt = new LogEvent();
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalInfoEvent(msg);
			backupEvent.fireLogServerInfoEvent(msg);
		} else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(result))
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED", file.getFullPath(),
				getBackupDirPath());
			backupEvent.fireLogInfoEvent(msg);
			evt = new LogEvent();
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalInfoEvent(msg);
			backupEvent.fireLogServerInfoEvent(msg);
		} else
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", file.getFullPath(), result);
			backupEvent.fireLogErrorEvent(msg);
			evt = new LogEvent();
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalErrorEvent(msg);
		}
	}

	/**
	 * Simply does a file copy operation (used for files that are not Lotus databases).
	 */
	protected final void copyDbFile(LotusFile file)
	{
		if (cancelled)
		{
			return;
		} else if (file == null ||
				file.isDir())
		{
			return;
		}
		else
		{
			// double check to see if this database was selected or not
			String fullDbPath =
			new StringBuffer(LOTUS_DATA_DIR_NAME)
				.append(File.separator)
				.append(file.getRelativeFilePath())
				.toString();

			if (!backupSet.isSelected(fullDbPath))
			{
				return;
			}
		}
		String backupPath = toLocalPath(file.getFullPath());
		long lastModified = file.getLastModified();

		PathEntry entry = logFileIndex.getPathEntry(backupPath, this.backupSetId);
		if (entry != null)
		{
			// compare the last modified dates
			File linkFile = entry.getLinkFile();

			// The stored copy carries the source's modification time, so equal times mean the file
			// is unchanged and is not copied again.
			if (lastModified == linkFile.lastModified())
			{
				return;
			}
		}

		File backupFile = new File(backupPath);
		File parentDir = backupFile.getParentFile();

		if (!parentDir.exists())
		{
			FileUtil.makeDirectoriesRecursive(parentDir, true);
		}
		String destinationPath = logFileIndex.getBackupPath(backupPath, this.backupSetId);

		String msg = res.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", file.getFullPath());
		backupEvent.fireLogInfoEvent(msg);
		// lastModified is passed along so the copy keeps the source's time for the comparison
		// above on the next run.
		String result = lotusBackupManager.copyFile(file.getRelativeFilePath(), destinationPath, lastModified);

		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_COPY_FILE_SUCCESS", file.getFullPath(),
				getBackupDirPath());
			backupEvent.fireLogInfoEvent(msg);
			LogEvent evt = new LogEvent();
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalInfoEvent(msg);
			backupEvent.fireLogServerInfoEvent(msg);
		} else
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR", file.getFullPath(),
				getBackupDirPath(), result);
			backupEvent.fireLogErrorEvent(msg);
			LogEvent evt = new LogEvent();
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalErrorEvent(msg);
		}
	}

	/**
	 * Backs up the archive transaction logs for a given Lotus Domino server.
	 */
	protected final void backupTransLogs(boolean selectiveScan)
	{
		// Before spooling, index entries found under the local transaction log directory are
		// removed against backupSetId - 1. A failed removal is logged and the rest still run.
		if (selectiveScan)
		{
			String transLogDirPath = toLocalPath(this.getTransactionLogDir());
			File transLogDirFile = new File(transLogDirPath);
			Collection entries = logFileIndex.listEntries(transLogDirFile, this.backupSetId);
			Iterator entryIterator = entries.iterator();

			// remove the files from the previous listing
			while (entryIterator.hasNext())
			{
				// remove the file
				PathEntry entry = (PathEntry)entryIterator.next();

				// carry out the actual removal
				try
				{
	   			logFileIndex.removePath(entry.getOriginalPath(), this.backupSetId - 1);
				} catch (IOException e)
				{
					String msg = e.getMessage();
					backupEvent.fireLogErrorEvent(msg);
		  		LogEvent evt = new LogEvent();
			  	evt.message = msg;
					evt.detail = "";
			  	evt.level = -1;
		 			backupEvent.fireLogBackupEvent(evt);
	   			backupEvent.fireLogLocalErrorEvent(msg);
				}
			}
		}

		// check for cancellation
		if (cancelled)
		{
			return;
		}

		File transLogSpoolDirPath = new File(transLogSpoolDir);
		if (!FileUtil.exists(transLogSpoolDirPath))
		{
			// The spool directory must exist before spoolArchiveLogs writes into it.
			FileUtil.makeDirectoriesRecursive(transLogSpoolDirPath, true);
		}

		// get the filter passed on to the log spooling
		String backupSetPathFilter = logFileIndex.getLogFilter(this.backupSetId);
		String msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_START");
		backupEvent.fireLogInfoEvent(msg);
		LogEvent evt = new LogEvent();
		evt.message = msg;
		evt.detail = "";
		evt.level = -1;
		backupEvent.fireLogBackupEvent(evt);
		backupEvent.fireLogLocalInfoEvent(msg);
		backupEvent.fireLogServerInfoEvent(msg);

		String result = lotusBackupManager.spoolArchiveLogs(this.transLogSpoolDir,
			backupSetPathFilter);

		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS", this.transLogSpoolDir);
			backupEvent.fireLogInfoEvent(msg);
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalInfoEvent(msg);
			backupEvent.fireLogServerInfoEvent(msg);
		} else if ("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(result))
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE");
			backupEvent.fireLogErrorEvent(msg);
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalErrorEvent(msg);
		} else
		{
			msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE", result);
			backupEvent.fireLogErrorEvent(msg);
			evt.message = msg;
			evt.detail = "";
			evt.level = -1;
			backupEvent.fireLogBackupEvent(evt);
			backupEvent.fireLogLocalErrorEvent(msg);
		}
	}

	/**
	 * Backs up the Lotus Domino home ini file so that this configuration information
	 * can be saved in case of a system failure.
	 */
	protected final void backupIniFile() throws IOException
	{
		// check if cancelled
		if (cancelled)
		{
			return;
		}

		// do nothing if the ini file is not specified
		if ("".equals(iniFile))
		{
			// An empty iniFile means no ini file is configured.
			return;
		}

		String destinationPath = toLocalPath(iniFile);
		String msg = res.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_START", destinationPath);
		backupEvent.fireLogInfoEvent(msg);
		LogEvent evt = new LogEvent();
		evt.message = msg;
		evt.detail = "";
		evt.level = -1;
		backupEvent.fireLogBackupEvent(evt);
		backupEvent.fireLogLocalInfoEvent(msg);

		File destinationFile = new File(destinationPath);
		File parentDir       = destinationFile.getParentFile();

		// check to see if we have to set up the destination directory path
		if (!FileUtil.exists(parentDir))
		{
			FileUtil.makeDirectoriesRecursive(parentDir, true);
		}

		// get the constructed destination path and copy it
		destinationPath = logFileIndex.getBackupPath(destinationPath, this.backupSetId);

    	// An IOException here propagates out of backup() and skips the data directory and
    	// transaction log steps.
    	FileUtil.copyFileByPath(iniFile, destinationPath);


		backupEvent.fireLogInfoEvent(res.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END"));
		evt.message = res.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END");
		evt.detail = "";
		evt.level = -1;
		backupEvent.fireLogBackupEvent(evt);
		backupEvent.fireLogLocalInfoEvent(res.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END"));
	}

	/**
	 * Checks if the given file is a Lotus database file. This is a very simplistic
	 * implementation at the moment, (it just uses the file extension to check), which
	 * assumes that the file name is in the conventional filename.extension notation.
	 *
	 * @return true if the file is a Lotus database file
	 */
	public final static boolean isLotusDatabase(LotusFile file)
	{
		// The file must not be null. The check is by extension only.
		return EXTENSION_LIST.contains(file.getFileExtension());
	}

	/**
	 * Determines if the given path given is the transaction log directory path.
	 */
	protected final boolean isTransLogDirPath(String path)
	{
		if (path == null)
		{
			return false;
		}

		// Resolves the relative path under dataDir. File.equals compares path strings without
		// resolving "..", and it ignores case only on Windows.
		File checkFile = new File(dataDir, path);

		if (checkFile.equals(new File(transLogDir)))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Removes stale files within the given local backup directory, recursing into
	 * directories related to the Lotus Data directory.
	 *
	 * @exception IOException if an I/O error occurs
	 */
	protected final void removeStaleFiles(File localDirectory) throws IOException
	{
		/*
		 * Algorithm:
		 *
		 * (1) Get a listing of all the link files currently on the local file system,
		 *     using the directory given
		 * (2) Get the listing of files currently on the Lotus Domino server
		 * (3) Take the difference set between the two, and remove those files which
		 *     are no longer in the respective set
		 *
		 * Note that we have to take into consideration the directory, so partial
		 * traversals of the directory structure can still return the respective
		 * results. As such, getting a list of files on the Domino server would
		 * be based on a top-down approach
		 */
		if (cancelled)
		{
			return;
		}
		else if (!localDirectory.isDirectory())
		{
			return;
		}

		Collection entries = logFileIndex.listEntries(localDirectory, this.backupSetId);
		Iterator entryIterator = entries.iterator();
		PathEntry entry = null;

		// get the listing of files currently on the host
		String directoryPath = getRelativeDirPath(localDirectory);
		// When the directory lies outside the data directory, the host listing is empty. Every
		// file entry there that is not exempt then has no match and is removed.
		LotusFile[] lotusFileArr = null;

		if (directoryPath == null)
		{
			lotusFileArr = new LotusFile[0];
		} else
		{
			lotusFileArr = lotusBackupManager.listFiles(directoryPath);
		}

		while(entryIterator.hasNext())
		{
			// check if the task was cancelled
			if (cancelled)
			{
				return;
			}

			entry = (PathEntry)entryIterator.next();

			File linkFile = entry.getLinkFile();
			File originalFile = new File(entry.getOriginalPath());

			// two cases where we might wish to ignore this comparison:
			// (a) We could be dealing with transaction log files located
			//     within the Lotus Data directories, but since we've got a
			//     separate mechanism for backing up transaction logs, ignore
			//     the removal of these files
			// (b) We are dealing with the INI file, which could be physically
			//     within the Lotus Data directory, but we know we always back
			//     it up regardless of selection or not
			if (!this.isTransLogDir(linkFile) &&
			    !this.isIniFile(originalFile))
			{
				// otherwise, continue on as normal
				if (this.isDataDirRelated(linkFile) ||
					this.isParentOfTransLogDir(linkFile))
				{
					// the file is a directory which is inside (or containing) the Lotus Data
					// directory, so we can just do a recursive pass on it
					removeStaleFiles(linkFile);
				} else if (!hasMatchingLotusFile(entry, lotusFileArr))
				{
					// carry out the actual removal
					logFileIndex.removePath(entry.getOriginalPath(), this.backupSetId);

					String originalPath = entry.getOriginalPath();
					String msg = res.getMessage("BS_LOTUS_DOMINO_LOG_REMOVED_FILE", originalPath);
					backupEvent.fireLogInfoEvent(msg);
				 	LogEvent evt = new LogEvent();
		   		evt.message = msg;
					evt.detail = "";
			  	evt.level = -1;
	  			backupEvent.fireLogBackupEvent(evt);
	  			backupEvent.fireLogLocalInfoEvent(msg);
				}
			}
		}
	}

	/**
	 * Gets the relative directory path for the host, given the original directory file object
	 * to grab the relative path from. This returns null if the base directory path is not part
	 * of the Lotus Domino Data directory.<BR>
	 * <BR>
	 * @param baseDirectory the base directory to grab the relative file path from
	 *
	 * @return the relative directory path for the host
	 */
	public final String getRelativeDirPath(File baseDirectory)
	{
		// get the relative path for this local directory
		if (!isUnderDataDir(baseDirectory))
		{
			return null;
		}

		// strip the data directory prefix, then trim any leading and trailing separators
		String relativePath =
			StringUtil.trimTrailing(
				StringUtil.trimLeading(

					StringUtil.replaceLimited(
						baseDirectory.getPath(),

						dataDirPrefix, "", 1),

					File.separator),

				File.separator);

		return relativePath;
	}

	/**
	 * Checks whether the given Lotus files contain a file with the same name as the
	 * path entry, and whether that file is selected for backup.<BR>
	 * <BR>
	 */
	public final boolean hasMatchingLotusFile(PathEntry pathEntry, LotusFile[] lotusFileArr)
	{
		File linkFile = pathEntry.getLinkFile();

		// do nothing if the provided object or list is null, or the link file no longer exists
		if ((pathEntry == null) || (lotusFileArr == null) || !FileUtil.exists(linkFile))
		{
			return false;
		}

		// compare the file base name
		String fileName = new File(pathEntry.getOriginalPath()).getName();

		for (int i = 0; i < lotusFileArr.length; i++)
		{
			if (fileName.equals(lotusFileArr[i].getFileName()))
			{
				String fullPath =
					new StringBuffer()
						.append(LOTUS_DATA_DIR_NAME)
						.append(File.separator)
						.append(lotusFileArr[i].getRelativeFilePath())
						.toString();

				if (backupSet.isSelected(fullPath))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether the directory given is contained within the Lotus Data directory
	 * or not.
	 *
	 * @param dir The directory to check against the lotus data directory.
	 *
	 * @return true if the directory is inside or is the Lotus Data directory
	 */
	protected final boolean isUnderDataDir(File dir)
	{
		// check if this directory's path is equal to the base directory
		if ((dir == null) || (!(dir.isDirectory())))
		{
			return false;
		}
		else if (dir.getPath().startsWith(dataDirPrefix))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks whether the directory given is related to the Lotus Data directory.
	 * A related directory is one which is in any of the following:
	 *
	 * 1. the Lotus Data directory itself
	 * 2. a sub-directory of the Lotus Data directory
	 * 3. a parent directory of the Lotus Data directory
	 *
	 * @param dir The directory to check against the lotus data directory.
	 *
	 * @return true if the directory is related to the Lotus Data directory
	 */
	protected final boolean isDataDirRelated(File dir)
	{
		// check if this directory's path is equal to the base directory
		if ((dir == null) || (!(dir.isDirectory())))
		{
			return false;
		}

		String dirPath = dir.getPath();

		if (dirPath.startsWith(dataDirPrefix))
		{
			return true;
		}
		else if (dataDirPrefix.startsWith(dirPath))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks for whether the given directory is the one the transaction logs
	 * are spooled to or not.
	 *
	 * @param dir The directory to check against the spooled transaction log
	 * directory.
	 *
	 * @return true if the directory is the spooled transaction log directory
	 */
	protected final boolean isTransLogDir(File dir)
	{
		if ((dir == null) || (!(dir.isDirectory())))
		{
			return false;
		}
		else if (new File(transLogSpoolDir).equals(dir))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Determines if the given directory is a parent directory of transaction log
	 * directories.
	 *
	 * @return true if the given directory is a parent directory of the transaction
	 * log directories
	 */
	protected final boolean isParentOfTransLogDir(File dir)
	{
		if ((dir == null) || (!(dir.isDirectory())))
		{
			return false;
		}

		String dirPath = dir.getPath();

		// Also true when dir is the spool directory itself. removeStaleFiles checks isTransLogDir
		// first, so that directory is skipped rather than recursed.
		if (this.transLogSpoolDir.startsWith(dirPath))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks if the file given is equal to the INI file being examined.
	 *
	 * @param file The file to check against the INI file.
	 *
	 * @return true if the file is the INI file
	 */
	protected final boolean isIniFile(File file)
	{
		if ((file == null) || ("".equals(iniFile)))
		{
			return false;
		}

		// Compared in its local backup form, because removeStaleFiles passes paths from the backup
		// index.
		String iniPath = toLocalPath(iniFile);

		if (new File(iniPath).equals(file))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Retrieves the path of the transaction log directory being managed by this
	 * instance of the Lotus Domino Backup Manager.
	 *
	 * @return the directory being used for archiving transaction logs.
	 */
	public final String getTransactionLogDir()
	{
		return lotusBackupManager.getTransactionLogDir();
 	}

	/**
	 * Sets the cancelled flag.
	 * @param cancel boolean - The cancel status
	 */
	static final boolean setCancelled( boolean cancel )
	{
		// Static, so this affects every instance. The new value is returned.
		cancelled = cancel;
		return cancelled;
	}
}
