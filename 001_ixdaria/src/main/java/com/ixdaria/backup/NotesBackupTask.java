package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetListener;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.TempPathGenerator;
import com.ixdaria.obc.core.JobContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * <b>Lotus Notes Backup Task</b>
 * <p>
 */
public class NotesBackupTask extends NamedBackupTask
{
	/**
	 * Prefix for paths checked against the backup settings; with "/" as separator, relative path
	 * "mail/a.nsf" becomes "Lotus Notes/Data/mail/a.nsf".
	 */
	final public static String NOTES_DATA_DIR = "Lotus Notes" + File.separator + "Data";
	/**
	 * Kept lower case because hasNotesExtension lower-cases its input before the lookup.
	 */
	final public static String[] DB_EXTENSIONS = { "box", "nsf", "ntf" };

	/**
	 * Fixed-size view backed by DB_EXTENSIONS, so writes to the array show up here.
	 */
	final public static List DB_EXTENSION_LIST = Arrays.asList(DB_EXTENSIONS);

	private BackupSetListener listener = new NotesBackupListener(this);

	/**
	 * Static, so one stop event halts every instance, and each runBackup call clears it for all of
	 * them.
	 */
	private static boolean aborted = false;

	protected String iniPath = ""; // The full path of the ini file, empty when not set.
	protected String dataDirPath = ""; // The full path of the data directory.
	protected String dataDirName = ""; // The name of the data directory.
	protected String transactionLogDirPath = ""; // The full path of the transaction log directory.
	protected String transactionLogName = ""; // The name of the transaction log directory

	protected long backupTime;

	private BackupSetEvent backupEvent;
	private BackupSetInfo backupSettings;
	private TempPathGenerator tempPathGenerator = new TempPathGenerator();

	/**
	 * Domino manager component
	 */
	private LotusBackupManager notesManager;

	public NotesBackupTask(String name, long backupTime, String iniPath, BackupSetInfo backupSettings, BackupSetEvent event, JobContext jobContext) throws LotusExpt
	{

		super(name);

		this.backupEvent = event;
		this.backupTime = backupTime;
		this.iniPath = iniPath;
		this.backupSettings = backupSettings;
		// The manager must exist before the data and transaction log paths below are read from it.
		notesManager = LotusBackupManager.getNotesManager(backupSettings.getLotusDir(), jobContext.getHomeDir().getAbsolutePath());
		dataDirPath = notesManager.getDataDir();
		dataDirName = getNameOf(dataDirPath);
		transactionLogDirPath = getTransactionLogDir();
		transactionLogName = getNameOf(transactionLogDirPath);
	}

	protected LotusBackupManager getNotesManager()
	{
		return notesManager;
	}

	/**
	 * Cleans up the directory returned by getDataDirPath().
	 *
	 * @param timeLimit long the time limit passed to the cleanup
	 */
	public void cleanupDataDir(long timeLimit)
	{
		String s_dataDir = getDataDirPath();
		// No data directory means there is nothing to clean.
		if (s_dataDir == null || "".equals(s_dataDir))
			return;
		com.ixdaria.afc.util.FileOps.cleanup(new File(s_dataDir), timeLimit, false);
	}

	/**
	 * To perform a complete backup of the backup set.
	 *
	 * @param backupDbs boolean When true, Domino databases will be backed up by using the backupDB Domino APIs call.
	 *                  When false, databases are skipped.
	 */
	public void runBackup(boolean backupDbs) throws BackupException
	{
		// Clear a stop left over from an earlier run before the listener is attached.
		setAborted(false);
		backupEvent.addListener(listener);
		try
		{
			// The ini file goes first, so the directory walk can skip it by full path.
			backupIniFile();

			String s_msg = Messages.getMessage("BS_LOTUS_NOTES_BACKUP_UPDATED_START", getDisplayName());
			backupEvent.fireLogInfoEvent(s_msg);
			backupEvent.fireLogLocalInfoEvent(s_msg);
			BackupLogEntry updateEvent = new BackupLogEntry();
			updateEvent.message = s_msg;
			updateEvent.detail = "";
			updateEvent.code = -1;
			backupEvent.fireLogBackupEvent(updateEvent);

			// top level backup
			backupDir("", backupDbs);

			String s_msg2 = Messages.getMessage("BS_LOTUS_NOTES_BACKUP_UPDATED_END");
			backupEvent.fireLogInfoEvent(s_msg2);
		}
		catch(IOException e)
		{
			throw new BackupException(e.getMessage(), e);
		}
		finally
		{
			// Detach even on failure so this listener does not react to later events on the same
			// BackupSetEvent.
			backupEvent.removeListener(listener);
		}
	}

	/**
	 * Backup Directory
	 */
	public void backupDir(String parentPath, boolean backupDbs)
	{

		// Checked on entry and again for each entry, so a stop ends the whole recursive walk
		// promptly.
		if (aborted)
			return;

		// The transaction log directory and everything below it is never walked.
		if (isTransactionLogDir(parentPath))
			return;

		String s_dirPath = NOTES_DATA_DIR;
		if (!"".equals(parentPath))
			s_dirPath += File.separator + parentPath;
		// Trimming first turns "/data/" plus "mail" into "/data/mail", not "/data//mail"; at top
		// level the result keeps one trailing separator.
		String s_checkPath = StringUtil.trimTrailing(dataDirPath, File.separator);
		s_checkPath += File.separator + parentPath;
		boolean skip = PathFilter.isSkipped(backupSettings.getRootDir(), s_checkPath);

		// The directory is walked if any of the three checks passes; each file is checked again in
		// copyFile or backupDb.
		boolean ok = backupSettings.isIncluded(s_dirPath) || backupSettings.isDirIncluded(s_dirPath) || skip;

		if (!ok)
			return;

		LotusFile[] fileList = notesManager.listFiles(parentPath);
		// A null listing is treated like an empty directory.
		if (fileList == null)
			return;

		for(int i = 0; i < fileList.length; i++)
		{

			if (aborted)
				return;

			if (fileList[i].isDir())
			{
				backupDir(fileList[i].getRelativeFilePath(), backupDbs);
			}
			else
			{ // I. a file
				// Non-database files are copied, except the ini file already saved by
				// backupIniFile (exact string match). Database files are handled only when
				// backupDbs is true; otherwise they are neither backed up nor copied.
				if (!isNotesDb(fileList[i]))
				{
					// Won't copy ini file during listing files
					if (!fileList[i].getFullPath().equals(iniPath))
					{
						copyFile(fileList[i]);
					}
				}
				else if (backupDbs)
				{
					// II. a database
					backupDb(fileList[i]);
				}
			}
		} // end of for
	}

	/**
	 * Backup the databases.
	 *
	 * @param dbFile the Database to be backed up.
	 */
	protected void backupDb(LotusFile dbFile)
	{
		if (aborted)
			return;

		if (dbFile == null || dbFile.isDir())
			return;

		String s_relativePath = NOTES_DATA_DIR + File.separator + dbFile.getRelativeFilePath();
		// Only the file rule applies here, not isDirIncluded.
		if (!backupSettings.isIncluded(s_relativePath))
			return;

		// Do backup.

		String s_targetPath;
		String s_tempPath;
		s_targetPath = toBackupPath(dbFile.getFullPath());

		// step1: prepare the log Parent Dir
		File f_targetPath = new File(s_targetPath);
		File f_targetPathParent = f_targetPath.getParentFile();
		// A failure to create the parent skips only this database; the walk goes on with the next
		// entry.
		if (!f_targetPathParent.exists())
		{
			try
			{
				// Only LotusExpt is caught from either way of creating the directory.
				if (SystemFlags.useLotusMkdirs)
					notesManager.mkdirs(f_targetPathParent.getAbsolutePath());
				else
					com.ixdaria.afc.util.FileOps.mkdirs(f_targetPathParent, true);
			}
			catch(LotusExpt e)
			{
				String s_msg = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", f_targetPathParent.getAbsolutePath(), e.getMessage());
				backupEvent.fireLogErrorEvent(s_msg);
				BackupLogEntry updateEvent = new BackupLogEntry();
				updateEvent.message = s_msg;
				updateEvent.detail = "";
				updateEvent.code = -1;
				backupEvent.fireLogBackupEvent(updateEvent);
				backupEvent.fireLogLocalErrorEvent(s_msg);
				return;
			}
		}

		// step2: prepare the temp path of the database backup.

		s_tempPath = tempPathGenerator.getTempPath(s_targetPath, backupTime);

		// step3: set the start backup message
		String st_msg = Messages.getMessage("BS_LOTUS_NOTES_START_BACKUP_DB", dbFile.getFullPath());
		backupEvent.fireLogInfoEvent(st_msg);
		backupEvent.fireLogLocalInfoEvent(st_msg);
		// This entry is reused for the completion message below.
		BackupLogEntry updateEvent = new BackupLogEntry();
		updateEvent.message = st_msg;
		updateEvent.detail = "";
		updateEvent.code = -1;
		backupEvent.fireLogBackupEvent(updateEvent);

		// step4: start do letusDomino api backup on the database

		String s_errCode = notesManager.backupDB(dbFile.getRelativeFilePath(), s_tempPath, backupTime);
		String s_msg;
		if ("AFC_LOTUS_SUCCESS".equals(s_errCode))
		{
			s_msg = Messages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS", dbFile.getFullPath());
			backupEvent.fireLogInfoEvent(s_msg);
			backupEvent.fireLogLocalInfoEvent(s_msg);
			updateEvent.message = s_msg;
			updateEvent.detail = "";
			updateEvent.code = -1;
			backupEvent.fireLogBackupEvent(updateEvent);
			// Log the success message to server
			backupEvent.fireLogServerInfoEvent(s_msg);
		}
		else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(s_errCode))
		{
			// A database that is not logged counts as information, not an error, and is still
			// reported to the server.
			s_msg = Messages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED", dbFile.getFullPath(), getDisplayName());
			backupEvent.fireLogInfoEvent(s_msg);
			backupEvent.fireLogLocalInfoEvent(s_msg);
			updateEvent.message = s_msg;
			updateEvent.detail = "";
			updateEvent.code = -1;
			backupEvent.fireLogBackupEvent(updateEvent);
			// Log the message to server
			backupEvent.fireLogServerInfoEvent(s_msg);
		}
		else
		{
			// Failures go to the local and backup logs only; nothing is sent to the server.
			s_msg = Messages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR", dbFile.getFullPath(), getErrorText(s_errCode));
			backupEvent.fireLogErrorEvent(s_msg);
			backupEvent.fireLogLocalErrorEvent(s_msg);
			updateEvent.message = s_msg;
			updateEvent.detail = "";
			updateEvent.code = -1;
			backupEvent.fireLogBackupEvent(updateEvent);
		}
	}

	/**
	 * Copy the file to temp dir.
	 *
	 * @param xfile the file to be copied
	 */
	protected void copyFile(LotusFile xfile)
	{
		if (aborted)
			return;

		if (xfile == null || xfile.isDir())
			return;

		String s_relativePath = NOTES_DATA_DIR + File.separator + xfile.getRelativeFilePath();
		if (!backupSettings.isIncluded(s_relativePath))
			return;

		// step1: prepare the file Parent Dir
		String s_targetPath = toBackupPath(xfile.getFullPath());
		// The source modification time is passed along with the copy.
		long lastModified = xfile.getLastModified();

		File f_targetPath = new File(s_targetPath);
		File f_targetPathParent = f_targetPath.getParentFile();
		if (!f_targetPathParent.exists())
		{
			try
			{
				if (SystemFlags.useLotusMkdirs)
					notesManager.mkdirs(f_targetPathParent.getAbsolutePath());
				else
					com.ixdaria.afc.util.FileOps.mkdirs(f_targetPathParent, true);
			}
			catch(LotusExpt e)
			{
				String s_msg = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", f_targetPathParent.getAbsolutePath(), e.getMessage());
				backupEvent.fireLogErrorEvent(s_msg);
				BackupLogEntry updateEvent = new BackupLogEntry();
				updateEvent.message = s_msg;
				updateEvent.detail = "";
				updateEvent.code = -1;
				backupEvent.fireLogBackupEvent(updateEvent);
				backupEvent.fireLogLocalErrorEvent(s_msg);
				return;
			}
		}

		// step2: backup the file
		String s_tempPath = tempPathGenerator.getTempPath(s_targetPath, backupTime);
		// Backup message
		String st_msg = Messages.getMessage("BS_LOTUS_NOTES_START_BACKUP_DB", xfile.getFullPath());
		backupEvent.fireLogInfoEvent(st_msg);
		backupEvent.fireLogLocalInfoEvent(st_msg);
		BackupLogEntry updateEvent = new BackupLogEntry();
		updateEvent.message = st_msg;
		updateEvent.detail = "";
		updateEvent.code = -1;
		backupEvent.fireLogBackupEvent(updateEvent);

		String s_errCode = notesManager.copyFile(xfile.getRelativeFilePath(), s_tempPath, lastModified);
		String s_msg;
		if ("AFC_LOTUS_SUCCESS".equals(s_errCode))
		{
			s_msg = Messages.getMessage("BS_LOTUS_NOTES_COPY_FILE_SUCCESS", xfile.getFullPath());
			backupEvent.fireLogInfoEvent(s_msg);
			backupEvent.fireLogLocalInfoEvent(s_msg);
			updateEvent.message = s_msg;
			updateEvent.detail = "";
			updateEvent.code = -1;
			backupEvent.fireLogBackupEvent(updateEvent);
			// Log the success message to server
			backupEvent.fireLogServerInfoEvent(s_msg);
		}
		else
		{
			s_msg = Messages.getMessage("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR", xfile.getFullPath(), getDisplayName(), getErrorText(s_errCode));
			backupEvent.fireLogErrorEvent(s_msg);
			backupEvent.fireLogLocalErrorEvent(s_msg);
			updateEvent.message = s_msg;
			updateEvent.detail = "";
			updateEvent.code = -1;
			backupEvent.fireLogBackupEvent(updateEvent);
		}
	}

	/**
	 * Copy the iniPath file.
	 */
	protected void backupIniFile()
	{
		if (aborted)
			return;

		// Don't exist or don't set the ini file path
		if ("".equals(iniPath))
			return;

		// step1: check the target Path
		String s_targetPath = toBackupPath(iniPath);

		// The start message names the backup target path, not the source ini path.
		String s_msg = Messages.getMessage("BS_LOTUS_NOTES_BACKUP_INI_START", s_targetPath);
		backupEvent.fireLogInfoEvent(s_msg);
		backupEvent.fireLogLocalInfoEvent(s_msg);
		BackupLogEntry updateEvent = new BackupLogEntry();
		updateEvent.message = s_msg;
		updateEvent.detail = "";
		updateEvent.code = -1;
		backupEvent.fireLogBackupEvent(updateEvent);

		File f_targetPath = new File(s_targetPath);
		File f_targetPathParent = f_targetPath.getParentFile();
		if (!f_targetPathParent.exists())
		{
			try
			{
				if (SystemFlags.useLotusMkdirs)
					notesManager.mkdirs(f_targetPathParent.getAbsolutePath());
				else
					com.ixdaria.afc.util.FileOps.mkdirs(f_targetPathParent, true);
			}
			catch(LotusExpt e)
			{
				String s_msg2 = Messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", f_targetPathParent.getAbsolutePath(), e.getMessage());
				backupEvent.fireLogErrorEvent(s_msg2);
				BackupLogEntry updateEvent2 = new BackupLogEntry();
				updateEvent2.message = s_msg2;
				updateEvent2.detail = "";
				updateEvent2.code = -1;
				backupEvent.fireLogBackupEvent(updateEvent2);
				backupEvent.fireLogLocalErrorEvent(s_msg2);
				return;
			}
		}

		// step2: backup the file
		String s_tempPath = tempPathGenerator.getTempPath(s_targetPath, backupTime);
		// Copied with the plain file utility, not through the Lotus manager.
		com.ixdaria.afc.util.FileOps.copyFile(iniPath, s_tempPath);

		String s_msgEnd = Messages.getMessage("BS_LOTUS_NOTES_BACKUP_INI_END");
		backupEvent.fireLogInfoEvent(s_msgEnd);
		backupEvent.fireLogLocalInfoEvent(s_msgEnd);
		updateEvent.message = s_msgEnd;
		updateEvent.detail = "";
		updateEvent.code = -1;
		backupEvent.fireLogBackupEvent(updateEvent);
	}

	public static boolean isNotesDb(LotusFile file)
	{
		return hasNotesExtension(file.getFileExtension());
	}

	public static boolean hasNotesExtension(String name)
	{
		// Matching ignores case, so "NSF" counts; a null name throws NullPointerException.
		return DB_EXTENSION_LIST.contains(name.toLowerCase());
	}

	/**
	 * To check whether a partial path refer to the transaction log directory
	 *
	 * @param parentPath the relative path to check
	 * @return whether the parentPath refer to the transaction log directory in Notes
	 */
	protected boolean isTransactionLogDir(String parentPath)
	{
		if (parentPath == null)
			return false;

		// File.equals follows the platform's path case rules, so "Logs" and "logs" match on
		// Windows but not on Unix-like systems.
		File parent = new File(dataDirPath, parentPath);
		return parent.equals(new File(transactionLogDirPath));
	}

	public String getTransactionLogDir()
	{
		return notesManager.getTransactionLogDir();
	}

	static boolean setAborted(boolean value)
	{
		return aborted = value;
	}
}
