/*
 * Drives SQL Server backups through SQLServerMgr: it lists instances and databases, chooses an
 * authentication level and writes full, differential or log backups to files. In backupDatabase,
 * start messages go to several event channels, listeners are registered on both event objects, and
 * runBackupCommand builds a T-SQL BACKUP statement and hands it to SQLServerMgr; the end message
 * and listener removal happen in every case. authLevel is set by checkAuthentication, which
 * listDatabases calls, and is read by backupDatabase, so a backup uses whatever level the last
 * listing chose, starting at 1. The interrupted flag is mirrored into SQLServerMgr through
 * setInterrupted.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener2;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.SQLServerBackupEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class SQLServerBackupManager
{
  private SQLServerBackupEvent sqlBackupEvent;
  private SQLServerMgr sqlMgr;
  private BackupSetEvent event;
  private boolean interrupted;
  /**
   * Characters that make sanitizeFileName encode the whole name rather than use it as a file name.
   */
  private String[] illegalChars;
  private String hostName;
  private ObcRes messages;
  private String sqlVersion;
  /**
   * 1 by default; checkAuthentication may raise it to 2.
   */
  private int authLevel;
  /**
   * These listener objects are created once and are added and removed around every backupDatabase
   * call.
   */
  private SQLServerBackupEvent.Listener backupListener;
  private EventListener2 eventListener;
  /**
   * Assigned in the static initializer from the same BackupContext source as messages.
   */
  private static final ObcRes resource;
  private FileUtilHelper fileUtil = new FileUtilHelper();

  public SQLServerBackupManager()
    throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
  {
    this(new BackupSetEvent());
  }

  public SQLServerBackupManager(BackupSetEvent argEvent)
    throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
  {
    this.interrupted = false;
    this.messages = BackupContext.getObcRes();
    this.authLevel = 1;
    this.backupListener = new SqlBackupEventListener(this);
    this.eventListener = new SqlBackupSetEventListener(this);
    this.illegalChars = new String[] { "\\", "/", ":", "*", "?", "\"", "<", ">", "|" };

    this.event = argEvent;
    this.sqlBackupEvent = new SQLServerBackupEvent();
    // An IOException here is only logged. Any field assigned after the failing call, such as
    // hostName or sqlVersion, stays null.
    try
    {
      this.sqlMgr = SQLServerMgr.getInstance(this.sqlBackupEvent);
      this.hostName = InetAddress.getLocalHost().getHostName().toUpperCase();

      this.sqlVersion = this.sqlMgr.getSQLVersion();
    }
    catch (IOException e)
    {
      argEvent.fireLogErrorEvent(e.getMessage());
    }
  }

  /**
   * Sets authLevel to 2 only when the first entry returned is named "NAME" (trimmed, any case). An
   * empty list or any other name gives 1, and any exception also gives 1.
   */
  public void checkAuthentication(String argInstName)
  {
    String strSysDBName = "";
    SQLServerMgr.SQLDataBase db = null;
    try
    {
      ArrayList sysAuthThreshold = new ArrayList();
      sysAuthThreshold = this.sqlMgr.check_Authenticate(argInstName);
      if (sysAuthThreshold.size() == 0)
      {
        this.authLevel = 1;
      }
      else
      {
        // A plain String entry is wrapped as an SQLDataBase with an empty second field, so both
        // entry shapes are read the same way.
        Object obj = sysAuthThreshold.get(0);
        if ((obj instanceof String))
        {
          db = new SQLServerMgr.SQLDataBase((String)obj, "");
        }
        else
        {
          db = (SQLServerMgr.SQLDataBase)obj;
        }

        strSysDBName = db.getDataBaseName();
        if ((strSysDBName == null) || ("".equals(strSysDBName.trim())) || (!strSysDBName.trim().toUpperCase().equals("NAME")))
        {
          this.authLevel = 1;
        }
        else
        {
          this.authLevel = 2;
        }
      }
    } catch (Exception e) {
      this.authLevel = 1;
    }
  }

  public ArrayList listInstances(String argUserName, String argPass)
  {
    try
    {
      // When SQL Server is not installed, the method fails with the localized not-found message.
      if (!this.sqlMgr.isSQLInstalled())
      {
        throw new Exception(resource.getMessage("SQL_M_ERR_NOTFOUND"));
      }

      ArrayList strRC = new ArrayList(40);
      ArrayList sysDBNames = new ArrayList(40);
      strRC = this.sqlMgr.listInstance();
      for (int iCnt = 0; iCnt < strRC.size(); iCnt++)
      {
        SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance)strRC.get(iCnt);
        String instName = instance.getInstanceName();
        // Skips an instance named "." and, unless the version string is exactly "7", any name
        // containing "(local)".
        if ((instName.equals(".")) || ((!isSqlServer7()) && (instName.indexOf("(local)") != -1)))
        {
          continue;
        }

        // The default instance is renamed to the upper-cased host followed by the separator and
        // "(local)", e.g. host srv1 on Windows gives "SRV1\(local)", which listDatabases maps
        // back.
        if (instName.indexOf("MSSQLSERVER") != -1)
        {
          instance.setInstanceName(hostName + File.separator + "(local)");
        }

        sysDBNames.add(instance);
      }

      return sysDBNames;
    }
    catch (Throwable thrown)
    {
      // sneakyThrow passes on any checked exception unchanged, even though this method declares
      // none.
      throw SQLServerBackupManager.<RuntimeException>sneakyThrow(thrown);
    }
  }

  public String getHostName2()
  {
    return this.hostName;
  }

  public ArrayList listDatabases(String argUserName, String argPass, String argInstName)
  {
    try
    {
      // Undoes the renaming from listInstances, ignoring case, so SQLServerMgr receives "(local)".
      if (argInstName.equalsIgnoreCase(hostName + File.separator + "(local)"))
      {
        argInstName = "(local)";
      }

      // This must run before getDatabase, which reads the authLevel it sets.
      checkAuthentication(argInstName);
      ArrayList strRC = new ArrayList();
      try
      {
        strRC = this.sqlMgr.getDatabase(argInstName, argUserName, argPass, this.authLevel);
      } catch (Exception e) {
        throw new Exception(resource.getMessage("SQL_M_ERR_NOTFOUND"));
      }

      if (strRC.size() == 0)
      {
        String msg = this.messages.getMessage("SQL_DATABASE_NOT_FOUND", argInstName);
        throw new Exception(msg);
      }

      // Removing and then adding at the same index keeps the list size and order, so iCnt stays
      // valid while String entries become SQLDataBase objects.
      for (int iCnt = 0; iCnt < strRC.size(); iCnt++)
      {
        Object obj = strRC.get(iCnt);
        if ((obj instanceof String))
        {
          strRC.remove(iCnt);
          strRC.add(iCnt, new SQLServerMgr.SQLDataBase((String)obj, ""));
        }
      }

      return strRC;
    }
    catch (Throwable thrown)
    {
      throw SQLServerBackupManager.<RuntimeException>sneakyThrow(thrown);
    }
  }

  public void backupDatabase(String argUserName, String argPass, String argHostName, String argDBName, String argBackupPath, String argBackupType, long argModDate)
  {
    // tempdb returns before any listener is added or any event is fired, so nothing is left
    // registered.
    if ("tempdb".equals(argDBName))
    {
      return;
    }

    this.sqlBackupEvent.addListener(this.backupListener);

    String bkpMode = this.messages.getMessage("UI_V_BACKUP_DBFULL");

    // master is always backed up in full. DIFFERENTIAL, LOG or any other non-DATABASE type becomes
    // DATABASE and a notice goes to every channel; for types other than DIFFERENTIAL and LOG, the
    // original type in that notice is empty.
    if (("master".equals(argDBName)) && (!"DATABASE".equals(argBackupType)))
    {
      String oriBakType = "";

      if ("DIFFERENTIAL".equals(argBackupType))
      {
        oriBakType = this.messages.getMessage("SQL_V_DIFFERENTIAL");
      }

      if ("LOG".equals(argBackupType))
      {
        oriBakType = this.messages.getMessage("SQL_V_LOG");
      }

      argBackupType = "DATABASE";

      String displayMessage = this.messages.getMessage("SQL_BACKUP_MASTER_RUN_AS_FULL", argDBName, oriBakType, bkpMode);
      this.event.fireLogInfoEvent(displayMessage);
      LogBackupEvent logMsg = new LogBackupEvent();
      logMsg.message = displayMessage;
      logMsg.path = "";
      logMsg.code = -1;
      this.event.fireLogBackupEvent(logMsg);
      this.event.fireLogLocalInfoEvent(displayMessage);
      this.event.fireLogServerInfoEvent(displayMessage);
    }

    // The directory is <backupPath>/<host>/<name>, where a name containing any of the illegal
    // characters is replaced by its Base64 form.
    String safeDBName = sanitizeFileName(argDBName);

    File bkpDir = new File(argBackupPath, argHostName + File.separator + safeDBName);
    if (!bkpDir.exists())
    {
      FileOps.makeDirs(bkpDir, true);
    }
    try
    {
      if ("DIFFERENTIAL".equals(argBackupType))
      {
        bkpMode = this.messages.getMessage("UI_V_BACKUP_DBDIFF");
      }

      if ("LOG".equals(argBackupType))
      {
        bkpMode = this.messages.getMessage("UI_V_BACKUP_TL");
      }

      String logInfo = this.messages.getMessage("BS_DATABASE_BACKUP_START", argHostName + File.separator + argDBName, bkpMode);
      this.event.fireLogInfoEvent(this.messages.getMessage("BS_GENERAL_MSG", logInfo, bkpDir.getAbsolutePath()));
      this.event.fireLogLocalInfoEvent(this.messages.getMessage("BS_GENERAL_MSG", logInfo, bkpDir.getAbsolutePath()));

      LogBackupEvent logMsg = new LogBackupEvent();
      logMsg.message = logInfo;
      logMsg.path = bkpDir.getAbsolutePath();
      logMsg.code = -1;
      this.event.fireLogBackupEvent(logMsg);

      this.event.fireLogServerInfoEvent(this.messages.getMessage("BS_GENERAL_MSG", logInfo, bkpDir.getAbsolutePath()));

      // Clearing the flag first keeps an earlier interrupt from cutting this run short.
      setInterrupted(false);
      this.event.addListener(this.eventListener);
      // getCanonicalPath can throw IOException, which the catch below handles like a backup
      // failure.
      runBackupCommand(argUserName, argPass, argHostName, argDBName, bkpDir.getCanonicalPath(), argBackupType, argModDate, this.authLevel);
    } catch (Exception e) {
      this.event.fireLogErrorEvent(e.getMessage());
      this.event.fireLogLocalErrorEvent(e.getMessage());

      LogBackupEvent logMsg = new LogBackupEvent();
      logMsg.message = e.getMessage();
      logMsg.path = bkpDir.getAbsolutePath();
      logMsg.code = -1;
      this.event.fireLogBackupEvent(logMsg);
    } finally {
      String logInfo = this.messages.getMessage("BS_END");
      this.event.fireLogInfoEvent(logInfo);
      this.event.fireLogLocalInfoEvent(logInfo);

      LogBackupEvent logMsg = new LogBackupEvent();
      logMsg.message = logInfo;
      logMsg.path = "";
      logMsg.code = -1;
      this.event.fireLogBackupEvent(logMsg);

      this.event.fireLogServerInfoEvent(logInfo);
      this.sqlBackupEvent.removeListener(this.backupListener);
      this.event.removeListener(this.eventListener);
    }
  }

  public void cleanDirectory(String path)
  {
    try
    {
      File localFile = new File(path);
      try
      {
        // Any failure to delete is reported with the generic not-found message, not with the
        // original cause.
        this.fileUtil.delete(localFile, true);
      }
      catch (Exception afcex) {
        throw new Exception(this.messages.getMessage("SQL_M_ERR_NOTFOUND"));
      }
    }
    catch (Throwable thrown)
    {
      throw SQLServerBackupManager.<RuntimeException>sneakyThrow(thrown);
    }
  }

  private final String formatTimestamp(String format, long date)
  {
    return DateFormatter.format(new Date(date), format);
  }

  private void runBackupCommand(String argUserName, String argPass, String argHostName, String argDBName, String argBackupPath, String argBackupType, long argModDate, int argAuthLevel)
  {
    try
    {
      // In MessageFormat, '' yields one literal quote, so {1}, {2} and {3} land inside SQL string
      // literals. {4} appends ", DIFFERENTIAL" or nothing, e.g. "BACKUP DATABASE @dbname TO DISK =
      // '...' WITH SKIP, DESCRIPTION = 'Differential Database Backup of Sales', DIFFERENTIAL".
      String strBackupCommand = "DECLARE @dbname char(128) SET @dbname = ''{1}'' BACKUP {0} @dbname TO DISK = ''{2}'' WITH SKIP, DESCRIPTION = ''{3}''{4} ";
      String withDiff = "";

      String description = "";

      String strBackupType = "";

      if ("DATABASE".equals(argBackupType))
      {
        strBackupType = "DATABASE";

        description = "Complete Database Backup of " + argDBName;
      }
      else if ("DIFFERENTIAL".equals(argBackupType))
      {
        strBackupType = "DATABASE";

        description = "Differential Database Backup of " + argDBName;
        withDiff = ", DIFFERENTIAL";
      }
      else
      {
        // Types other than DATABASE, DIFFERENTIAL and LOG throw here, and backupDatabase logs the
        // error.
        if (!"LOG".equals(argBackupType))
        {
          throw new Exception("Invalid Backup Type!");
        }
        strBackupType = "LOG";

        description = "Transaction Log Backup of " + argDBName;
      }

      String safeDBName = this.sanitizeFileName(argDBName);

      String destFile = null;
      // A full backup file is named DATABASE_<name>.bak plus formatSuffix's text for argModDate.
      // Differential and log files also get a yyyy-MM-dd(HH-mm-ss)_ prefix, so several of them can
      // sit side by side.
      if ("DATABASE".equals(argBackupType))
      {
        destFile = this.buildTimestampedPath(argBackupPath + File.separator + argBackupType + "_" + safeDBName + ".bak", argModDate);
      }
      else
      {
        destFile = this.buildTimestampedPath(argBackupPath + File.separator + this.formatTimestamp("yyyy-MM-dd(HH-mm-ss)_", argModDate) + argBackupType + "_" + safeDBName + ".bak", argModDate);
      }

      // Single quotes are doubled so the values cannot end the SQL string literals early.
      Object[] object = {strBackupType, argDBName.replace("'", "''"), destFile.replace("'", "''"), description.replace("'", "''"), withDiff };

      MessageFormat MessageFormat = new MessageFormat(strBackupCommand);
      strBackupCommand = MessageFormat.format(object);

      // The complete statement, including the destination path, goes to the "Spooling" log.
      ObcLog.log("Spooling", "Backup Query :" + strBackupCommand);

      if (argHostName.equalsIgnoreCase(this.hostName + File.separator + "(local)"))
      {
        argHostName = "(local)";
      }

      // Removing any earlier file lets the existence check after the backup show whether this run
      // produced it.
      File f = new File(destFile);
      if (f.exists())
      {
        f.delete();
      }

      this.sqlMgr.backupDatabase(argHostName, argDBName, argUserName, argPass, destFile, strBackupCommand, argAuthLevel);

      // An interrupted run skips the file check and the timestamp update.
      if (this.interrupted)
      {
        return;
      }

      // A missing output file is reported but not thrown. setLastModified then just returns false.
      if (!f.exists())
      {
        this.event.fireLogErrorEvent(resource.getMessage("BS_FILE_DOES_NOT_EXIST", destFile));
        this.event.fireLogLocalErrorEvent(resource.getMessage("BS_FILE_DOES_NOT_EXIST", destFile));
        LogBackupEvent logMsg = new LogBackupEvent();
        logMsg.message = resource.getMessage("BS_FILE_DOES_NOT_EXIST", destFile);
        logMsg.path = "";
        logMsg.code = -1;
        this.event.fireLogBackupEvent(logMsg);
      }
      // The file's modification time is set to now, not to argModDate.
      f.setLastModified(System.currentTimeMillis());
    }
    catch (Throwable thrown)
    {
      // Hands any failure, checked ones included, up to backupDatabase's catch block.
      throw SQLServerBackupManager.<RuntimeException>sneakyThrow(thrown);
    }
  }

  private void setInterrupted(boolean argInterrupted)
  {
    this.interrupted = argInterrupted;
    // sqlMgr is null when SQLServerMgr.getInstance failed in the constructor.
    if (this.sqlMgr != null)
    {
      this.sqlMgr.setInterrupted(argInterrupted);
    }
  }

  private boolean isSqlServer7()
  {
    // Only the exact version string "7" counts.
    return "7".equals(this.sqlMgr.getSQLVersion());
  }

  public void setRecoveryModel(String argInsatncePath, String argUserName, String argPass, SQLServerMgr.SQLDataBase db, String mode)
  {
    // Any path ending in "(local)" collapses to "(local)", e.g. "SRV1\(local)". This is broader
    // than the case-insensitive exact match in listDatabases.
    if (argInsatncePath.endsWith("(local)"))
    {
      argInsatncePath = "(local)";
    }
    this.sqlMgr.SetDataBaseRecoveryModel(argInsatncePath, argUserName, argPass, db, mode);
  }

  public String buildTimestampedPath(String prefix, long timestamp)
  {
    // The suffix is appended directly, with no separator, after the ".bak" that callers pass in.
    String timestampSuffix = this.fileUtil.formatSuffix(timestamp);
    return prefix + timestampSuffix;
  }

  public String getRecoveryModel(String argInsatncePath, String argUserName, String argPass, SQLServerMgr.SQLDataBase db)
  {
    if (argInsatncePath.endsWith("(local)"))
    {
      argInsatncePath = "(local)";
    }
    // GetDataBaseRecoveryModel is called first, and the mode is then read from the record that
    // getSQLDataBase returns for the same database name.
    this.sqlMgr.GetDataBaseRecoveryModel(argInsatncePath, argUserName, argPass, db.getDataBaseName(), this.sqlBackupEvent);
    return this.sqlMgr.getSQLDataBase(db.getDataBaseName()).getMode();
  }

  public String sanitizeFileName(String argInString)
  {
    // A single illegal character encodes the whole string, e.g. "a:b" becomes Base64 text while
    // "Sales" is returned unchanged. A null argument throws NullPointerException.
    for (int iCnt = 0; iCnt < this.illegalChars.length; iCnt++)
    {
      if (argInString.indexOf(this.illegalChars[iCnt]) != -1)
      {
        return Base64Codec.encode(argInString);
      }
    }

    return argInString;
  }

  /**
   * True only when splitting on backslash, or on slash, gives exactly four parts: host, instance,
   * database and object.
   */
  public static boolean isValidInstancePath(String argInstance)
  {
    String[] split = StringUtil.split(argInstance, "\\");

    // The slash split is tried only when the backslash split gives one part or fewer, so mixed
    // separators such as "H\I/D/O" are not accepted.
    if (split.length <= 1)
    {
      split = StringUtil.split(argInstance, "/");
      if (split.length == -1)
      {
        return false;
      }
    }

    if (split.length == 4)
    {
      String HostName = split[0];
      String InstName = split[1];
      String DataBaseName = split[2];
      String OBJName = split[3];

      return true;
    }

    return false;
  }

  /**
   * Gives package classes access to the private event field.
   */
  static BackupSetEvent getBackupSetEvent(SQLServerBackupManager argRst)
  {
    return argRst.event;
  }

  /**
   * Package-level route to setInterrupted, so the SQLServerMgr flag is updated together with the
   * local one.
   */
  static void setInterruptedState(SQLServerBackupManager argRst, boolean argInterrupted)
  {
    argRst.setInterrupted(argInterrupted);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  static
  {
    resource = BackupContext.getObcRes();
  }
}
