package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Backs up the notes.ini file, the data files and the databases of a Lotus Notes installation.
 */
public class LotusNotesBackup extends LotusDatabaseBase
{
  /**
   * Relative key "Lotus Notes<sep>Data" that every data-directory entry is matched under in the
   * backup set's selections. It uses File.separator, so keys follow the platform's path form.
   */
  public final static String notesDataPath = new StringBuffer().append("Lotus Notes").append(File.separator).append("Data").toString();

  /**
   * Extensions that mark a file as a database. List.contains is case-sensitive, so an extension is
   * recognised only in exactly this form; any other file is copied as a plain data file.
   */
  public static final String[] dbExtensions = new String[]
                                                         {
    "box",
    "nsf",
    "ntf", };

  /**
   * The <code>dbExtensionList</code> is used to store all file extensions of Lotus Notes
   * databases.
   */
  public static final List dbExtensionList = Arrays.asList(dbExtensions);

  /**
   * Attached to backupSetEvent only while setLogging runs.
   */
  private BackupListener listener = new CompletionListener2(this);

  private volatile boolean stopped = false;

  /**
   * The <code>iniPath</code> is used to store the full path of notes.ini file.
   */
  protected String iniPath = "";

  /**
   * The <code>dataDir</code> is used to store the full real path of data directory in Lotus Notes.
   */
  protected String dataDir = "";

  /**
   * The <code>dataDirBase</code> is used to store the name of data directory in Lotus Notes backup
   * repository.
   */
  protected String dataDirBase = "";

  /**
   * The <code>transactionLogDir</code> is used to store the full real path of transaction log
   * directory in Lotus Notes.
   */
  protected String transactionLogDir = "";

  /**
   * The <code>transactionLogBase</code> is used to store the name of transaction log directory in
   * Lotus Notes backup repository.
   */
  protected String transactionLogBase = "";

  /**
   * The <code>backupTimestamp</code> is used to store the timestamp of current backup.
   */
  protected long backupTimestamp;

  private BackupSetEvent backupSetEvent;

  /**
   * The <code>backupSetInfo</code> is used to store the information of Lotus Notes backup set.
   */
  private BackupSet backupSetInfo;

  /**
   * Gives each resolved source location its destination name for backupTimestamp.
   */
  private DirectoryCleaner pathMapper = new DirectoryCleaner();

  /**
   * The <code>notesManager</code> is used to store the reference to Lotus Notes backup manager.
   */
  private LotusBackupManager notesManager;

  /**
   * Constructor method of the class.
   * @param basePath full path of base directory of Lotus Notes.
   * @param backupTimestamp timestamp of current backup.
   * @param iniPath full path of notes.ini file.
   * @param backupSetInfo information of current backup set.
   * @param backupSetEvent reference to the event handler.
   * @param password password used for authentication of Lotus Notes server.
   * @throws LotusExpt if error occurs during loading Lotus Notes library.
   */
  public LotusNotesBackup(String basePath, long backupTimestamp, String iniPath,
      BackupSet backupSetInfo, BackupSetEvent backupSetEvent, String password)
      throws LotusExpt
  {
    super(basePath);
    
    this.backupSetEvent = backupSetEvent;

    this.backupTimestamp = backupTimestamp;
    this.iniPath = iniPath;
    this.backupSetInfo = backupSetInfo;
    // Every field set below is read from this manager, so it must be created first. A LotusExpt
    // thrown here leaves no usable object.
    notesManager = LotusBackupManager.getNotesManager(iniPath, password);

    dataDir = notesManager.getDataDir();

    // Derived from dataDir, so this must run after dataDir is set.
    dataDirBase = getPathFor(dataDir);

    // isTransactionLogDir compares walked directories against this path, so the directory is
    // excluded only once this is set.
    transactionLogDir = getDatabaseName();
    transactionLogBase = getPathFor(transactionLogDir);
  
  }

  /**
   * Does nothing when there is no default path, whether it is null or empty.
   */
  public final void setTimeout(long timeout)
  {
    String path = getDefaultPath();
    if ((path == null) || ("".equals(path)))
    {
      return;
    }

    FileUtil.setTimeout(new File(path), timeout, false);
  }

  /**
   * This method is used to backup notes.ini and the Lotus Notes data directory.
   * @param enabled whether Lotus Notes databases are backed up as well.
   * @throws LotusBackupException if error occurs during backup of notes.ini file.
   */
  public final void setLogging(boolean enabled) throws LotusBackupException
  {
    // Clears a stop left over from an earlier run, which would otherwise make every step below
    // return at once.
    stopped = false;

    // Added before any work and removed in finally, so the listener is detached even when the ini
    // backup throws.
    backupSetEvent.addListener(listener);

    try
    {
      // backup notes.ini
      backupIniFile();

      // backup lotus notes
      String istr = messages.getMessage("BS_LOTUS_NOTES_BACKUP_UPDATED_START",
          getBasePath());
      backupSetEvent.fireLogInfoEvent(istr);

      backupSetEvent.fireLogLocalInfoEvent(istr);
      BackupLogEvent infoEvent = new BackupLogEvent();
      infoEvent.key = istr;
      infoEvent.value = "";
      infoEvent.index = -1;
      backupSetEvent.fireLogBackupEvent(infoEvent);
      // An empty name means the root of the data directory, so the walk starts there.
      backupDirectory("", enabled);

      istr = messages.getMessage("BS_LOTUS_NOTES_BACKUP_UPDATED_END");
      backupSetEvent.fireLogInfoEvent(istr);
    }
    catch (IOException e)
    {
      // Only backupIniFile raises IOException. Database and file failures inside the walk are
      // logged and do not end the backup.
      throw new LotusBackupException(e.getMessage(), e);
    }
    finally
    {
      backupSetEvent.removeListener(listener);
    }
  }

  /**
   * This method is used to backup all Lotus Notes data files under a specified directory.
   * @param dirName relative path of directory to be backup in Lotus Notes.
   * @param enabled whether Lotus Notes databases are backed up as well.
   */
  public final void backupDirectory(String dirName, boolean enabled)
  {
    // Stop is checked on entry and before each entry, so a stop ends the walk at the next file
    // without finishing the current one.
    if (stopped)
      return;

    // Do not backup transaction log
    if (isTransactionLogDir(dirName))
    {
      return;
    }

    // Selection key, e.g. "Lotus Notes<sep>Data" for the root and "Lotus Notes<sep>Data<sep>mail"
    // for "mail".
    String dirPath = notesDataPath;
    if (!"".equals(dirName))
    {
      dirPath = notesDataPath + File.separator + dirName;
    }

    // The trailing separator is trimmed so that "C:\data\" plus "mail" gives "C:\data\mail". For
    // the root the path ends in a separator.
    String dir = FileNames.trimTrailing(dataDir, File.separator);
    String fpath = dir + File.separator + dirName;

    // match data path or match rule
    boolean bSkip = backupSetInfo.isIncluded(dirPath)
        || backupSetInfo.hasIncludedChild(dirPath)
        || FilterRule.matchesAnyPath(backupSetInfo.getFilterRules(), fpath);
    // The value is true when the directory is selected, has a selected descendant, or matches a
    // filter rule. Only then is it listed.
    if (bSkip == false)
    {
      return;
    }

    LotusFile[] files = notesManager.listFiles(dirName);
    // A null listing is treated as an empty directory.
    if (files == null)
      return;

    LotusFile file;
    for (int i = 0; i < files.length; i++)
    {
      if (stopped)
        return;
      // check directory.
      file = files[i];
      if (file.isDir())
      {
        // Recursion is depth-first: a subdirectory is finished before the remaining entries of
        // this one.
        backupDirectory(file.getRelativeFilePath(), enabled);
        continue;
      }

      if (isDatabaseFile(file))
      {
        // When databases are disabled they are skipped entirely, not copied as plain files.
        if (enabled)
        {
          backupDatabase(file);
        }
      }
      else
      {
        // notes.ini is handled by backupIniFile()
        if (file.getFullPath().equals(this.iniPath))
        {
          continue;
        }
        copyDatabaseFile(file);
      }
    } // end for (i)
  }

  /**
   * This method is used to backup a specified Lotus Notes database.
   * @param file reference to the information of Lotus Notes database, which is represented by
   * <code>LotusFile</code> object.
   */
  protected final void backupDatabase(LotusFile file)
  {
    if (stopped)
      return;

    if (file == null || file.isDir())
      return;

    String dirPath = notesDataPath + File.separator + file.getRelativeFilePath();
    // Admission of the directory does not admit its files; each file must itself be included.
    if (!backupSetInfo.isIncluded(dirPath))
    {
      return;
    }

    String dblocation = resolvePath(file.getFullPath());

    File parentDir = new File(dblocation).getParentFile();
    // The parent directory is created before the destination name is taken from pathMapper.
    if (!parentDir.exists())
    {
      // create parent directory.
      FileUtil.createDirectory(parentDir, true);
    }

    String destfname = pathMapper.getAddName(dblocation, backupTimestamp);
    new File(destfname);
    String ustr = messages.getMessage("BS_LOTUS_NOTES_START_BACKUP_DB",
        file.getFullPath());
    backupSetEvent.fireLogInfoEvent(ustr);
    backupSetEvent.fireLogLocalInfoEvent(ustr);
    BackupLogEvent infoEvent = new BackupLogEvent();
    infoEvent.key = ustr;
    infoEvent.value = "";
    infoEvent.index = -1;
    backupSetEvent.fireLogBackupEvent(infoEvent);

    // the manager returns a status string instead of throwing
    String ret = notesManager.backupDB(file.getRelativeFilePath(), destfname,
        this.backupTimestamp);
    // Only "AFC_LOTUS_SUCCESS" counts as success. "Not logged" is reported as info, and both of
    // these also go to the server log. Any other status is translated and logged as an error
    // without a server entry.
    if ("AFC_LOTUS_SUCCESS".equals(ret))
    {
      ustr = messages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS",
          file.getFullPath());
      backupSetEvent.fireLogInfoEvent(ustr);
      backupSetEvent.fireLogLocalInfoEvent(ustr);
      infoEvent.key = ustr;
      infoEvent.value = "";
      infoEvent.index = -1;
      backupSetEvent.fireLogBackupEvent(infoEvent);
      backupSetEvent.fireLogServerInfoEvent(ustr);
    }
    else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(ret))
    {
      ustr = messages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED",
          file.getFullPath(), getBasePath());
      backupSetEvent.fireLogInfoEvent(ustr);
      backupSetEvent.fireLogLocalInfoEvent(ustr);
      infoEvent.key = ustr;
      infoEvent.value = "";
      infoEvent.index = -1;
      backupSetEvent.fireLogBackupEvent(infoEvent);
      backupSetEvent.fireLogServerInfoEvent(ustr);
    }
    else
    { // error
      ustr = messages.getMessage("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR",
          file.getFullPath(), translateError(ret));
      backupSetEvent.fireLogErrorEvent(ustr);
      backupSetEvent.fireLogLocalErrorEvent(ustr);
      infoEvent.key = ustr;
      infoEvent.value = "";
      infoEvent.index = -1;
      backupSetEvent.fireLogBackupEvent(infoEvent);
    }
  }

  /**
   * This method is used to backup a specified Lotus Notes data file.
   * @param file reference to the information of Lotus Notes data file, which is represented by
   * <code>LotusFile</code> object.
   */
  protected final void copyDatabaseFile(LotusFile file)
  {
    if (stopped)
      return;

    if (file == null || file.isDir())
      return;

    String dirPath = notesDataPath + File.separator + file.getRelativeFilePath();
    if (!backupSetInfo.isIncluded(dirPath))
    {
      return;
    }

    // original location
    String dblocation = resolvePath(file.getFullPath());
    // The source's last-modified time is passed to copyFile with the copy.
    long lastModified = file.getLastModified();

    File parentDir = new File(dblocation).getParentFile();
    if (!parentDir.exists())
    {
      FileUtil.createDirectory(parentDir, true);
    }

    // destination location
    String destfname = pathMapper.getAddName(dblocation, backupTimestamp);

    String ustr = messages.getMessage("BS_LOTUS_NOTES_START_BACKUP_DB",
        file.getFullPath());
    backupSetEvent.fireLogInfoEvent(ustr);
    backupSetEvent.fireLogLocalInfoEvent(ustr);
    BackupLogEvent infoEvent = new BackupLogEvent();
    infoEvent.key = ustr;
    infoEvent.value = "";
    infoEvent.index = -1;
    backupSetEvent.fireLogBackupEvent(infoEvent);

    // the manager returns a status string instead of throwing
    String ret = notesManager.copyFile(file.getRelativeFilePath(), destfname,
        lastModified);
    // Unlike backupDatabase, there is no "not logged" case; any status other than success is an
    // error.
    if ("AFC_LOTUS_SUCCESS".equals(ret))
    {
      ustr = messages.getMessage("BS_LOTUS_NOTES_COPY_FILE_SUCCESS",
          file.getFullPath());
      backupSetEvent.fireLogInfoEvent(ustr);
      backupSetEvent.fireLogLocalInfoEvent(ustr);
      infoEvent.key = ustr;
      infoEvent.value = "";
      infoEvent.index = -1;
      backupSetEvent.fireLogBackupEvent(infoEvent);
      backupSetEvent.fireLogServerInfoEvent(ustr);

    }
    else
    {
      ustr = messages.getMessage("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR",
          file.getFullPath(), getBasePath(), translateError(ret));
      backupSetEvent.fireLogErrorEvent(ustr);
      backupSetEvent.fireLogLocalErrorEvent(ustr);
      infoEvent.key = ustr;
      infoEvent.value = "";
      infoEvent.index = -1;
      backupSetEvent.fireLogBackupEvent(infoEvent);
    }
  }

  /**
   * This method is used to backup the content of notes.ini file.
   * @throws IOException if error occurs during backup of notes.ini file.
   */
  protected final void backupIniFile() throws IOException
  {
    if (stopped)
      return;

    // An empty iniPath skips the notes.ini backup without logging anything.
    if ("".equals(iniPath))
    {
      return;
    }

    String location = resolvePath(iniPath);

    // start backup
    String ustr = messages.getMessage("BS_LOTUS_NOTES_BACKUP_INI_START",
        location);
    backupSetEvent.fireLogInfoEvent(ustr);
    backupSetEvent.fireLogLocalInfoEvent(ustr);
    BackupLogEvent infoEvent = new BackupLogEvent();
    infoEvent.key = ustr;
    infoEvent.value = "";
    infoEvent.index = -1;
    backupSetEvent.fireLogBackupEvent(infoEvent);

    File dirFile = new File(location).getParentFile();
    if (!dirFile.exists())
    {
      // create parent directory.
      FileUtil.createDirectory(dirFile, true);
    }

    // destination location
    String destFileName = pathMapper.getAddName(location, backupTimestamp);
    // Copies from the original iniPath; location is used only to derive the destination name.
    FileUtil.copyFile(this.iniPath, destFileName);

    // end backup
    ustr = messages.getMessage("BS_LOTUS_NOTES_BACKUP_INI_END");
    backupSetEvent.fireLogInfoEvent(ustr);
    backupSetEvent.fireLogLocalInfoEvent(ustr);
    infoEvent.key = ustr;
    infoEvent.value = "";
    infoEvent.index = -1;
    backupSetEvent.fireLogBackupEvent(infoEvent);
  }

  public static final boolean isDatabaseFile(LotusFile file)
  {
    // file must not be null.
    return dbExtensionList.contains(file.getFileExtension());
  }

  /**
   * This method is used to check whether a specified Lotus Notes directory is a transaction log
   * directory.
   * @param dirName relative path of data directory in Lotus Notes.
   * @return <code>true</code> if the specified path is transaction log directory, otherwise
   * <code>false</code>.
   */
  protected final boolean isTransactionLogDir(String dirName)
  {
    // A null name is never the transaction log directory.
    if (dirName == null)
      return false;

    // do not backup transaction log directory.
    File realPath = new File(dataDir, dirName);
    // File.equals compares path strings, not files on disk, so both paths must be given in the
    // same form to match.
    if (realPath.equals(new File(transactionLogDir)))
    {
      return true;
    }
    return false;
  }

  /**
   * This method is used to get the transaction log directory of Lotus Notes.
   * @return full path of the transaction log directory.
   */
  public final String getDatabaseName()
  {
    return notesManager.getTransactionLogDir();
  }

  /**
   * Changes the stop flag of the given instance. Returns its argument.
   */
  static final boolean setStopped(LotusNotesBackup backup, boolean b)
  {
    backup.stopped = b;
    return b;
  }

}
