/*
 * Runs SQL Server backups through SQLServerMgr and reports progress on a BackupSetEvent. Callers
 * list instances, then list databases, which also sets the authentication mode kept in a field,
 * then call runBackup for each database. runBackup builds a T-SQL BACKUP statement in
 * executeBackup and then checks for the output file. One listener forwards the manager's messages
 * to the backup event, and the other sets the shared interrupted flag when the backup is stopped.
 * The default instance is shown as the host name plus the separator plus (local), and it is mapped
 * back to (local) before the manager sees it.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerBackupEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class SqlServerBackupHelper {

  /**
   * If a database name holds any one of these characters, escapeName encodes the name before it is
   * used in a folder or file name. A name without them is used as is.
   */
  private String[] illegalChars = new String[] { "\\", "/", ":", "*", "?", "\"", "<", ">", "|" };

  private static final ObcRes resources = AppContext.getResources();

  private String hostName;

  private com.ixdaria.afc.event.BackupSetListener infoListener;

  private SQLServerBackupEvent.Listener backupListener;

  /**
   * Authentication mode passed to the manager; it is 1 unless updateAuthMode finds the NAME
   * marker. runBackup does not refresh it, so it reflects the last listDatabases or updateAuthMode
   * call.
   */
  private int authMode = 1;

  /**
   * Supplies the suffix added to backup file names and the path check used by prepareDirectory.
   */
  private com.ixdaria.afc.util.TimestampUtil timestampFormatter = new com.ixdaria.afc.util.TimestampUtil();

  private BackupSetEvent backupEvent;

  private SQLServerMgr sqlMgr;

  /**
   * Set through the interrupt listener while a backup runs. executeBackup reads it after the
   * manager returns, and when it is set the output-file check is skipped.
   */
  private boolean interrupted = false;

  private SQLServerBackupEvent sqlBackupEvent;

  private String sqlVersion;

  private ObcRes messages = AppContext.getResources();

  public SqlServerBackupHelper() throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary {
    this(new BackupSetEvent());
  }

  /**
   * Both listeners are built here but are registered only while runBackup runs. An IOException
   * from the manager lookup, the host name lookup or the version query is sent as an error event
   * rather than thrown. The helper can therefore exist with sqlMgr, hostName or sqlVersion unset.
   */
  public SqlServerBackupHelper(BackupSetEvent be) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary {
    this.backupListener = new SqlServerInfoListener(this);
    this.infoListener = new SqlServerInterruptListener(this);
    this.backupEvent = be;
    this.sqlBackupEvent = new SQLServerBackupEvent();
    try {
      this.sqlMgr = SQLServerMgr.getInstance(sqlBackupEvent);
      // The upper-cased host name forms the displayed default-instance name; for example, host srv
      // gives SRV\(local) on Windows.
      this.hostName = InetAddress.getLocalHost().getHostName().toUpperCase();
      sqlVersion = sqlMgr.getSQLVersion();
    } catch (IOException e) {
      be.fireLogErrorEvent(e.getMessage());
    }
  }

  /**
   * An empty result gives mode 1. Mode 2 needs the first entry's trimmed, upper-cased name to
   * equal "NAME". Any exception is swallowed and authMode falls back to mode 1.
   */
  public void updateAuthMode(String instanceName) {
    try {
      ArrayList methodName = new ArrayList();
      methodName = sqlMgr.check_Authenticate(instanceName);
      if (methodName.size() == 0) {
        authMode = 1;
      } else {
        SQLServerMgr.SQLDataBase sqlDb;
        // check_Authenticate may return plain strings or SQLDataBase objects; a string is wrapped
        // so that both kinds are read the same way.
        Object obj = methodName.get(0);
        if (obj instanceof String) {
          sqlDb = new SQLServerMgr.SQLDataBase((String) obj, "");
        } else {
          sqlDb = (SQLServerMgr.SQLDataBase) obj;
        }

        String name = sqlDb.getDataBaseName();
        if (name == null || "".equals(name.trim()) || !name.trim().toUpperCase().equals("NAME")) {
          authMode = 1;
        } else {
          authMode = 2;
        }
      }
    } catch (Exception e) {
      authMode = 1;
    }
  }

  /**
   * Returns the manager's instances without "." and, unless the version is "7", without any name
   * containing (local). An entry whose name contains MSSQLSERVER is renamed in place. The
   * credentials are not used, and the SQL_M_ERR_NOTFOUND message is thrown when SQL Server is not
   * installed.
   */
  public ArrayList listInstances(String strUsername, String strPassword) {
    try {
      ArrayList methodList = new ArrayList(40);

      if (!sqlMgr.isSQLInstalled()) {
        throw new Exception(resources.getMessage("SQL_M_ERR_NOTFOUND"));
      }

      ArrayList arEv1 = new ArrayList(40);
      ArrayList arInstanceList = sqlMgr.listInstance();
      for (int i = 0; i < arInstanceList.size(); i++) {
        SQLServerMgr.SQLInstance sqlinstance = (SQLServerMgr.SQLInstance) arInstanceList.get(i);
        String instanceName = sqlinstance.getInstanceName();

        // The default instance is listed under the host name; it is mapped back to (local)
        // when databases are listed or backed up.
        if (instanceName.equals(".")) continue;
        if (!isSqlServer7()) {
          if(instanceName.indexOf("(local)") != -1){
            continue;
          }
        }

        // For host SRV, an instance named MSSQLSERVER becomes SRV\(local), the form that
        // listDatabases and executeBackup map back.
        if (instanceName.indexOf("MSSQLSERVER") != -1) {
          sqlinstance.setInstanceName(hostName + File.separator + "(local)");
        }
        arEv1.add(sqlinstance);
      }
      return arEv1;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Maps the host-based default name to (local), matching case-insensitively, then refreshes
   * authMode for that instance before asking the manager for databases. Any manager failure
   * becomes the generic not-found message. An empty list throws SQL_DATABASE_NOT_FOUND with the
   * instance name.
   */
  public ArrayList listDatabases(String username, String password, String instanceName) {
    try {
      if (instanceName.equalsIgnoreCase(hostName + File.separator + "(local)")) {
        instanceName = "(local)";
      }
      updateAuthMode(instanceName);

      ArrayList methodArr = new ArrayList();

      try {
        methodArr = sqlMgr.getDatabase(instanceName, username, password, authMode);
      } catch (Exception e) {
        throw new Exception(resources.getMessage("SQL_M_ERR_NOTFOUND"));
      }

      if (methodArr.size() == 0) {
        String errMsg = messages.getMessage("SQL_DATABASE_NOT_FOUND", instanceName);
        throw new Exception(errMsg);

      }

      // Wrap plain database names as SQLDataBase objects
      for (int i = 0; i < methodArr.size(); i++) {
        Object obj = methodArr.get(i);
        if (obj instanceof String) {
          // Replacing the entry at the same index keeps the order and size, so the loop index
          // stays valid.
          methodArr.remove(i);
          methodArr.add(i, new SQLServerMgr.SQLDataBase((String) obj, ""));
        }
      }
      return methodArr;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Backs up one database into destPath/instanceName/escapedName and creates that folder when it
   * is missing. tempdb is skipped, and master is always backed up full. Failures from
   * executeBackup are logged through the event rather than thrown. Any backupType other than
   * DATABASE, DIFFERENTIAL or LOG makes executeBackup throw, and that error is logged too.
   */
  public void runBackup(String username, String password, String instanceName, String database,
                        String destPath, String backupType, long backupTime) {
    String backupTypeStr;
    
    sqlBackupEvent.addListener(backupListener);
    
    // Starts as the full-backup label, which the master notice uses; below it is replaced for
    // differential or log runs.
    backupTypeStr = messages.getMessage("UI_V_BACKUP_DBFULL");
    
    if ("tempdb".equals(database)) {
      sqlBackupEvent.removeListener(backupListener);
      return; // skip tempdb
    }
    
    // A DIFFERENTIAL or LOG request for master is rewritten to DATABASE. strDb names the requested
    // kind in the notice and stays empty for any other type.
    if ("master".equals(database)) {
      if (!"DATABASE".equals(backupType)) {
        String strDb = "";
        
        if ("DIFFERENTIAL".equals(backupType)) {
          strDb = messages.getMessage("SQL_V_DIFFERENTIAL");
        }
        if ("LOG".equals(backupType)) {
          strDb = messages.getMessage("SQL_V_LOG");
        }
        backupType = "DATABASE"; // force to full
        String infoMsg =
          messages.getMessage("SQL_BACKUP_MASTER_RUN_AS_FULL", database, strDb,
                                          backupTypeStr);
        backupEvent.fireLogInfoEvent(infoMsg);
        BackupLogInfo infoEvent = new BackupLogInfo();
        infoEvent.message = (infoMsg);
        infoEvent.path = ("");
        infoEvent.code = (-1);
        backupEvent.fireLogBackupEvent(infoEvent);
        backupEvent.fireLogLocalInfoEvent(infoMsg);
        backupEvent.fireLogServerInfoEvent(infoMsg);
      }
    }

    String escapedDatabase = escapeName(database);
    
    // Example: destPath D:\bak, instance SRV\(local) and database Sales give
    // D:\bak\SRV\(local)\Sales. On Windows the separator in the unescaped instance name makes a
    // nested folder.
    File backupDir = new File(destPath, instanceName + File.separator + escapedDatabase);
    if (!backupDir.exists()) {
      com.ixdaria.afc.util.FileOps.createDirectory(backupDir, true);
    }

    try {

      if ("DIFFERENTIAL".equals(backupType)) {
        backupTypeStr = messages.getMessage("UI_V_BACKUP_DBDIFF");
      }
      if ("LOG".equals(backupType)) {
        backupTypeStr = messages.getMessage("UI_V_BACKUP_TL");
      }

      String infoMsg =
        messages.getMessage("BS_DATABASE_BACKUP_START", instanceName + File.separator + database,
                                        backupTypeStr);
      backupEvent.fireLogInfoEvent(messages.getMessage("BS_GENERAL_MSG", infoMsg,
                                                       backupDir.getAbsolutePath()));
      backupEvent.fireLogLocalInfoEvent(messages.getMessage("BS_GENERAL_MSG", infoMsg,
                                                            backupDir.getAbsolutePath()));
      BackupLogInfo infoEvent = new BackupLogInfo();
      infoEvent.message = (infoMsg);
      infoEvent.path = (backupDir.getAbsolutePath());
      infoEvent.code = (-1);
      backupEvent.fireLogBackupEvent(infoEvent);
      backupEvent.fireLogServerInfoEvent(messages.getMessage("BS_GENERAL_MSG", infoMsg,
                                                             backupDir.getAbsolutePath()));
      // Clears any stop left from an earlier run before the interrupt listener is attached, so
      // only events during this run can end it.
      this.setInterrupted(false);
      backupEvent.addListener(infoListener);
      // authMode here is the field value from the last updateAuthMode call, whichever instance
      // that call was for.
      executeBackup(username, password, instanceName, database, backupDir.getCanonicalPath(),
                    backupType, backupTime, authMode);

      // BS_END is logged even when executeBackup returned early after an interrupt or reported a
      // missing file.
      String message = messages.getMessage("BS_END");
      backupEvent.fireLogInfoEvent(message);
      backupEvent.fireLogLocalInfoEvent(message);
      infoEvent.message = (message);
      infoEvent.path = ("");
      infoEvent.code = (-1);
      backupEvent.fireLogBackupEvent(infoEvent);
      backupEvent.fireLogServerInfoEvent(message);
    } catch (Exception e) {
      backupEvent.fireLogErrorEvent(e.getMessage());
      backupEvent.fireLogLocalErrorEvent(e.getMessage());
      BackupLogInfo errorEvent = new BackupLogInfo();
      errorEvent.message = (e.getMessage());
      errorEvent.path = (backupDir.getAbsolutePath());
      errorEvent.code = (-1);
      backupEvent.fireLogBackupEvent(errorEvent);
    } finally {
      // Removing both listeners here covers the normal path and the error path, so listeners do
      // not build up on the shared event objects across runs.
      sqlBackupEvent.removeListener(backupListener);
      backupEvent.removeListener(infoListener);
    }
  }

  /**
   * Maps backupType to the BACKUP target and option and builds a timestamped file name. It then
   * runs the statement and checks that the file exists. It throws for any type other than
   * DATABASE, DIFFERENTIAL or LOG.
   */
  private void executeBackup(String strUsername, String strPassword, String instanceName,
                             String database, String destPath, String backupType, long backupTime,
                             int authMode) throws Exception {
    String strSQLRequest, optionKeyword, strSQLDescription, strBak;

    if ("DATABASE".equals(backupType)) {
      strBak = "DATABASE";
      strSQLDescription = "Complete Database Backup of " + database;
      optionKeyword = "";
    } else if ("DIFFERENTIAL".equals(backupType)) {
      strBak = "DATABASE";
      strSQLDescription = "Differential Database Backup of " + database;
      optionKeyword = ", DIFFERENTIAL";
    } else if ("LOG".equals(backupType)) {
      strBak = "LOG";
      strSQLDescription = "Transaction Log Backup of " + database;
      optionKeyword = "";
    } else {
      throw new Exception("Invalid Backup Type!");
    }

    String escapedDatabase = escapeName(database);
    String backupFile;
    // Full backups are named DATABASE_<name>.bak plus the timestamp suffix. Differential and log
    // names also start with a yyyy-MM-dd(HH-mm-ss)_ date-time prefix; for example,
    // <prefix>LOG_Sales.bak plus the suffix.
    if ("DATABASE".equals(backupType)) {
      backupFile =
        appendTimestamp(destPath + File.separator + backupType + "_" + escapedDatabase + ".bak", backupTime);
    } else {
      backupFile =
        appendTimestamp(destPath + File.separator + formatTimestamp("yyyy-MM-dd(HH-mm-ss)_", backupTime)
                        + backupType + "_" + escapedDatabase + ".bak", backupTime);
    }

    strSQLRequest =
      "DECLARE @dbname char(128) SET @dbname = ''{1}'' " + "BACKUP {0} @dbname TO DISK = ''{2}'' "
          + "WITH SKIP, DESCRIPTION = ''{3}''{4} ";
    strSQLRequest =
      MessageFormat.format(strSQLRequest, new String[] { strBak, quoteSql(database), quoteSql(backupFile),
          quoteSql(strSQLDescription), optionKeyword });

    AppLog.log("Spooling", "Backup Query :" + strSQLRequest);

    // The manager receives (local), while the folder built by runBackup keeps the host-based name.
    if (instanceName.equalsIgnoreCase(hostName + File.separator + "(local)")) {
      instanceName = "(local)";
    }

    File df = new File(backupFile);
    // An existing file with the same name is removed first, so the existence check below reflects
    // this run only.
    if (df.exists()) df.delete();
    
    sqlMgr.backupDatabase(instanceName, database, strUsername, strPassword, backupFile,
                          strSQLRequest, authMode);
    if (interrupted) return;
    
    // A missing file is reported as an error event but not thrown, so runBackup still logs BS_END.
    if (!df.exists()) {
      backupEvent.fireLogErrorEvent(resources.getMessage("BS_FILE_DOES_NOT_EXIST", backupFile));
      backupEvent.fireLogLocalErrorEvent(resources.getMessage("BS_FILE_DOES_NOT_EXIST", backupFile));
      BackupLogInfo id = new BackupLogInfo();
      id.message = (resources.getMessage("BS_FILE_DOES_NOT_EXIST", backupFile));
      id.path = ("");
      id.code = (-1);
      backupEvent.fireLogBackupEvent(id);
    }

    // Stamps the file with the current time; when the file is missing, File.setLastModified just
    // returns false.
    df.setLastModified(System.currentTimeMillis());
  }

  // Doubles single quotes so a value can be placed inside a T-SQL string literal
  private static String quoteSql(String value) {
    return value.replace("'", "''");
  }

  public String getHostName2() {
    return hostName;
  }

  /**
   * Checks the path with TimestampUtil.checkPath, passing true. Any failure is replaced by the
   * SQL_M_ERR_NOTFOUND message and rethrown unchecked.
   */
  public void prepareDirectory(String backupPath) {
    try {
      File dirFile = new File(backupPath);
      try {
        this.timestampFormatter.checkPath(dirFile, true);
      } catch (Exception e) {
        throw new Exception(messages.getMessage("SQL_M_ERR_NOTFOUND"));
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private final String formatTimestamp(String dateFormat, long time) {
    return DateFormatter.format(new Date(time), dateFormat);
  }

  /**
   * Keeps the helper's flag and the manager's flag in step; the manager is skipped when
   * construction left it null.
   */
  private void setInterrupted(boolean interrupted) {
    this.interrupted = interrupted;
    if (sqlMgr != null) {
      sqlMgr.setInterrupted(interrupted);
    }
  }

  /**
   * True only when the manager reports version "7"; listInstances then keeps entries containing
   * (local).
   */
  private boolean isSqlServer7() {
    boolean sql6Dot5 = "7".equals(sqlMgr.getSQLVersion());
    return sql6Dot5;
  }

  /**
   * Unlike listDatabases, this reduces any instance name ending in (local) to (local), whatever
   * comes before it.
   */
  public void setRecoveryModel(String instanceName, String strUsername, String strPassword,
                               SQLServerMgr.SQLDataBase database, String recoverModel) {
    if (instanceName.endsWith("(local)")) {
      instanceName = "(local)";
    }
    sqlMgr.SetDataBaseRecoveryModel(instanceName, strUsername, strPassword, database, recoverModel);
  }

  /**
   * Appends TimestampUtil's suffix for backupTime to the given string, which executeBackup passes
   * as a full .bak file name.
   */
  public String appendTimestamp(String outputDir, long backupTime) {
    String timestampSuffix = timestampFormatter.getSuffix(backupTime);
    return outputDir + timestampSuffix;
  }

  /**
   * The manager first loads the database's recovery state, reporting through sqlBackupEvent. The
   * state is then read back by database name, and getMode gives the model string.
   */
  public String getRecoveryModel(String instanceName, String strUsername, String strPassword,
                                 SQLServerMgr.SQLDataBase database) {
    if (instanceName.endsWith("(local)")) {
      instanceName = "(local)";
    }
    sqlMgr.GetDataBaseRecoveryModel(instanceName, strUsername, strPassword, database.getDataBaseName(),
                                    this.sqlBackupEvent);
    SQLServerMgr.SQLDataBase db = sqlMgr.getSQLDataBase(database.getDataBaseName());
    return db.getMode();
  }

  /**
   * Returns the name unchanged unless it holds one of illegalChars; then the whole name goes
   * through FileNameEncoder. For example, Sales stays Sales, while a name with a slash is encoded.
   */
  public String escapeName(String name) {
    for (int i = 0; i < illegalChars.length; i++) {
      if (name.indexOf(illegalChars[i]) != -1) {
        return FileNameEncoder.encode(name);
      }
    }
    return name;
  }

  /**
   * Backslash splitting is tried first, and slash splitting only when that gives one part or
   * fewer. So a\b\c\d and a/b/c/d both pass.
   */
  public static boolean isValidDbPath(String logObject)
  {
    String[] split = StringUtil.split(logObject, "\\");
    if (split.length <= 1)
    {
      split = StringUtil.split(logObject, "/");
      if (split.length == -1)
      {
        return false;
      }
    }
    // Only a path with exactly four backslash- or slash-separated parts is accepted.
    if (split.length == 4)
    {
      String string = split[0];
      String string2 = split[1];
      String string3 = split[2];
      String string4 = split[3];
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Package-level access used by the listener classes to reach this helper's backup event.
   */
  static BackupSetEvent getBackupEvent(SqlServerBackupHelper helper) {
    return helper.backupEvent;
  }

  /**
   * Package-level access used by the interrupt listener; it goes through setInterrupted so the
   * manager is updated too.
   */
  static void updateInterrupted(SqlServerBackupHelper helper, boolean interrupted) {
    helper.setInterrupted(interrupted);
  }

  /**
   * The cast to T is unchecked and erased, so t is thrown unchanged, checked or not, without a
   * throws clause on callers. The RuntimeException return type only lets callers write throw
   * sneakyThrow(t); the method never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
