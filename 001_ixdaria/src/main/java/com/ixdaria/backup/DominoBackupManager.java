/*
 * Backs up a Domino server into versioned local copies: its ini file, the selected files and
 * databases under its data directory, and its archived transaction logs. runBackup drives the run.
 * A full run copies the ini file, then walks the data directory recursively through backupDir,
 * which sends box, nsf and ntf files to backupDatabase and other files to backupFile, and then
 * archives the logs; a non-full run only archives the logs. Linked directories found through .dir
 * files are recorded in a DirLinkMap, so paths visited later under them resolve to the link
 * target. A static stopped flag, reset at the start of each run and set by DominoBackupListener,
 * lets every step return early.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DominoBackupManager extends LotusBackupBase
{
	/**
	 * Selection-path prefix standing for the data directory. backupDir, backupDatabase and
	 * backupFile put it in front of relative paths before asking the backup set whether they are
	 * selected.
	 */
	public static final String dominoDataPath = new StringBuffer().append("Lotus Domino").append(File.separator).append("Data").toString();
	public static final String[] dbExtensions = new String[] {"box", "nsf", "ntf"};
	/**
	 * isDominoExtension lowercases its input before looking it up here, so "NSF" also matches.
	 */
	public static final List dbExtensionList = Arrays.asList(dbExtensions);

	/**
	 * Added to backupSetEvent only for the length of runBackup.
	 */
	private com.ixdaria.afc.event.BackupSetListener eventListener = new DominoBackupListener(this);
	/**
	 * Static and volatile, so a write from another thread is seen by the backup loops and one stop
	 * affects every instance. runBackup resets it, so a stop set before a run starts is discarded.
	 */
	private static volatile boolean stopped = false;

	/**
	 * Absolute path of domino.ini
	 */
	protected String iniPath = "";
	/**
	 * Domino data directory path
	 */
	protected String dataDir = "";
	/**
	 * Normalized Domino data directory path
	 */
	protected String normalizedDataDir = "";
	/**
	 * Domino transaction log directory path
	 */
	protected String transLogDir = "";
	/**
	 * Normalized Domino transaction log directory path
	 */
	protected String normalizedLogDir = "";

	/**
	 * Backup timestamp
	 */
	protected long timestamp;
	private BackupSetEvent backupSetEvent;
	private BackupSetInfo backupSet;
	/**
	 * Builds versioned destination paths and prefixes from the run timestamp.
	 */
	private com.ixdaria.afc.util.VersionFileNamer fileNamer = new com.ixdaria.afc.util.VersionFileNamer();
	private LotusBackupManager backupManager;
	/**
	 * Filled as .dir files are read during the walk, so a link applies only to paths visited after
	 * its .dir file, and it lasts only for this instance.
	 */
	private DirLinkMap dirLinks;

	/**
	 * Gets a Domino manager from LotusBackupManager using the backup set's Lotus setting and the
	 * job temp directory, then caches the data and transaction log directories and their forms
	 * passed through appendSeparator. A LotusExpt from the manager lookup escapes the constructor.
	 */
	public DominoBackupManager(String serverName, long timestamp, String dominoIniPath, BackupSetInfo backupSet, BackupSetEvent backupSetEvent,
		com.ixdaria.obc.core.JobContext jobContext) throws LotusExpt
	{
		super(serverName);
		this.backupSetEvent = backupSetEvent;
		this.timestamp = timestamp;
		this.iniPath = dominoIniPath;
		this.backupSet = backupSet;
		this.backupManager = LotusBackupManager.getDominoManager(backupSet.getLotusSetting(), jobContext.getTempDir().getAbsolutePath());
		this.dataDir = backupManager.getDataDir();
		this.normalizedDataDir = appendSeparator(this.dataDir);
		// Must come after backupManager is assigned, because getTransactionLogDir delegates to it.
		this.transLogDir = getTransactionLogDir();
		this.normalizedLogDir = appendSeparator(this.transLogDir);
		dirLinks = new DirLinkMap();
	}

	protected LotusBackupManager getBackupManager()
	{
		return backupManager;
	}

	/**
	 * Deletes local files older than cutDate under the local root directory, and does nothing when
	 * that root is null or "".
	 */
	public void purgeOldFiles(long cutDate)
	{
		String localRootDir = getLocalRootDir();
		if (localRootDir == null || "".equals(localRootDir))
		{
			return;
		}

		// Delete old files from local storage
		com.ixdaria.afc.util.FileOps.deleteOldFiles(new File(localRootDir), cutDate, false);
	}

	/**
	 * The order of steps matters: the stop flag is reset before the listener is added, the ini
	 * file and the data walk run only on a full backup, and logs are archived on every run that
	 * does not throw. The listener is removed in finally so it does not stay registered after an
	 * exception. An IOException is rethrown wrapped in LotusBackupException.
	 */
	public void runBackup(boolean isRunFullBackup)
	throws LotusBackupException
	{
		stopped = false; // reset
		backupSetEvent.addListener(eventListener);
		try {
 			if (isRunFullBackup)
			{
				backupIniFile();

				// Every message in this class is sent the same way: to the info or error log, as a
				// LogBackupInfo with code -1 and empty detail, and to the local log.
				String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_START",getServerName());
				backupSetEvent.fireLogInfoEvent(infoStr);
				com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
				logBackup.message = infoStr;
				logBackup.detail = "";
				logBackup.code = -1;
				backupSetEvent.fireLogBackupEvent(logBackup);
				backupSetEvent.fireLogLocalInfoEvent(infoStr);
				// An empty subDir starts the walk at the data directory root.
				backupDir("", isRunFullBackup);
				infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_END");
				backupSetEvent.fireLogInfoEvent(infoStr);
				logBackup = new com.ixdaria.afc.event.LogBackupInfo();
				logBackup.message = infoStr;
				logBackup.detail = "";
				logBackup.code = -1;
				backupSetEvent.fireLogBackupEvent(logBackup);
				backupSetEvent.fireLogLocalInfoEvent(infoStr);
			}
			backupLogs(isRunFullBackup);
		} catch (IOException e) {
			throw new LotusBackupException(e.getMessage(), e);
		} finally {
			backupSetEvent.removeListener(eventListener);
		}
	}

	public void backupDir(String subDir, boolean isRunFullBackup)
	{
		if(stopped)
		{
			return;
		}

		// Skip if a pure subdirectory is equivalent to domino log directory
		if (isLogDir(subDir))
		{
			return;
		}
		// This is the selection path for subDir, not the transaction log directory; for example,
		// subDir "mail" gives "Lotus Domino<sep>Data<sep>mail".
		String logDir = DominoBackupManager.dominoDataPath;
		if (!"".equals(subDir))
		{
			logDir += File.separator + subDir;
		}

		// Absolute path of the subdirectory under the data directory
		String absSubDir = StringUtil.removeTrailing(dataDir, File.separator);
		// A subDir that already starts with a separator is appended as is; any other subDir,
		// including "", gets one separator first.
		absSubDir += subDir.startsWith(File.separator) ? subDir : File.separator + subDir;

		// Skip directories that are neither selected nor on the way to a selection
		boolean includeDir = SelectionUtil.isIncluded(backupSet.getSelectedSources(), absSubDir);
		if (!(backupSet.isSelected(logDir)|| backupSet.hasSelectedChildren(logDir) || includeDir))
		{
			return;
		}

		String absAlternateSubDir = absSubDir;
		// Handling of linked directory before actual backup
		String localSubDir = dirLinks.resolvePath(absAlternateSubDir);
		// When a recorded link covers this directory, its .dir marker is looked for under the link
		// target.
		if (!localSubDir.equals(""))
		{
			absAlternateSubDir = localSubDir;
		}

		// A linked directory is marked by a sibling file with the same path plus ".dir"; for
		// example, "C:\Data\mail" is checked for "C:\Data\mail.dir".
		String dirFileName = absAlternateSubDir + ".dir";
		File dirFile = new File (dirFileName);
		if(dirFile.exists())
		{
			try {
				// An empty .dir file records no link, but it is still backed up below.
				if (dirFile.length() > 0)
				{
					BufferedReader dirReader = new BufferedReader(new FileReader(dirFileName));
					// Only the first line is used, trimmed, as the link target. From here on,
					// resolvePath maps paths under absSubDir to paths under that target.
					localSubDir = dirReader.readLine().trim();
					dirReader.close();
					dirLinks.addLink(absSubDir, localSubDir);
				}
        	} catch (IOException e) {
				backupSetEvent.fireLogErrorEvent("[DominoBackupManager.backupDirLink] Unable to read from: " + dirFileName + " Error=" + e.getMessage());
			}
			try {
				// The .dir file is wrapped in a LotusFile named by its absolute path. backupFile
				// copies it without a selection check because of its dir extension.
				backupFile(new LotusFile(dirFileName, "", "", 0, dirFileName));
			} catch (Exception e) {
				backupSetEvent.fireLogErrorEvent("[DominoBackupManager.backupDirLink] Error=" + e.getMessage());
			}
		}

		// listFiles takes the path relative to the data directory. A null result ends this
		// directory quietly.
		LotusFile[] files = backupManager.listFiles(subDir);
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; ++i)
		{
			// Checked before each entry, so a stop takes effect between files as well as between
			// directories.
			if(stopped)
			{
				return;
			}

			try {
				if(files[i].isDir())
				{
					// The entry's relative path becomes the next subDir.
					backupDir(files[i].getRelativeFilePath(), isRunFullBackup);
				} else {
					// Non-database files are copied, except the ini file, which backupIniFile
					// handles on full runs.
					if (!isDominoFile(files[i]))
					{
						// Check if we are looking at the domino.ini under root directory
						if (!files[i].getFullPath().equals(iniPath))
						{
							backupFile(files[i]);
						}
					} else {
						// Databases are backed up only on full runs.
						if (isRunFullBackup)
						{
							backupDatabase(files[i]);
						}
					}
				}
			} catch (Exception e) {
				// An exception from one entry is logged, and the loop goes on with the next entry.
				backupSetEvent.fireLogErrorEvent("[DominoBackupManager.backupDir] Error=" + e.getMessage());
			}
		}
	}

	/**
	 * Backs up one selected database through the manager's backupDB to a versioned local path,
	 * then reports success, a database that is not logged, or any other result as an error. The
	 * link-resolved dbFile appears only in messages; backupDB still receives the relative path.
	 */
	protected void backupDatabase(LotusFile file)
	{
		if(stopped || file == null || file.isDir())
		{
			return;
		}

		// For example, relative path "mail\a.nsf" gives the selection path "Lotus
		// Domino<sep>Data<sep>mail\a.nsf".
		String logFullPath = new StringBuffer().append(dominoDataPath).append(File.separator).append(file.getRelativeFilePath()).toString();

		// Skip un-selected databases
		if (!backupSet.isSelected(logFullPath))
		{
			return;
		}

		// Create backup directories
		String dstPath = toLocalPath(file.getFullPath());
		File dstFile = new File(dstPath);
		File dstDir = dstFile.getParentFile();
		if (!dstDir.exists())
		{
			try {
				// Remote agents create the directory through the Lotus manager and local runs
				// create it directly. On a LotusExpt the error is logged and this database is
				// skipped.
				if (SystemFlags.isRemoteAgent) {
					this.backupManager.mkdirs(dstDir.getAbsolutePath());
				} else {
					com.ixdaria.afc.util.FileOps.mkdirs(dstDir, true);
				}
			} catch (LotusExpt e) {
				String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR",
															dstDir.getAbsolutePath(), e.getMessage());
				backupSetEvent.fireLogErrorEvent(infoStr);
				com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
				logBackup.message = infoStr;
				logBackup.detail = "";
				logBackup.code = -1;
				backupSetEvent.fireLogBackupEvent(logBackup);
				backupSetEvent.fireLogLocalErrorEvent(infoStr);
				return;
			}
		}

		// Back up
		String dbFile = file.getFullPath();
		// Handling of linked directory before actual backup
		String localDbFile = dirLinks.resolvePath(file.getFullPath());
		if (!localDbFile.equals(""))
		{
			dbFile = localDbFile;
		}
		// Every file in a run is versioned with the same timestamp.
		dstPath = fileNamer.getVersionPath(dstPath, timestamp);
		String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB",dbFile);
		backupSetEvent.fireLogInfoEvent(infoStr);
		com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
		logBackup.message = infoStr;
		logBackup.detail = "";
		logBackup.code = -1;
		backupSetEvent.fireLogBackupEvent(logBackup);
		backupSetEvent.fireLogLocalInfoEvent(infoStr);
		String result = backupManager.backupDB(file.getRelativeFilePath(), dstPath, timestamp);
		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS",dbFile,getServerName());
			backupSetEvent.fireLogInfoEvent(infoStr);
			logBackup = new com.ixdaria.afc.event.LogBackupInfo();
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalInfoEvent(infoStr);
			backupSetEvent.fireLogServerInfoEvent(infoStr);
		}
		else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(result))
		{
			infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED",dbFile,getServerName());
			backupSetEvent.fireLogInfoEvent(infoStr);
			logBackup = new com.ixdaria.afc.event.LogBackupInfo();
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalInfoEvent(infoStr);
			backupSetEvent.fireLogServerInfoEvent(infoStr);
		}
		else
		{
			// This message names the unresolved full path and the raw result string.
			infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR",file.getFullPath(),result);
			backupSetEvent.fireLogErrorEvent(infoStr);
			logBackup = new com.ixdaria.afc.event.LogBackupInfo();
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalErrorEvent(infoStr);
		}
	}

	/**
	 * Copies one non-database file, or a .dir link marker, to a versioned local path. A .dir file
	 * skips the selection check and is copied by absolute path. Other files must be selected; they
	 * are copied from their link target when dirLinks resolves one, and otherwise through copyFile
	 * with the relative path and last-modified time.
	 */
	protected void backupFile(LotusFile file)
	{
		if(stopped || file == null || file.isDir())
		{
			return;
		}

		// Check if the file is subject to be backed up according to the
		// policy selected by the backup set
		if (!file.getFileExtension().toLowerCase().equals("dir"))
		{
			String logFullPath = new StringBuffer().append(dominoDataPath).append(File.separator).append(file.getRelativeFilePath()).toString();
			if (!backupSet.isSelected(logFullPath))
			{
				return;
			}
		}
		String dstPath = toLocalPath(file.getFullPath());
		long fileLastModified = file.getLastModified();
		File dstFile = new File(dstPath);
		File dstDir = dstFile.getParentFile();

		// Create the directory to hold the backed up file
		if( !dstDir.exists())
		{
			// Log the creation of the directory
			com.ixdaria.obc.core.CoreSettings.debug("DominoBackupManager backupFile", "mkdirs " + dstDir.getAbsolutePath());

			try {
				if (SystemFlags.isRemoteAgent) {
					this.backupManager.mkdirs(dstDir.getAbsolutePath());
				} else {
					com.ixdaria.afc.util.FileOps.mkdirs(dstDir, true);
				}
			} catch (LotusExpt e) {
				String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR",
															dstDir.getAbsolutePath(), e.getMessage());
				backupSetEvent.fireLogErrorEvent(infoStr);
				com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
				logBackup.message = infoStr;
				logBackup.detail = "";
				logBackup.code = -1;
				backupSetEvent.fireLogBackupEvent(logBackup);
				backupSetEvent.fireLogLocalErrorEvent(infoStr);
				return;
			}
		}

		// Back up the file
		String fullSrcPath = file.getFullPath();
		dstPath = fileNamer.getVersionPath(dstPath, timestamp);
		String result;

		// Handling of linked directory before actual backup
		if (file.getFileExtension().toLowerCase().equals("dir"))
		{
			String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB",file.getFullPath());
			backupSetEvent.fireLogInfoEvent(infoStr);
			// copyFileAbsolute is used because .dir markers are named by absolute path.
			result = backupManager.copyFileAbsolute(file.getFullPath(), dstPath);
		} else {
			String localFile = dirLinks.resolvePath(file.getFullPath());
			if (!localFile.equals(""))
			{
				String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB",localFile);
				backupSetEvent.fireLogInfoEvent(infoStr);
				result = backupManager.copyFileAbsolute(localFile, dstPath);
				// fullSrcPath switches to the link target, so the result message names the file
				// actually read.
				fullSrcPath = localFile;
			} else {
				String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB",file.getFullPath());
				backupSetEvent.fireLogInfoEvent(infoStr);
				result = backupManager.copyFile(file.getRelativeFilePath(), dstPath, fileLastModified);
			}
		}

		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_COPY_FILE_SUCCESS",fullSrcPath,getServerName());
			backupSetEvent.fireLogInfoEvent(infoStr);
			com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalInfoEvent(infoStr);
			backupSetEvent.fireLogServerInfoEvent(infoStr);
		}
		else
		{
			// The failure message carries the result code after it is passed through
			// getErrorMessage.
			String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR",fullSrcPath,getServerName(),getErrorMessage(result));
			backupSetEvent.fireLogErrorEvent(infoStr);
			com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalErrorEvent(infoStr);
		}
	}

	/**
	 * On a full run, the log versions that listVersions returns for this timestamp in the local
	 * log directory are first renamed to the version for timestamp - 1. Then, unless stopped, the
	 * transaction log directory is made to exist and spoolArchiveLogs writes archived logs there
	 * under this run's version prefix.
	 */
	protected void backupLogs(boolean isRunFullBackup)
	{
		// Archive old log files
		if (isRunFullBackup)
		{
			String oldLogDirPath = toLocalPath(getTransactionLogDir());
			File oldLogDir = new File(oldLogDirPath);
			Collection oldLogs = fileNamer.listVersions(oldLogDir, timestamp);
			Iterator itr = oldLogs.iterator();
			while(itr.hasNext())
			{
				com.ixdaria.afc.util.VersionedFile oldLog = (com.ixdaria.afc.util.VersionedFile)itr.next();
				try {
					fileNamer.renameVersion(oldLog.getPath(), timestamp - 1);
				} catch(java.io.IOException e)
				{
					String errStr = e.getMessage();
					// A failed rename is logged and the remaining logs are still renamed.
					backupSetEvent.fireLogErrorEvent(errStr);
					com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
					logBackup.message = errStr;
					logBackup.detail = "";
					logBackup.code = -1;
					backupSetEvent.fireLogBackupEvent(logBackup);
					backupSetEvent.fireLogLocalErrorEvent(errStr);
				}
			}
		}

		// Checked after the rename pass, so a stop still keeps the renames already done but skips
		// spooling.
		if (stopped)
		{
			return;
		}

		// Ensure log destination exists
		File dstDir = new File(this.normalizedLogDir);
		if (!com.ixdaria.afc.util.FileOps.exists(dstDir))
		{
			try {
				if (SystemFlags.isRemoteAgent) {
					this.backupManager.mkdirs(dstDir.getAbsolutePath());
				} else {
					com.ixdaria.afc.util.FileOps.mkdirs(dstDir, true);
				}
			} catch (LotusExpt e) {
				String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR",
															dstDir.getAbsolutePath(), e.getMessage());
				backupSetEvent.fireLogErrorEvent(infoStr);
				com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
				logBackup.message = infoStr;
				logBackup.detail = "";
				logBackup.code = -1;
				backupSetEvent.fireLogBackupEvent(logBackup);
				backupSetEvent.fireLogLocalErrorEvent(infoStr);
				return;
			}
		}

		// Archive log files
		String filePrefix = fileNamer.getVersionPrefix(this.timestamp);
		String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_START");
		backupSetEvent.fireLogInfoEvent(infoStr);
		// This single LogBackupInfo is reused for the result event below, with its fields
		// overwritten.
		com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
		logBackup.message = infoStr;
		logBackup.detail = "";
		logBackup.code = -1;
		backupSetEvent.fireLogBackupEvent(logBackup);
		backupSetEvent.fireLogLocalInfoEvent(infoStr);
		backupSetEvent.fireLogServerInfoEvent(infoStr);
		String result = backupManager.spoolArchiveLogs(this.normalizedLogDir, filePrefix);

		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS",this.normalizedLogDir);
			backupSetEvent.fireLogInfoEvent(infoStr);
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalInfoEvent(infoStr);
			backupSetEvent.fireLogServerInfoEvent(infoStr);
		}
		else if ("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(result))
		{
			infoStr = Messages.getMessage("BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE");
			backupSetEvent.fireLogErrorEvent(infoStr);
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalErrorEvent(infoStr);
		}
		else
		{
			infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE", getErrorMessage(result));
			backupSetEvent.fireLogErrorEvent(infoStr);
			logBackup.message = infoStr;
			logBackup.detail = "";
			logBackup.code = -1;
			backupSetEvent.fireLogBackupEvent(logBackup);
			backupSetEvent.fireLogLocalErrorEvent(infoStr);
		}
	}

	/**
	 * Copies the file at iniPath with FileOps.copy to a versioned local path. It is skipped when
	 * stopped or when no ini path was given. The start message shows the destination before
	 * versioning.
	 */
	protected void backupIniFile()
	{
		if (stopped)
		{
			return;
		}

		// Skip if no domino.ini path was given
		if ("".equals(this.iniPath))
		{
			return;
		}

		// Create backup directories
		String dstPath = toLocalPath(this.iniPath);
		String infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_START", dstPath);
		backupSetEvent.fireLogInfoEvent(infoStr);
		com.ixdaria.afc.event.LogBackupInfo logBackup = new com.ixdaria.afc.event.LogBackupInfo();
		logBackup.message = infoStr;
		logBackup.detail = "";
		logBackup.code = -1;
		backupSetEvent.fireLogBackupEvent(logBackup);
		backupSetEvent.fireLogLocalInfoEvent(infoStr);

		File dstFile = new File(dstPath);
		File dstDir = dstFile.getParentFile();
		if (!com.ixdaria.afc.util.FileOps.exists(dstDir))
		{
			try {
				if (SystemFlags.isRemoteAgent) {
					this.backupManager.mkdirs(dstDir.getAbsolutePath());
				} else {
					com.ixdaria.afc.util.FileOps.mkdirs(dstDir, true);
				}
			} catch (LotusExpt e) {
				infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR",
														dstDir.getAbsolutePath(), e.getMessage());
				backupSetEvent.fireLogErrorEvent(infoStr);
				logBackup = new com.ixdaria.afc.event.LogBackupInfo();
				logBackup.message = infoStr;
				logBackup.detail = "";
				logBackup.code = -1;
				backupSetEvent.fireLogBackupEvent(logBackup);
				backupSetEvent.fireLogLocalErrorEvent(infoStr);
				return;
			}
		}

		// Back up
		dstPath = fileNamer.getVersionPath(dstPath, timestamp);
		com.ixdaria.afc.util.FileOps.copy(this.iniPath, dstPath);

		infoStr = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END");
		backupSetEvent.fireLogInfoEvent(infoStr);
		// The LogBackupInfo from the start event is reused here; the mkdirs failure branch
		// replaces it but then returns.
		logBackup.message = infoStr;
		logBackup.detail = "";
		logBackup.code = -1;
		backupSetEvent.fireLogBackupEvent(logBackup);
		backupSetEvent.fireLogLocalInfoEvent(infoStr);
	}

	/**
	 * Static setter that returns the value just stored.
	 */
	static boolean setStopped(boolean stopped)
	{
		return DominoBackupManager.stopped = stopped;
	}

	/**
	 * Classifies by extension only.
	 */
	public static boolean isDominoFile(LotusFile file)
	{
		return isDominoExtension(file.getFileExtension());
	}

	public static boolean isDominoExtension(String extension)
	{
		// A null extension throws NullPointerException from toLowerCase.
		return dbExtensionList.contains(extension.toLowerCase());
	}

	/**
	 * Compares the File built from dataDir plus subDir with the File for transLogDir. File.equals
	 * compares pathnames, not the directories on disk; for example, dataDir "D:\Data" with subDir
	 * "logdir" matches transLogDir "D:\Data\logdir". A null subDir is never the log directory.
	 */
	protected boolean isLogDir(String subDir)
	{
		if (subDir == null)
		{
			return false;
		} else {
			if ((new File(dataDir, subDir)).equals(new File(transLogDir)))
			{
				return true;
			}
		}
		return false;
	}

	public String getTransactionLogDir()
	{
		// Asks the manager on each call instead of reading the cached transLogDir.
		return backupManager.getTransactionLogDir();
	}
}
