package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;

/**
 * <b>BackupSetJob3</b><br>
 * This class is used for backing up oracle database
 * to the local disk.
 * 
 */
public class BackupSetJob3 extends BackupTask
{
  private BackupSet backupSet;

  private File sourceDir;

  private File tempDir;

  private BackupToLocalLogger extraLogger = null;
  
  private SeedLoadLogger jobLogger;

  private LocalFileTree fileSet;

  private OracleBackupScanner fileCollector;

  private DatabaseBackupSetTask2 dataWriter;
  
  private Uploader reportGenerator;

  private String backupType;            // DATABASE or LOG

  private String dateString;

  private long backupTime;

  private OracleBackup databaseCollector;

  private String backupRoot;
  
  private String backupPath;
  
  private EventListener logListener = new BackupLogListener13(this);

  private String resultKey = "BS_STOP_SUCCESS";

  private String statusPrefix = "[info]";  

  private boolean stopRequested = false;

  /**
   * Constructs a new job to backup a backup set to the
   * local file system.
   * @param context the context for the backup
   * @param sourceName the id of the backup set to backup.
   * @param dateString the date of the backup, in YYYY-MM-DD-HH-MM-SS format
   * @param backupType Type of the backup that is running and it can be either one of the following
   * 	<li>DATABASE - execute database backup</li>
   * 	<li>LOG - log backup, only back up archived logs</li>
   * @param topLevelDest the destination of the backup job
   * @param event The event for the backup.
   * @throws IOException if a read write error occurs
   * @throws SQLException if a database error occurs.
   */
  public BackupSetJob3(BackupContext context,
                      String sourceName,
                      String dateString,
                      String backupType,
                      String topLevelDest,
                      BackupSetEvent event)
    throws IOException, SQLException
  {
    super(context, event);
    this.backupSet = context.getBackupSets().getBackupSet(sourceName);
    backupSet.setTopLevelDestination(topLevelDest);

    backupRoot = buildBackupPath(context, topLevelDest);
    this.backupType = backupType;
    this.dateString = dateString;
    Date date = DateUtil.parseDate(dateString, "yyyy-MM-dd-HH-mm-ss"); //$NON-NLS-1$
    // A date string that cannot be parsed falls back to the current time.
    backupTime = (date == null) ? System.currentTimeMillis() : date.getTime();

    String dbServer = backupSet.getDbServer();
    String dbPort = backupSet.getDbPort();
    String osUserName = backupSet.getOsUserName();
    String userName = backupSet.getDbUserName();
    String password = backupSet.getDbPassword();
    jobLogger = new SeedLoadLogger(backupSet.getID(), dateString, context);

    extraLogger = new BackupToLocalLogger(backupSet, dateString, context);
    // This is workingPath/ID. cleanOldFiles purges the database sub-folders here, and OracleBackup
    // receives it as its target.
    backupPath = new File(new File(backupSet.getWorkingPath()),backupSet.getID()).getAbsolutePath();    
    databaseCollector = new OracleBackup(context, osUserName, userName, password,
      dbServer, dbPort, backupPath, backupTime);

    tempDir = getIpcFile(context, backupSet, dateString);

    dataWriter = new DatabaseBackupSetTask2(backupSet, event, backupType, true, false);

    // select appropriate path to backup
    sourceDir = backupSet.getPreferredSourceDir();
    // The preferred source directory is used only when the backup set accepts it; otherwise the
    // default is used.
    if (!backupSet.isUsableDir(sourceDir))
    {
      sourceDir = backupSet.getDefaultSourceDir();
    }
    
    // build the file set resolver
    RemoteFileEntry rfe = context.getRemoteEntry();
    String ownerName = rfe.getOwnerName();
    String ownerDomain = rfe.getOwnerDomain();
    FileSetResolver fileSetResolver = new FileSetResolver(ownerName, ownerDomain, context);
    fileSetResolver.setBackupSetEvent(event);
    
    // create FILE mode report
    reportGenerator = new Uploader(context, backupSet, dateString, backupRoot, 
                                   event, fileSetResolver.getResolvedOwner(), 
                                   fileSetResolver.getResolvedDomain(), "F", false);
  }

  /**
   * Runs the backup job.
   */
  public final void run()
  {
    event.addListener(logListener);
  
    try
    {
      startLoggers();
      performBackup();
    }
    catch (Throwable t)
    {
      // Any Throwable, including Errors, is logged and not rethrown, so the finally block always
      // reports a result.
      event.fireLogErrorEvent(t.getMessage());
      event.fireLogLocalErrorEvent(t.getMessage());
    }
    finally
    {
      if (dataWriter != null)
      {
        try
        {
          dataWriter.close();
        }
        catch (Exception e)
        {
          event.fireLogErrorEvent(e.getMessage());
          event.fireLogLocalErrorEvent(e.getMessage());
        }
      }
      // The status comes from the report generator. writeReport sets it, but it is read here even
      // when an exception ended the backup before writeReport ran.
      String sKey = reportGenerator.getStopStatus();
      logResult(messages.getMessage(sKey));
      
      // fire endlocal event
      fireEndLocal(sKey);
      finishJob();
      event.removeListener(logListener);
    }
  }

  private final void performBackup()
    throws IOException, InterruptedException
  {
    enableBackupPrivilege2(backupSet);
    
    // set the thread priority
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

    try
    {
      // log the version information
      String version = BackupContext.getProductInfo().getVersionKey();
      String msg = messages.getMessage(version, SystemEnvironment.OS_DESCRIPTION,
                                       "5.5.7.4"); //$NON-NLS-1$
      event.fireLogInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);
      KeyValueEntry kvpEntry = new KeyValueEntry();
      kvpEntry.key   = msg;
      kvpEntry.value = ""; //$NON-NLS-1$
      // Progress lines use index -1; logResult uses 100 for the final result line.
      kvpEntry.index = -1;
      event.fireLogBackupEvent(kvpEntry);
      
      // fire start local event
      fireStartLocal();

      // fire an event to force load the permissions.
      event.fireStartBackupEvent(""); //$NON-NLS-1$

      runPreCommands(backupSet.getPreCommands());
      
      // clean old files using a processing date one second from now
      long processingDate = System.currentTimeMillis() + 1000L;
      cleanOldFiles(processingDate, backupPath);

      try
      {
        backupDatabases();
      }
      finally
      {
        // fileCollector is assigned only later, in doCollectFiles, so on a first pass it is null
        // here. Post-commands run whatever backupDatabases does.
        if (fileCollector != null)
        {
          fileCollector.shutdown();
        }
        runPostCommands(backupSet.getPostCommands());
      }

      // Order matters: the database cleanup runs before file collection, and collectLocalFiles and
      // readExtraFiles must run before writeCatalog, which uses fileCollector and fileSet.
      commitDatabase();

      // collect items from local file system
      collectLocalFiles();

      // read the extra local files
      readExtraFiles();
      
      // write the backup catalog
      writeCatalog();
      
      // generate the backup report
      writeReport();

      // check if the directory has been initialized
      File dir = BackupFileSystem.getBackupDir(backupRoot,
                                                  backupSet.getID(),
                                                  dateString);

      if (!FileUtil.isDirectory(dir))
      {
        FileUtil.mkdirs(dir, true);
      }

      // open the archive of the backup root
      ArchiveAccessor da = (ArchiveAccessor)(BackupContext.archiveManager.openArchive(backupRoot,
        backupSet.getID(), backupSet.getName(), "rw", event, event)); //$NON-NLS-1$

      try
      {
        // The last processed date is reset to 0, and the archive is closed even if this fails.
        da.setLastProcessedDate(0, null);
      }
      finally
      {
        BackupContext.archiveManager.closeArchive(da);
      }

      // save a copy of the backup set information to the backup directory
      BackupSetStorage.saveSetInfo(backupSet, backupRoot);
    }
    finally
    {
      // cleanup temporary directory
      if (tempDir.exists())
      {
        // The temporary directory is removed even when the backup fails.
        FileUtil.deleteRecursively(tempDir);
      }
    }
  }

  private final void backupDatabases()
  {
    int cycleLogCount = backupSet.getCycleLogCount();

    try
    {
      // A backupType other than DATABASE or LOG backs up nothing.
      if ("DATABASE".equals(backupType)) //$NON-NLS-1$
      {
        // filter databases in the source template list
        Collection databases = databaseCollector.listTablespaces();
        Iterator i = databases.iterator();
        while (i.hasNext())
        {
          String dbName = (String)i.next();
          String path = new StringBuffer().append("Oracle Database Server"). //$NON-NLS-1$
              append(File.separator).append(dbName).toString();
          if (!backupSet.isSourcePath(path))
          {
            // A tablespace is dropped unless "Oracle Database Server" + separator + name is a
            // selected source. On Windows, USERS gives "Oracle Database Server\USERS".
            i.remove();
          }
        }
  
        databaseCollector.backupDatabase(event, databases, cycleLogCount);
      }
      else if ("LOG".equals(backupType)) //$NON-NLS-1$
      {
        databaseCollector.backupArchivedLogs(event, cycleLogCount);
      }
    }
    catch (Exception e)
    {
      // Database errors are logged and swallowed, so the job goes on to collect files and write
      // the report.
      event.fireLogErrorEvent(e.getMessage());
      event.fireLogLocalErrorEvent(e.getMessage());
    }
    
  }

  private final void collectLocalFiles()
    throws IOException
  {
    doCollectFiles();
  }

  private final void doCollectFiles()
    throws IOException
  {
    if (stopRequested)
    {
      return;
    }
    
    // build the local file system tree
    SftIndexFile sftIndex = DirectoryList.createTree(sourceDir);
    fileCollector = new OracleBackupScanner(sftIndex, 
                                            context, event);
    
    // Step 1 - Collect files
    fileCollector.initialize();
    String msg = messages.getMessage("BS_LOCAL_START_COLLECT_FILES");
    event.fireLogInfoEvent(msg);
    event.fireLogLocalInfoEvent(msg);
    KeyValueEntry kvpEntry = new KeyValueEntry();
    kvpEntry.key   = msg;
    kvpEntry.value = ""; //$NON-NLS-1$
    kvpEntry.index = -1;
    event.fireLogBackupEvent(kvpEntry);
    // scan returns the scanner to use from here on, so the field is replaced.
    fileCollector = fileCollector.scan(backupSet, backupTime);
    String m = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
        msg, messages.getMessage("BS_COMPLETE")); //$NON-NLS-1$ //$NON-NLS-2$
    event.fireLogInfoEvent(m);
    event.fireLogLocalInfoEvent(m);
    kvpEntry.key   = m;
    kvpEntry.value = ""; //$NON-NLS-1$
    kvpEntry.index = -1;
    event.fireLogBackupEvent(kvpEntry);
  }

  private final void writeReport()
    throws IOException, InterruptedException
  {
    if (stopRequested)
    {
      return;
    }
    
    try
    {
      File f = new File(tempDir, "error"); //$NON-NLS-1$
      File f1 = new File(tempDir, "warning"); //$NON-NLS-1$
      if (f1.exists() && "BS_STOP_SUCCESS".equals(resultKey))
      {
        resultKey = "BS_STOP_SUCCESS_WITH_WARNING";
      }
      if (f.exists())
      {
        // The error marker is checked last, so it wins over the warning marker when both files
        // exist.
        resultKey = "BS_STOP_SUCCESS_WITH_ERROR";
      }
      reportGenerator.setStopStatus(resultKey);
      reportGenerator.runBackup(dataWriter, true);
    }
    finally
    {
      // The data writer is closed even if the report fails.
      dataWriter.close();
      dataWriter = null;
    }

  }
  
  private final void startLoggers()
  {
    if (jobLogger != null)
    {
      jobLogger.startLoggerThread();
    }
    if (extraLogger != null)
    {
      extraLogger.startLogging();  
    }    
  }

  private final void finishJob()
  {
    if (jobLogger != null)
    {
      jobLogger.finish();
    }
    if (extraLogger != null)
    {
      extraLogger.finish();
    }
    
    // fire completed event
    event.fireCompletedEvent(statusPrefix);
    event.removeListener(logListener);    
  }

  /**
   * Logs the results of the backup.
   */
  private final void logResult(String msg)
  {
    // Status is matched by localized message text. Error gives [erro], plain success keeps [info],
    // and anything else gives [warn].
    if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(msg))
    {
      statusPrefix = "[erro]";
      event.fireLogErrorEvent(msg);
    }
    else if (messages.getMessage("BS_STOP_SUCCESS").equals(msg))
    {
      event.fireLogInfoEvent(msg);
    }
    else
    {
      statusPrefix = "[warn]";
      event.fireLogWarnEvent(msg);
    }

    KeyValueEntry kvpEntry = new KeyValueEntry();
    kvpEntry.key   = msg;
    kvpEntry.value = ""; //$NON-NLS-1$;
    kvpEntry.index = 100;
    event.fireLogBackupEvent(kvpEntry);
  }

  /**
   * Builds the backup root path from the destination, the host name
   * without its port and the owner name.
   */
  public final String buildBackupPath(BackupContext context, String topLevelDest)
  {
    RemoteFileEntry rfe = context.getRemoteEntry();
    String dn = rfe.getHostName();
    // Only the part before the first colon is kept, so "server:443" becomes "server". The result
    // is dest/host/owner.
    String removePort = dn.indexOf(":") != -1 ? dn.substring(0, dn.indexOf(":")) : dn;
    StringBuffer dnBuffer = new StringBuffer(topLevelDest).append(File.separator).
    append(removePort).append(File.separator).append(rfe.getOwnerName());
    return dnBuffer.toString();
  }

  /**
   * fire the start local event.
   */
  private final void fireStartLocal()
  {
    if (stopRequested)
    {
      return;
    }
    event.fireLogStartLocalEvent(""); //$NON-NLS-1$
  }

  /**
   * fire the end local event.
   */
  private final void fireEndLocal(String status)
  {
    // fire an end local event
    event.fireLogEndLocalEvent(status);
  }

  /*
   * Collecting files from the backup sources
   */
  private final void readExtraFiles()
    throws IOException, InterruptedException
  {
    if (stopRequested)
    {
      return;
    }
    
    // create the backup source tree
    SftIndexFile sftIndex = LocalFileTree.createTree(sourceDir);
    fileSet = new LocalFileTree(sftIndex, event);

    // Step 1 -  Read Files
    fileSet.initialize();
    String msg = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
    event.fireLogInfoEvent(msg);
    event.fireLogLocalInfoEvent(msg);

    KeyValueEntry kvpEntry = new KeyValueEntry();
    kvpEntry.key   = msg;
    kvpEntry.value = ""; //$NON-NLS-1$
    kvpEntry.index = -1;
    event.fireLogBackupEvent(kvpEntry);
    fileSet = (LocalFileTree)fileSet.browse(backupSet, backupRoot);
    msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
        msg, messages.getMessage("BS_COMPLETE")); //$NON-NLS-1$ //$NON-NLS-2$
    event.fireLogInfoEvent(msg);
    event.fireLogLocalInfoEvent(msg);
  
    kvpEntry.key   = msg;
    kvpEntry.value = ""; //$NON-NLS-1$
    kvpEntry.index = -1;
    event.fireLogBackupEvent(kvpEntry);
  }

  /*
   * Writes the collected file data with the data writer.
   */
  private final void writeCatalog()
    throws IOException
  {
    if (stopRequested)
    {
      return;
    }
    
    try
    {
      // prepare data writer
      dataWriter.prepare();

      // write file backup data
      dataWriter.writeFiles(fileSet, fileCollector);
    }
    catch(Exception e)
    {
      // Write failures are logged and marked as an error, not rethrown, and the index cleanup
      // below still runs.
      e.printStackTrace();
      event.fireLogErrorEvent(e.getMessage());
      event.fireLogLocalErrorEvent(e.getMessage());
      resultKey = "BS_STOP_SUCCESS_WITH_ERROR";
    }
    // clean up the index
    fileCollector.cleanup();
    fileSet.cleanup();
    System.gc();
    System.gc();
    System.gc();
    System.runFinalization();
  }

  /**
   * Purges the sub-directories of each database folder under the
   * given path, using the given time.
   */
  private final void cleanOldFiles(long backupTime, String dbArchivePath)
  {
    if (stopRequested)
    {
      return;
    }
    
    // A time of 0 means the job's own backup time is used.
    if (backupTime == 0)
    {
      backupTime = this.backupTime;
    }
    File[] fileList = new File(dbArchivePath).listFiles();

    // listFiles returns null for a missing path or one that is not a directory, so the loop does
    // nothing. Only directories two levels down are purged.
    for (int i = 0; fileList != null && i < fileList.length; i++)
    {
      File dbFile = fileList[i];

      // list sub-directories only.
      if (dbFile.isDirectory())
      {
        File[] files = dbFile.listFiles();
        for (int j = 0; files != null && j < files.length; j++)
        {
          File file = files[j];
          if (file.isDirectory())
          {
            FileUtil.purgeOldFiles(file, backupTime, true);
          }
        }
      }
    }
  }

  /**
   *  Runs the database cleanup with the backup time for database backups.
   */
  private final void commitDatabase()
  {
    if (stopRequested)
    {
      return;
    }

    // only database backups need this step
    if (!"DATABASE".equals(backupType)) //$NON-NLS-1$
    {
      return;
    }

    try
    {
      if (databaseCollector != null)
      {
        databaseCollector.cleanupOldFiles(backupTime);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  final static SeedLoadLogger getJobLogger(BackupSetJob3 job2)
  {
    return job2.jobLogger;
  }

  final static Uploader getReportGenerator(BackupSetJob3 job2)
  {
    return job2.reportGenerator;
  }

  static final boolean setStopRequested(BackupSetJob3 node, boolean flag) {
    return node.stopRequested = flag;
  }

  static final BackupToLocalLogger getExtraLogger(BackupSetJob3 node) {
    return node.extraLogger;
  }
}
