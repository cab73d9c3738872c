/*
 * Opens a JDBC connection to MySQL when constructed and lists its databases with SHOW DATABASES.
 * backupAll runs mysqldump as an external process for each database the backup set selects,
 * writing one .sql file per database under the working directory. Progress and errors go out as
 * events on the BackupSetEvent. A MySqlLogListener is registered on those events only for the
 * length of a backupAll run. The connection is also used to read the server's basedir, and
 * purgeLocalCopy clears old files from the working directory.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import com.ixdaria.vmbackup.ProcessMonitor;

public class MySqlDumpBackup {
  private static final ObcRes resources = ObcConfig.getRes();
  protected static boolean skipBackup = false;
  protected Connection connection = null;

  protected String port = "";
  protected String user = "";
  protected String password = "";
  protected String localPath = "";
  protected String host = "127.0.0.1";
  protected FileScanner codec = new FileScanner();
  protected long timestamp;

  protected BackupSet settings;
  protected BackupSetEvent events;
  private LogEventListener listener = new MySqlLogListener(this);

  public MySqlDumpBackup(String port, String user, String password, String localPath,
      long timestamp, BackupSet settings, BackupSetEvent events) throws Exception
  {
    this.localPath = localPath;
    this.timestamp = timestamp;
    this.settings = settings;
    this.events = events;
    // A null port is treated as empty, and no port is then put in the URL or the dump command.
    if (port == null)
    {
      port = "";
    }
    if (!"".equals(port))
    {
      Integer.parseInt(port);
      this.port = port;
      port = new StringBuffer().append(":").append(port).toString();
    }
    this.host = settings.getHost();
    String url = new StringBuffer().append("jdbc:mysql://").append(host).append(port).append("/")
        .toString();
    if (user != null && !"".equals(user))
    {
      this.user = user;
      // Encoding keeps characters such as & or = in the user name from breaking the query string,
      // e.g. "a&b" becomes "a%26b".
      url = new StringBuffer().append(url).append("?user=").append(URLEncoder.encode(user, "UTF-8"))
          .toString();
      // A password is only taken when a user is given; otherwise the password field stays empty
      // and MYSQL_PWD is left out of the dump command's environment.
      if (password != null && !"".equals(password))
      {
        this.password = password;
        url = new StringBuffer().append(url).append("&password=")
            .append(URLEncoder.encode(password, "UTF-8")).toString();
      }
    }
    try
    {
      // Loading the driver class registers it so DriverManager can resolve the jdbc:mysql URL.
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      connection = DriverManager.getConnection(url);
    }
    catch (SQLException e)
    {
      String msg = e.getMessage();
      // Only the first line of the driver message goes into the error; other failures, such as a
      // missing driver class, leave the constructor unchanged.
      int index = msg.indexOf(System.getProperty("line.separator"));
      if (index != -1)
        msg = msg.substring(0, index);
      String errMsg = resources.formatWithArg("BS_MYSQL_NOT_STARTED", msg);
      throw new Exception(errMsg);
    }
  }

  /**
   * Collects the first column of each row; the result set is closed before the statement, and
   * close failures are ignored so an earlier exception is the one that propagates.
   */
  public final ArrayList listDatabases() throws SQLException
  {
    ArrayList dbs = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = connection.prepareStatement("SHOW DATABASES");
      rs = ps.executeQuery();
      while (rs.next())
      {
        dbs.add(rs.getString(1));
      }
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException sqle)
        {}
        rs = null;
      }
      if (ps != null)
      {
        try
        {
          ps.close();
        }
        catch (SQLException sqle)
        {}
        ps = null;
      }
    }
    return dbs;
  }

  public final void purgeLocalCopy(long deleteFrom)
  {
    // With no working directory there is nothing to purge; otherwise the directory and the cutoff
    // are passed to FileUtil.removeOlderFiles.
    if (localPath == null || "".equals(localPath))
      return;
    File localFile = new File(localPath);
    FileUtil.removeOlderFiles(localFile, deleteFrom, false);
  }

  public final void backupAll()
  {
    // Both are required, because the listener is added to and removed from events.
    if (settings == null || events == null)
      return;
    // Added before the first event and removed in finally, so the listener stays attached only
    // during this run, even if listing fails.
    events.addListener(listener);
    try
    {
      final String btitle = resources.getString("BS_USING_WORKING_DIR");
      if (events != null)
      {
        events.fireLogInfoEvent(resources.formatWithArgs("BS_GENERAL_MSG", btitle, localPath));
        LogEvent e = new LogEvent();
        e.title = btitle;
        e.detail = localPath;
        e.level = -1;
        events.fireLogBackupEvent(e);
        events.fireLogLocalInfoEvent(resources.formatWithArgs("BS_GENERAL_MSG", btitle, localPath));
        events.fireLogServerInfoEvent(resources.formatWithArgs("BS_GENERAL_MSG", btitle, localPath));
      }

      // A failure while listing ends the run and is reported through the error events.
      ArrayList databases = listDatabases();
      Iterator iter = databases.iterator();
      while (iter.hasNext())
      {
        String database = (String) iter.next();
        backupDatabase(database);
      }
    }
    catch (Exception e)
    {
      String msg = e.getMessage();
      if (events != null)
      {
        events.fireLogErrorEvent(msg);
        events.fireLogLocalErrorEvent(msg);
      }
    }
    finally
    {
      events.removeListener(listener);
    }
  }

  private final void backupDatabase(String database)
  {
    // skipBackup is static, so setting it stops dumps in every instance.
    if (skipBackup)
      return;
    if (database == null || "".equals(database))
      return;
    // The selection key is "MySQL", a separator and the name, e.g. "MySQL/shop" on Unix; databases
    // not selected are skipped.
    String path = new StringBuffer().append("MySQL").append(File.separator).append(database)
        .toString();
    if (!settings.isSelected(path))
    {
      return;
    }
    path = buildDumpPath(database);
    dumpDatabase(database, path);
  }

  private final void dumpDatabase(String dbname, String path)
  {
    // The dump file name comes from the codec and the run timestamp; a null or empty result skips
    // this database.
    String file = codec.resolveFilePath(path, timestamp);

    // sanity check
    if (dbname == null || file == null)
      return;
    if ("".equals(dbname) || "".equals(file))
      return;

    // verify mysqldump
    final String executable =
        "mysqldump";
    // The configured path may name mysqldump itself or the directory holding it. For a directory,
    // the platform's file name is appended: mysqldump.exe on Windows, mysqldump.NLM on NetWare,
    // otherwise plain mysqldump.
    File executableFile = new File(settings.getDataPathAlias());
    String options = "";
    if (executableFile.isDirectory())
    {
      if (PlatformFlags.isWindows)
      {
        executableFile = new File(executableFile, executable + ".exe");
      }
      else if (PlatformFlags.isNetware)
      {
        executableFile = new File(executableFile, executable + ".NLM");
      }
      else
      {
        executableFile = new File(executableFile, executable);
      }
    }
    // Without the executable the database is not dumped; the error is logged and the run moves on.
    if (!executableFile.exists())
    {
      String errMsg =
          resources.formatWithArg("BS_MYSQL_MYSQLDUMP_NOT_FOUND", executableFile.getPath());
      if (events != null)
      {
        events.fireLogErrorEvent(errMsg);
        events.fireLogLocalErrorEvent(errMsg);
      }
      return;
    }

    // create dir if not exist
    File backupFile = new File(file);
    File dir = backupFile.getParentFile();
    // The target's parent directory is created if it is missing.
    if (!dir.exists())
    {
      FileUtil.makeDirectoriesRecursive(dir, true);
    }

    // This DumpOutputListener is attached to the process monitor for this dump only and detached
    // in finally.
    DumpOutputListener listener = new DumpOutputListener(this);
    final String backupStartTimeMsg = resources.getString("BS_MYSQL_BACKUP_DATABASE_START");
    final String dumpfileMsg = resources.formatWithArgs("BS_GENERAL_LOCAL_COPY", dbname, path);
    if (events != null)
    {
      events.fireLogInfoEvent(
          resources.formatWithArgs("BS_GENERAL_MSG", backupStartTimeMsg, dumpfileMsg));
      events.fireLogLocalInfoEvent(
          resources.formatWithArgs("BS_GENERAL_MSG", backupStartTimeMsg, dumpfileMsg));
      LogEvent e = new LogEvent();
      e.title = backupStartTimeMsg;
      e.detail = dumpfileMsg;
      e.level = -1;
      events.fireLogBackupEvent(e);
      events.fireLogServerInfoEvent(
          resources.formatWithArgs("BS_GENERAL_MSG", backupStartTimeMsg, dumpfileMsg));
    }

    ProcessMonitor listenerInner = new ProcessMonitor();
    listenerInner.addListener(listener);
    try
    {
      ArrayList cmdLineList = new ArrayList();
      String cmd = executableFile.getPath();
      cmdLineList.add(cmd);
      // all the parameters; the password goes in mysqldump's MYSQL_PWD environment variable, not
      // in the argument list, which other local users can read
      String[] env = null;
      // env stays null when no password was taken.
      if (!"".equals(password))
      {
        env = com.ixdaria.vmbackup.MySqlDumpBackup.passwordEnvironment(password);
      }
      // The field holds the bare number, so this yields e.g. "--port=3306".
      if (!"".equals(port))
      {
        cmdLineList.add(new StringBuffer().append("--port=").append(port).toString());
      }
      if (!"".equals(user))
      {
        cmdLineList.add(new StringBuffer().append("--user=").append(user).toString());
      }
      // --host is always passed, with the host read from the backup set.
      cmdLineList.add(new StringBuffer().append("--host=").append(host).toString());
      cmdLineList.add("--opt");
      cmdLineList.add("--quote-names");
      cmdLineList.add("--allow-keywords");
      // The database name is the last argument, after all options.
      cmdLineList.add(dbname);

      String[] cmdLine = toStringArray(cmdLineList);
      // The dump's directory is passed along with the target file and the monitor that receives
      // the process output.
      CommandExecutor.executeWithLogFile(cmdLine, env, dir, listenerInner, backupFile);
    }
    catch (Exception e)
    {
      String msg = e.getMessage();
      if (events != null)
      {
        events.fireLogErrorEvent(msg);
        events.fireLogLocalErrorEvent(msg);
      }
    }
    finally
    {
      listenerInner.removeListener(listener);
      // The end message is sent whether the dump succeeded or failed.
      final String backupEndTimeMsg = resources.getString("BS_END");
      if (events != null)
      {
        events.fireLogInfoEvent(backupEndTimeMsg);
        events.fireLogLocalInfoEvent(backupEndTimeMsg);
        LogEvent e = new LogEvent();
        e.title = backupEndTimeMsg;
        e.detail = "";
        e.level = -1;
        events.fireLogBackupEvent(e);
        events.fireLogServerInfoEvent(backupEndTimeMsg);
      }
    }
  }

  public final String getBaseDir() throws Exception
  {
    String baseDir = "";
    // SHOW VARIABLES returns name and value columns, so the value is read from column 2.
    PreparedStatement ps = connection.prepareStatement("SHOW VARIABLES LIKE 'basedir'");
    ResultSet rs = ps.executeQuery();
    ArrayList databases = new ArrayList();
    try
    {
      // No row means the server did not report basedir, which is raised as an exception.
      if (!rs.first())
      {
        String errMsg = resources.getString("BS_MYSQL_BASEDIR_NOT_FOUND");
        throw new Exception(errMsg);
      }
      baseDir = rs.getString(2);
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException sqle)
        {}
        rs = null;
      }
      if (ps != null)
      {
        try
        {
          ps.close();
        }
        catch (SQLException sqle)
        {}
        ps = null;
      }
    }
    return baseDir;
  }

  private final static String[] toStringArray(ArrayList list)
  {
    // Null or empty input gives an empty array; each element is cast, so a non-String element
    // throws ClassCastException.
    if (list == null || list.size() <= 0)
      return new String[0];
    String[] result = new String[list.size()];
    for (int i = 0; i < list.size(); i++)
    {
      result[i] = (String) list.get(i);
    }
    return result;
  }

  private final String buildDumpPath(String database)
  {
    if (database == null)
      return null;

    // Builds the working directory, "MySQL", then the database name with ".sql", e.g. localPath
    // "/backup" and "shop" give "/backup/MySQL/shop.sql".
    StringBuffer path = new StringBuffer();
    path.append(StringUtil.removeTrailing(localPath, File.separator)).append(File.separator)
        .append("MySQL").append(File.separator).append(database).append(".sql");

    return path.toString();
  }
}
