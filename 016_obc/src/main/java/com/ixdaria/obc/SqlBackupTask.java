/*
 * Runs one SQL Server backup session for a backup set. The constructor resolves the set, the
 * backup and temp paths, the journal, the log, the reporter, the encryption keys and a
 * LocalBackupProcessor. run() drives executeBackup in a fixed order: pre-backup commands, database
 * dumps into the temp target folder, post-backup commands, metadata, file collection, the extra
 * local file tree, comparison, the processor run, a flag file, and a pass of a pooled file
 * processor. It then reports the stop result, ends the local log, closes the journal and log, and
 * removes its listener. A shared cancelled flag, set only through the static setCancelled, makes
 * most phases return early. The static accessors let other classes reach the task's private
 * journal, event, executor and log.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.afc.util.VersionedFile;

public class SqlBackupTask extends AbstractBackupTask {
  /**
   * Built with this task before the constructor body runs; it is registered on the event in the
   * constructor and removed at the end of run().
   */
  private EventListener listener = new SqlBackupTaskListener(this);
  private ObcRes resources = AppContext.getResources();
  /**
   * Checked at the start of most phases and before each database dump.
   */
  private boolean cancelled = false;
  /**
   * Set true only after every step of executeBackup has succeeded.
   */
  private boolean completed = false;
  private Sleeper sleeper = new Sleeper();
  private BackupSetInfo backupSet;
  private BackupSetEvent event;
  private String backupTime;
  private String backupType;
  private long backupTimeMillis;
  private File workDir;
  /**
   * Holds the stop-result key that run() reports at the end; phases that fail set it to the error
   * key.
   */
  private LocalBackupProcessor executor;
  private BackupJournal journal;
  /**
   * Created in collectFiles and nulled by releaseResources after a successful comparison;
   * executeBackup's finally releases it if it is still set.
   */
  private FileCollector fileCollector;
  private ExtraLocalFileTree reader;
  private SqlServerHelper sqlManager;
  private AppContext context;
  private File sourceDir;
  /**
   * Raised by finishBackup to the warning or error key according to marker files in workDir.
   */
  private String stopStatus = "BS_STOP_SUCCESS";
  /**
   * Passed with the completed event in cleanup; reportStatus switches it to "[erro]" or "[warn]".
   */
  private String statusPrefix = "[info]";
  private VersionedFile logFile = null;
  private String targetDir;
  private String backupSetPath;
  private BackupReporter reporter;
  
  /**
   * backupTimeMillis is taken from the backupTime argument, but initLogs then replaces backupTime
   * with a fresh value, which the work dir, the executor and the flag file use.
   */
  public SqlBackupTask(AppContext context, String backupSetID, String backupTime,String backupType, String bkpSetPath, BackupSetEvent bse) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, BackupException {
    super(bse);
    this.context = context;
    this.backupSet = context.getBackupSetManager().getBackupSet(backupSetID);
    this.event = bse;
    this.backupType = backupType;
    this.backupTime = backupTime;
    Date dd = DateFormatter.parse(backupTime,"yyyy-MM-dd-HH-mm-ss");
    // If backupTime does not match the pattern, the current clock time is used instead.
    backupTimeMillis = dd == null?System.currentTimeMillis():dd.getTime();
    event.addListener(listener);
    this.sqlManager = new SqlServerHelper(event);
    // Must be set before initLogs, because the log file is placed under this path.
    backupSetPath = buildBackupPath(context, bkpSetPath);
    initLogs();
    // initLogs has already opened the journal and log at this point. If any later step throws, the
    // finally closes both, because a half-built task never reaches run() or cleanup.
    boolean initialized = false;
    try {
    workDir = getWorkDir(context, backupSet, this.backupTime);
    // Target folder is <temp path>/<set ID>; the database dumps are written here.
    targetDir = new StringBuffer().append(backupSet.getTempPath()).append(File.separator).append(backupSet.getID()).toString();
    reporter = new BackupReporter(backupSet,event,backupType,true,false);
    // prepare to execute the backup set
    sourceDir = backupSet.getSourceDir();
    // An invalid configured source directory is replaced by the set's default one.
    if (!backupSet.isValidSourceDir(sourceDir)) {
      sourceDir = backupSet.getDefaultSourceDir();
    }
    ConfigurationFile cs = context.getConfigStore();
    String enc_key = cs.getEncryptionKey();
    String eEnc_key = cs.getEncryptedKey();
    EncryptionKeys key = new EncryptionKeys(enc_key, eEnc_key, context);
    // The keys are initialised before the primary and secondary keys are read for the processor.
    key.init();
    executor = new LocalBackupProcessor(context, backupSet, this.backupTime, backupSetPath, event, key.getPrimaryKey(), key.getSecondaryKey(), "F", false);
    initialized = true;
    } finally {
      if (!initialized) {
        if (journal != null) journal.closeJournal();
        if (logFile != null) logFile.closeLog();
      }
    }
  }
  
  /**
   * Any Throwable from the backup is logged both remotely and locally and not rethrown. The
   * finally then translates the executor's stop key, reports it and ends the local log with that
   * key. Last, it closes the journal and log and detaches the listener.
   */
  public final void run() {
    try {
      executeBackup();
    } catch(Throwable t) {
      // log error
      event.fireLogErrorEvent(t.getMessage());
      event.fireLogLocalErrorEvent(t.getMessage());
    } finally {
      // report the result
      String msg = executor.getStopResult();
      reportStatus(resources.getMessage(msg));
      // end backup session
      endLocalLog(msg);
      // remove resources
      cleanup();
      event.removeListener(listener);
    }
  }
  
  private final void executeBackup() throws IOException,InterruptedException {
    // prepare the backup set
    prepare(backupSet);
    // Lowers the priority of the calling thread for the rest of the session.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    // backup process starts...
    try {
      // log session information
      String messageKey = (AppContext.getDefault().getStartMessageKey());
      String os ="";
      os = new StringBuffer().append(Platform.OS_DESCRIPTION).append(" (").append(Platform.getOsVersion()).append(")").toString();
      // In verbose mode the start message also carries the SQL Server version.
      if (BackupLogger.verbose) {
    	  String dbProduct = this.sqlManager.getServerVersion();
    	  os = new StringBuffer().append(os).append(", MSSQL Server ").append(dbProduct).toString();
      }
      String agent = "5.5.5.0";
      String msg = resources.formatMessage(messageKey, os, agent);
      event.fireLogInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);
      BackupLogEvent be = new BackupLogEvent();
      be.message = msg;
      be.detail = "";
      // Progress lines use level -1; reportStatus uses level 100 for the final result.
      be.level = -1;
      event.fireLogBackupEvent(be);
      // start local log buffer
      startLocalLog();
      event.fireStartBackupEvent("");
      // run pre-backup commands
      runPreBackup(backupSet.getPreBackupCommands());
      // backup SQL databases
      try {
    	  this.backupSqlDatabases();
      } finally {
      if (fileCollector != null) fileCollector.stop();
      runPostBackup(backupSet.getPostBackupCommands()); 
      }
      // Runs only for the "DATABASE" type; an exception here aborts every later phase.
      backupDatabaseMetadata();
      // collect files
      collectFilesPhase();
      // read files
      readExtraFiles();
      // finalize this backup set
      releaseResources();
      finishBackup();
      // generate marker file
      File flag = BackupPathUtil.getFlagFile(backupSetPath, backupSet.getID(),backupTime);
      // Creates the flag file only if it is missing.
      if (!FileUtil.exists(flag)) FileUtil.mkdirs(flag,true);
      // The processor is borrowed from a shared pool and always handed back, even when process
      // throws.
      BackupFileProcessor obfp = (BackupFileProcessor) AppContext.fileProcessorPool.acquire(backupSetPath, backupSet.getID(), backupSet.getName(), "rw", event, event);
      try {
    	  obfp.process(0,null);
      } finally {
    	  AppContext.fileProcessorPool.release(obfp);
      }
      // store the backup set info
      BackupSetInfoStore.saveBackupSetInfo(backupSet,backupSetPath);
      completed = true;
    } finally {
      // Releases the collector and tree only when a phase failed before releaseResources nulled
      // them; the work dir is deleted even if that release throws.
      try {
        if (fileCollector != null) fileCollector.release();
        if (reader != null) reader.releaseTree();
      } finally {
        if (workDir.exists()) FileUtil.deleteAll(workDir);
      }
    }
  }
  
  /**
   * Empties targetDir but keeps the folder, or creates it, and then moves entries through
   * moveLocalFiles. Next, for each matching instance it dumps every selected database. A failing
   * dump is logged and the loop goes on; a failure while listing instances or databases is logged
   * and ends the phase. Cancellation returns at once and skips the remaining databases.
   */
  private final void backupSqlDatabases() {
      File r = new File(targetDir); 
      // Every entry under the folder is deleted, including folders that are not empty.
      if (r.exists()) {
          // remove
          String[] cc = r.list();
          for (int ln = 0; ln < cc.length; ln++) {
              File ff = new File(r, cc[ln]);
              if (ff.exists())
                  FileUtil.deleteAll(ff);
          }
      } else
    	  FileUtil.mkdirs(r,true);
      // move local files
      moveLocalFiles(r,event);
      String hostname = backupSet.getHostName();
      String username = backupSet.getUserName();
      try {
          Collection ins = sqlManager.getInstances(hostname, username);
          ins = ensureInstance(ins);
          for (Iterator ii = ins.iterator(); ii.hasNext(); ) {
              SQLServerMgr.SQLInstance ins_i = (SQLServerMgr.SQLInstance ) ii.next();
              String instanceName = ins_i.getInstanceName();
              String input = new StringBuffer().append("Microsoft SQL Server").append(File.separator).append(instanceName).toString();
              // With instance SQLEXPRESS the path is "Microsoft SQL Server" + separator +
              // "SQLEXPRESS". It must be selected or have a selected child, and must contain the
              // set's instance name as a substring.
              if ((backupSet.isSelected(input) || backupSet.hasSelectedChild(input)) && input.indexOf(backupSet.getInstanceName()) != -1) {
                  // this instance need to be backup
                  // need to check the database under here if any
                  Collection dbs = sqlManager.getDatabases(hostname, username, instanceName);
                  for (Iterator dbsIter = dbs.iterator(); dbsIter.hasNext(); ) {
                      if (cancelled) return;
                      Object o = dbsIter.next();
                      if (o instanceof SQLServerMgr.SQLDataBase) {
                          SQLServerMgr.SQLDataBase db = (SQLServerMgr.SQLDataBase)o;
                          String dbName = db.getDataBaseName();
                          String db_inputName = new StringBuffer().append("Microsoft SQL Server").append(File.separator).append(instanceName).append(File.separator).append(dbName).toString();
                          // A database is dumped only when its own full path is selected.
                          if (backupSet.isSelected(db_inputName)) {
                              // backup this database
                              try {
                                  sqlManager.backupDatabase(hostname, username, instanceName, dbName, targetDir, backupType, backupTimeMillis);
                              } catch(Exception e) {
                                  event.fireLogErrorEvent(e.getMessage());
                                  event.fireLogLocalErrorEvent(e.getMessage());
                              }
                          }
                      }
                  }
              }
          }
      } catch (Exception ex) {
          event.fireLogErrorEvent(ex.getMessage());
          event.fireLogLocalErrorEvent(ex.getMessage());
      }
  }
  
  private final void collectFilesPhase() throws IOException {
    collectFiles();
  }
  
  /**
   * The collector is opened and then replaced by the one that collect returns. On failure, the
   * error key is set and the exception is rethrown as an IOException that keeps the cause. If the
   * task was cancelled, the failure is swallowed and the method returns normally.
   */
  private final void collectFiles() throws IOException {
    if (cancelled) return;
    FileSource fileSource =  FolderFileSet.create(sourceDir);
    fileCollector = new FileCollector(fileSource, context, event);
    fileCollector.open();
    String msg1 = resources.getMessage("BS_LOCAL_START_COLLECT_FILES");
    event.fireLogInfoEvent(msg1);
    event.fireLogLocalInfoEvent(msg1);
    // update the backup log
    BackupLogEvent be = new BackupLogEvent();
    be.message = msg1;
    be.detail = "";
    be.level = -1;
    event.fireLogBackupEvent(be);
    try {
      fileCollector = fileCollector.collect(backupSet, backupTimeMillis);
      // Builds the completion line from the start message and the translated "complete" text.
      String msg2 = resources.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg1, resources.getMessage("BS_COMPLETE"));
      event.fireLogInfoEvent(msg2);
      event.fireLogLocalInfoEvent(msg2);
      // update the backup log
      be.message = msg2;
      be.detail = "";
      be.level = -1;
      event.fireLogBackupEvent(be);
    } catch(Exception ex) {
      if (!cancelled) {
        event.fireLogInfoEvent(resources.getMessage(ex.getMessage()));
        event.fireLogLocalInfoEvent(resources.getMessage(ex.getMessage()));
        // update the backup log
        be.message = resources.getMessage(ex.getMessage());
        be.detail = "";
        be.level = -1;
        event.fireLogBackupEvent(be);
        executor.setStopResult("BS_STOP_SUCCESS_WITH_ERROR");
        IOException ioe = new IOException(resources.getMessage(ex.getMessage()));
        ioe.initCause(ex);
        throw ioe;
      }
    }
  }
  
  /**
   * The error marker is checked last, so when both "warning" and "error" exist in workDir the
   * result is the error key. The reporter is closed even if runBackup throws. A cancelled task
   * returns before either step.
   */
  private final void finishBackup() throws IOException,InterruptedException {
    if (cancelled) return;
    try {
      File err = new File(workDir,"error");
      File warn = new File(workDir,"warning");
      if (warn.exists()) stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
      if (err.exists()) stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
      executor.setStopResult(stopStatus);
      executor.runBackup(reporter,true);
    } finally {
      reporter.close();
    }
  }
  
  /**
   * Replaces backupTime with a fresh value and opens the journal under it. The log goes to
   * <backupSetPath>/db/BackupSet/<set ID>/<backupTime>.log, so backupSet and backupSetPath must be
   * set first.
   */
  private final void initLogs() {
    // start log
    backupTime = newBackupTime();
    // start journal
    journal = new BackupJournal(backupSet.getID(), backupTime, context);
    journal.openJournal();
    // create log file for now
    File prsrv_folder = new File(backupSetPath, "db");
    File bkpset_folder = new File(prsrv_folder, "BackupSet");
    File dest = new File(bkpset_folder, backupSet.getID());
    String lfile_name = new StringBuffer().append(backupTime).append(".log").toString();
    logFile = new VersionedFile(new File(dest, lfile_name),backupSet.getID(),backupTime);
    logFile.openLog();
  }

  private final void cleanup() {
    if (journal != null) journal.closeJournal();
    if (logFile != null) logFile.closeLog();
    // fire the completed event
    event.fireCompletedEvent(statusPrefix);
  }
  
  /**
   * Compares the translated message against the translated success and error keys. Anything else,
   * for example the warning result, is logged as a warning with the "[warn]" prefix.
   */
  private final void reportStatus(String msg) {
    if (resources.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(msg)) {
      statusPrefix = "[erro]";
      event.fireLogErrorEvent(msg);
    } else if (resources.getMessage("BS_STOP_SUCCESS").equals(msg)) {
      event.fireLogInfoEvent(msg);
    } else {
      statusPrefix = "[warn]";
      event.fireLogWarnEvent(msg);
    }
    // update the backup log
    BackupLogEvent be = new BackupLogEvent();
    be.message = msg;
    be.detail = "";
    be.level = 100;
    event.fireLogBackupEvent(be);
  }
  
  private final void backupDatabaseMetadata() {
      if (!"DATABASE".equals(backupType)) return;
      try {
          sqlManager.saveMetadata(backupTimeMillis, targetDir);
      } catch (Exception ex) {
          throw ex;
      }
  }
  
  /**
   * Moves each entry whose name differs from the upper-cased local host name under
   * <HOST>/(local)/<name>. For example, on host srv1 an entry "master" goes to
   * SRV1/(local)/master. An entry that cannot be renamed is deleted. If the host name cannot be
   * resolved, nothing is moved and the error is logged.
   */
  private final void moveLocalFiles(File oDir, BackupSetEvent event) {
      try {        
          String lname = InetAddress.getLocalHost().getHostName().toUpperCase();
          File[] ff = oDir.listFiles(); 
          for (int i = 0; ff != null && i < ff.length; i++) {
              String name = ff[i].getName();
              if (!name.equals(lname)) {
                  // files/directories under this directory need to put under local                
                  // rename
                  File n_ = new File(oDir, new StringBuffer().append(lname).append(File.separator).append("(local)").append(File.separator).append(name).toString());
                  if (!n_.getParentFile().exists())
                      FileUtil.mkdirs(n_.getParentFile(),true);                
                  if (!ff[i].renameTo(n_))
                      FileUtil.deleteAll(ff[i]);
              }
          }        
      } catch(UnknownHostException e) {
          event.fireLogErrorEvent(e.getMessage());
      }      
  }

  /**
   * Changes and returns the same collection, so it must accept add. If no instance name contains
   * the set's instance name, an entry for it is appended; e.g. a list holding only MSSQLSERVER
   * gains SQLEXPRESS when the set names SQLEXPRESS.
   */
  public Collection ensureInstance(Collection instances) {
      String instanceName = backupSet.getInstanceName();
      // check the instance
      for (Iterator ii = instances.iterator(); ii.hasNext(); ) {
          SQLServerMgr.SQLInstance ins = (SQLServerMgr.SQLInstance)ii.next();
          if (ins.getInstanceName().indexOf(instanceName) != -1) {
              return instances;
          }
      }
      instances.add(new SQLServerMgr.SQLInstance(instanceName, true));
      return instances;
  }
  
  public String buildBackupPath(AppContext context, String bkpSetPath) {
      ConfigurationFile configStore = context.getConfigStore();
      String obcid = configStore.getClientId();
      int ii = obcid.indexOf(":");
      // Drops everything from the first colon on, so "abc:123" becomes "abc".
      if (ii != -1) obcid = obcid.substring(0, ii);
      // Result: <bkpSetPath>/<client ID>/<user ID>.
      StringBuffer sb = new StringBuffer().append(bkpSetPath).append(File.separator).append(obcid).append(File.separator).append(configStore.getUserId());
      return sb.toString();
  }

  /**
   * Skipped when cancelled, whereas endLocalLog always fires from run().
   */
  private final void startLocalLog() {
    if (cancelled) return;
    event.fireLogStartLocalEvent("");
  }
  
  private final void endLocalLog(String code) {
    event.fireLogEndLocalEvent(code);
  }
  
  /**
   * Has no catch, so a read failure goes up to executeBackup, whose finally releases the tree.
   */
  private final void readExtraFiles() throws IOException,InterruptedException {
    if (cancelled) return;
    FileSource fileSource = ExtraLocalFileTree.createFileSource(sourceDir);
    reader = new ExtraLocalFileTree(fileSource, event);
    reader.openTree();
    String msg1 = resources.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
    event.fireLogInfoEvent(msg1);
    event.fireLogLocalInfoEvent(msg1);
    // update the backup log
    BackupLogEvent be = new BackupLogEvent();
    be.message = msg1;
    be.detail = "";
    be.level = -1;
    event.fireLogBackupEvent(be);
    // read returns the tree to keep, which replaces the one that was opened.
    reader = (ExtraLocalFileTree)reader.read(backupSet,backupSetPath);
    String msg2 = resources.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg1, resources.getMessage("BS_COMPLETE"));
    event.fireLogInfoEvent(msg2);
    event.fireLogLocalInfoEvent(msg2);
    // update the backup log
    be.message = msg2;
    be.detail = "";
    be.level = -1;
    event.fireLogBackupEvent(be);
  }
  
  private final void releaseResources() throws IOException {
    if (cancelled) return;
    try {
      reporter.begin();
      // A failed comparison stops the backup with an error; the collector and tree are then
      // released when the run ends.
      reporter.compare(reader,fileCollector);
    } catch(Exception e) {
     e.printStackTrace();
     executor.setStopResult("BS_STOP_SUCCESS_WITH_ERROR");
     IOException ioe = new IOException(e.getMessage());
     ioe.initCause(e);
     throw ioe;
    }
    // After a successful comparison both are released and nulled, so executeBackup's finally skips
    // them.
    fileCollector.release();
    fileCollector = null;
    reader.releaseTree();
    reader = null;
    // Requests garbage collection and finalization once the collector and tree are no longer
    // referenced.
    System.gc();
    System.gc();
    System.gc();
    System.runFinalization();
  }

	static final BackupJournal getJournal(SqlBackupTask sqlBackupTask) {
		return sqlBackupTask.journal;
	}

	static final BackupSetEvent getEvent(SqlBackupTask sqlBackupTask) {
		return sqlBackupTask.event;
	}

	static final LocalBackupProcessor getExecutor(SqlBackupTask sqlBackupTask) {
		return sqlBackupTask.executor;
	}

	/**
	 * Stores the flag on the given task and returns the same value.
	 */
	static final boolean setCancelled(SqlBackupTask sqlBackupTask, boolean bvalue) {
		sqlBackupTask.cancelled = bvalue;
		return bvalue;
	}

	static final VersionedFile getLogFile(SqlBackupTask sqlBackupTask) {
		return sqlBackupTask.logFile;
	}  
  
}
