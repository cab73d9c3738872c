package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.FilterRule;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Backup process of a Lotus Notes backup set. Database files (*.box, *.nsf, *.ntf) under the Data directory are backed up
 * through the Lotus backup manager, all other files are copied.
 */
public class LotusNotesBackup2 extends BaseBackupTask2
{
	/**
	 * Prefix of every selection key. A path relative to Data, e.g. "mail/a.nsf", is checked as
	 * "Lotus Notes/Data/mail/a.nsf" on a '/' platform.
	 */
	public static final String DATA_DIR_PATH = new StringBuffer().append("Lotus Notes").append(File.separator).append("Data").toString();

	/**
	 * Lower-case and without the dot. isDatabaseExtension lower-cases its input before the lookup,
	 * so "NSF" matches as well.
	 */
	public static final String[] DATABASE_EXTENSIONS      = new String[] { "box", "nsf", "ntf" };
	public static final List     DATABASE_EXTENSION_LIST  = Arrays.asList(DATABASE_EXTENSIONS);

	/**
	 * Added at the start of backup() and removed in its finally block. Its callbacks only set the
	 * static interrupted flag.
	 */
	private com.ixdaria.afc.event.BackupEventListener eventListener = new LotusNotesEventListener(this);

	// for user cancellation
	private static boolean interrupted = false;

	// =============================================================================================
	// protected member variables - start
	// =============================================================================================
	// the absolute path to the ini file
	protected String iniFilePath = "";

	// the full path to the Data directory that contains all databases
	protected String dataDirPath = "";

	// the relative path of the Data dir
	protected String dataDirRelativePath = "";

	// the full path to the directory that contains the transaction logs
	protected String transactionLogDirPath = "";

	// the relative path of the transaction log dir
	protected String transactionLogDirRelativePath = "";

	// backup time of this backup set
	protected long backupTime;

	// =============================================================================================
	// private member variables - start
	// =============================================================================================
	private BackupSetEvent backupSetEvent;

	private BackupSet backupSetSettings;

	private com.ixdaria.afc.util.BackupPathGenerator pathHelper = new com.ixdaria.afc.util.BackupPathGenerator();

	private com.ixdaria.afc.lotus.LotusBackupManager lotusBackupManager;

	/**
	 * Instance initializer.
	 * @param sessionId identifies the job session
	 * @param backupTime backup timestamp of this backup set
	 * @param iniFilePath the path of the ini file
	 * @param backupSetSettings backup set settings
	 * @param backupSetEvent listeners
	 * @param appCtx the static dependencies of this instance
	 * @throws com.ixdaria.afc.lotus.LotusExpt if the Notes manager cannot be obtained
	 */
	public LotusNotesBackup2(String sessionId, long backupTime, String iniFilePath, BackupSet backupSetSettings, BackupSetEvent backupSetEvent, AppContext appCtx) throws com.ixdaria.afc.lotus.LotusExpt
	{
		super(sessionId);
		this.backupSetEvent = backupSetEvent;
		this.backupTime = backupTime;
		this.iniFilePath = iniFilePath;
		this.backupSetSettings = backupSetSettings;
		// The manager must exist before the path fields below, because both the Data and the
		// transaction log directories come from it. A LotusExpt here means no instance is created.
		this.lotusBackupManager = com.ixdaria.afc.lotus.LotusBackupManager.getNotesManager(backupSetSettings.getEncodingName(), appCtx.getHomeDir().getAbsolutePath());

		dataDirPath = this.lotusBackupManager.getDataDir();
		dataDirRelativePath = toRelativePath(dataDirPath);

		transactionLogDirPath = getTransactionLogDir();
		transactionLogDirRelativePath = toRelativePath(transactionLogDirPath);
	}

	/**
	 * Delete the corresponding temporary directory used for previous backups if it exists on the file system.
	 * @param kb passed on to the directory deletion
	 */
	public void deleteTempDir(long kb)
	{
		String dirName = getTempDirPath();
		// A null or empty temp path deletes nothing.
		if (dirName != null && !"".equals(dirName))
		{
			File dir = new File(dirName);
			FileOps.deleteDir(dir, kb, false);
		}
	}

	/** 
	 * BackupSet backup process which is also the main method is this class. It performs database backup and file backup using the 
	 * Lotus backup manager. 
	 * 
	 * @param isDatabaseBackup is true if and only if Lotus Notes database backup to be performed
	 *    
	 */
	public void backup(boolean isDatabaseBackup) throws BackupException2
	{
		// The flag is static and shared by every instance, so it is reset here. Otherwise a cancel
		// left over from an earlier run would end this one at once.
		interrupted = false;
		// The finally block removes this listener, so it receives events only while this backup
		// runs, even when an IOException ends it.
		backupSetEvent.addListener(eventListener);

		try
		{
			// The ini file is handled first and on its own. The directory walk skips any file
			// whose full path equals iniFilePath.
			backupIniFile();

			String msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_BACKUP_UPDATED_START", getBackupSetName());
			backupSetEvent.fireLogInfoEvent(msg1);
			backupSetEvent.fireLogLocalInfoEvent(msg1);
			com.ixdaria.afc.event.BackupLogEvent logEvent = new com.ixdaria.afc.event.BackupLogEvent();
			logEvent.message = msg1;
			logEvent.detail = "";
			logEvent.code = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);

			// "" starts the walk at the Data directory itself.
			backupDirectory("", isDatabaseBackup);

			String msg2 = BackupMessages.getMessage("BS_LOTUS_NOTES_BACKUP_UPDATED_END");
			backupSetEvent.fireLogInfoEvent(msg2);
		}
		catch (IOException e)
		{
			// Only the IOException from the ini copy is wrapped here. Database and file results in
			// the walk are logged and never abort it.
			throw new BackupException2(e.getMessage(), e);
		}
		finally
		{
			backupSetEvent.removeListener(eventListener);
		}
	}

	// =============================================================================================
	// utility methods - start
	// =============================================================================================
	/**
	 * Backup the contents of the specified directory inclusively.
	 * 
	 * @param relativePath the directory to backup, relative to the Data directory
	 * 
	 * @param backupDatabases true if databases to be backedup, false if other files
	 */
	public void backupDirectory(String relativePath, boolean backupDatabases)
	{
		// user stops backup
		if (interrupted)
			return;

		// skip the transaction log directory
		if (isTransactionLogDir(relativePath))
			return;

		// This is the key for the selection checks. "" gives just the prefix; "mail" gives "Lotus
		// Notes/Data/mail".
		String relPath = DATA_DIR_PATH;
		if (!"".equals(relativePath))
			relPath += File.separator + relativePath;

		// The trailing separator is trimmed so the join below does not double it. With
		// relativePath "" the full path ends in exactly one separator.
		String dataDirPath2 = com.ixdaria.afc.util.StringUtil.trimEnd(dataDirPath, File.separator);
		String fullPath = dataDirPath2 + File.separator + relativePath; // full path

		// A directory is entered if any of the three checks passes. Files inside still need their
		// own exact selection before they are backed up.
		boolean inFilter = FilterRule.matchesAnyPath(backupSetSettings.getSelectionFilters(), fullPath);

		// check whether this directory should be backedup
		boolean isBackedup = backupSetSettings.isSelectedPath(relPath) || backupSetSettings.isIncludedPath(relPath) || inFilter;

		if (!isBackedup)
			return;

		// A null listing ends this directory without a message.
		LotusFile[] files = lotusBackupManager.listFiles(relativePath);

		// nothing need to be backup
		if (files == null)
			return;

		// The flag is checked again for each entry, so a cancel stops mid-directory. Other files
		// are copied in both modes; database files are backed up only when backupDatabases is
		// true.
		for (int i = 0; i < files.length; i++)
		{
			// user stops backup
			if (interrupted)
				return;

			// directory
			if (files[i].isDir())
				backupDirectory(files[i].getRelativeFilePath(), backupDatabases);
			// file
			else if (!isDatabaseFile(files[i])) // other type of file
			{
				// skip the ini file, it is backed up separately
				if (!files[i].getFullPath().equals(iniFilePath))
					copyFile(files[i]);
			}
			else if (backupDatabases) // this is database file and databases need to be backedup
				backupDatabase(files[i]);
		}
	}

	/**
	 * Backup the specified database file.
	 * 
	 * @param file the database file to backup
	 */
	protected void backupDatabase(LotusFile file)
	{
		if (interrupted)
			return;

		// A null argument or a directory is ignored.
		if (file != null && !file.isDir())
		{
			// check whether this file should be backedup
			String relFilePath = DATA_DIR_PATH + File.separator + file.getRelativeFilePath();

			// Only an exact selection counts here. The include and filter rules used for
			// directories do not apply to single files.
			boolean isBackedup = backupSetSettings.isSelectedPath(relFilePath);

			if (!isBackedup)
				return;

			// convert the file full path to backup path
			String tempDirname = toTempPath(file.getFullPath());

			// The parent directory of the temp path is created before the final name is generated.
			File tempDir = new File(tempDirname).getParentFile();
			if (!tempDir.exists())
				FileOps.createDirs(tempDir, true);

			// The final name is derived from the temp path and backupTime, so every file of one
			// run uses the same time.
			tempDirname = pathHelper.generate(tempDirname, backupTime);
			new File(tempDirname);

			// start the database backup
			String msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_START_BACKUP_DB", file.getFullPath());
			backupSetEvent.fireLogInfoEvent(msg1);
			backupSetEvent.fireLogLocalInfoEvent(msg1);
			// One event object carries both the start message and the outcome message.
			com.ixdaria.afc.event.BackupLogEvent logEvent = new com.ixdaria.afc.event.BackupLogEvent();
			logEvent.message = msg1;
			logEvent.detail = "";
			logEvent.code = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);

			// The outcome is returned as a code string, not thrown.
			String result = lotusBackupManager.backupDB(file.getRelativeFilePath(), tempDirname, backupTime);

			// successfully backup
			if ("AFC_LOTUS_SUCCESS".equals(result))
			{
				msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS", file.getFullPath());
				backupSetEvent.fireLogInfoEvent(msg1);
				backupSetEvent.fireLogLocalInfoEvent(msg1);
				logEvent.message = msg1;
				logEvent.detail = "";
				logEvent.code = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
				backupSetEvent.fireLogServerInfoEvent(msg1);
			}
			// database is not enabled logging
			else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(result))
			{
				// A database without transaction logging is reported as info, not as an error, and
				// it is also sent to the server log.
				msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED", file.getFullPath(), getBackupSetName());
				backupSetEvent.fireLogInfoEvent(msg1);
				backupSetEvent.fireLogLocalInfoEvent(msg1);
				logEvent.message = msg1;
				logEvent.detail = "";
				logEvent.code = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
				backupSetEvent.fireLogServerInfoEvent(msg1);
			}
			// unknown result but not success
			else
			{
				// Any other code, null included, goes to the error logs only, not to the server
				// log. The walk carries on.
				msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR", file.getFullPath(), getErrorMessage(result));
				backupSetEvent.fireLogErrorEvent(msg1);
				backupSetEvent.fireLogLocalErrorEvent(msg1);
				logEvent.message = msg1;
				logEvent.detail = "";
				logEvent.code = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
			}
		}
	}

	/**
	 * Backup the specified file.
	 * 
	 * @param file the file to backup
	 */
	protected void copyFile(LotusFile file)
	{
		if (interrupted)
			return;

		if (file != null && !file.isDir())
		{
			// check whether this file should be backedup
			String relFilePath = DATA_DIR_PATH + File.separator + file.getRelativeFilePath();
			boolean isBackedup = backupSetSettings.isSelectedPath(relFilePath);

			if (!isBackedup)
				return;

			// convert the file full path to backup path
			String tempFileName = toTempPath(file.getFullPath());
			// The source modification time is handed to the manager together with the copy.
			long lastModTime = file.getLastModified();

			File tempDir = new File(tempFileName).getParentFile();
			if (!tempDir.exists())
				FileOps.createDirs(tempDir, true);
				
			tempFileName = pathHelper.generate(tempFileName, backupTime);

			// start the file backup
			String msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_START_BACKUP_DB", file.getFullPath());
			backupSetEvent.fireLogInfoEvent(msg1);
			backupSetEvent.fireLogLocalInfoEvent(msg1);
			com.ixdaria.afc.event.BackupLogEvent logEvent = new com.ixdaria.afc.event.BackupLogEvent();
			logEvent.message = msg1;
			logEvent.detail = "";
			logEvent.code = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
			// The manager copies the file by its path relative to Data.
			String result = lotusBackupManager.copyFile(file.getRelativeFilePath(), tempFileName, lastModTime);

			// successfully backup
			if ("AFC_LOTUS_SUCCESS".equals(result))
			{
				msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_COPY_FILE_SUCCESS", file.getFullPath());
				backupSetEvent.fireLogInfoEvent(msg1);
				backupSetEvent.fireLogLocalInfoEvent(msg1);
				logEvent.message = msg1;
				logEvent.detail = "";
				logEvent.code = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
				backupSetEvent.fireLogServerInfoEvent(msg1);
			}
			// copy failed
			else
			{
				// A failed copy is logged as an error and the walk carries on.
				msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR", file.getFullPath(), getBackupSetName(), getErrorMessage(result));
				backupSetEvent.fireLogErrorEvent(msg1);
				backupSetEvent.fireLogLocalErrorEvent(msg1);
				logEvent.message = msg1;
				logEvent.detail = "";
				logEvent.code = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
			}
		}
	}

	/**
	 * Backup the ini file.
	 */
	protected void backupIniFile() throws IOException
	{
		// The ini file has no selection check; a non-empty iniFilePath is always copied unless the
		// backup is interrupted.
		if (interrupted)
			return;

		// no ini file to backup
		if ("".equals(iniFilePath))
			return;

		// convert the backup path
		String tempFileName = toTempPath(iniFilePath);

		// The message shows the temp path, not the source path.
		String msg1 = BackupMessages.getMessage("BS_LOTUS_NOTES_BACKUP_INI_START", tempFileName);
		backupSetEvent.fireLogInfoEvent(msg1);
		backupSetEvent.fireLogLocalInfoEvent(msg1);
		com.ixdaria.afc.event.BackupLogEvent logEvent = new com.ixdaria.afc.event.BackupLogEvent();
		logEvent.message = msg1;
		logEvent.detail = "";
		logEvent.code = -1;
		backupSetEvent.fireLogBackupEvent(logEvent);

		File tempDir = new File(tempFileName).getParentFile();
		if (!tempDir.exists())
			FileOps.createDirs(tempDir, true);
			
		tempFileName = pathHelper.generate(tempFileName, backupTime);

		// An IOException from this copy propagates to backup(), which wraps it in
		// BackupException2.
		FileOps.copyFile(iniFilePath, tempFileName);
		String msg2 = BackupMessages.getMessage("BS_LOTUS_NOTES_BACKUP_INI_END");
		backupSetEvent.fireLogInfoEvent(msg2);
		backupSetEvent.fireLogLocalInfoEvent(msg2);
		logEvent.message = msg2;
		logEvent.detail = "";
		logEvent.code = -1;
		backupSetEvent.fireLogBackupEvent(logEvent);
	}

	/**
	 * Checks if a Lotus File is a Lotus Notes database file.
	 * 
	 * @param f
	 *            is a Lotus File
	 * 
	 * @return true if is a database file, otherwise false
	 */
	public static boolean isDatabaseFile(LotusFile f)
	{
		// f must not be null.
		return isDatabaseExtension(f.getFileExtension());
	}

	/**
	 * Checks if a string is a database extension.
	 * 
	 * @param extStr must be a string of extension
	 *
	 * @return true if extStr is a database extension, otherwise false
	 */
	public static boolean isDatabaseExtension(String extStr)
	{
		// extStr must not be null. "nsf" and "NSF" match; "" does not.
		return DATABASE_EXTENSION_LIST.contains(extStr.toLowerCase());
	}

	/**
	 * Method to check whether the specified directory is the Transaction Logs folder.
	 * 
	 * @param relativePath is a directory path relative to the Data directory
	 * 
	 * @return true if relativePath is the transaction log directory, otherwise false
	 */
	protected boolean isTransactionLogDir(String relativePath)
	{
		if (relativePath == null)
			return false;

		// File.equals compares the paths as given. Links and ".." are not resolved, so the same
		// directory written another way is not skipped.
		if ((new File(dataDirPath, relativePath)).equals(new File(transactionLogDirPath)))
			return true;

		return false;
	}

	/**
	 * Get & return the transaction log directory
	 */
	public String getTransactionLogDir()
	{

		return lotusBackupManager.getTransactionLogDir();
	}

	/**
	 * Sets the user cancellation flag.
	 */
	static boolean setInterrupted(boolean interrupted)
	{
		// Static, so it affects every instance in this JVM. It returns the value that was set.
		LotusNotesBackup2.interrupted = interrupted;
		return interrupted;
	}
}
