package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerBackupEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class contains all the Microsoft SQL Server specific logic which are
 * required to backup SQL database.
 */

public class SqlServerBackup
{

    /**
     * File-name characters rejected by Windows. A database name containing any of them is encoded
     * before it is used as a directory or file name.
     */
    private String[] illegalChars = new String[] {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};
    private static final ObcRes RES = ObcConfig.getRes();
    private String hostName;
    /**
     * Starts at 1. detectAuthMode sets it to 1 or 2, and later listing and backup calls pass on
     * whatever value it last set.
     */
    private int authMode = 1;
    private FileScanner timestampHelper = new FileScanner();
    private BackupSetEvent backupSetEvent;
    private SQLServerMgr sqlMgr;
    /**
     * Only ever changes from false to true, in CompletionListener.
     */
    private boolean busy = false;
    private SQLServerBackupEvent backupEvent;
    private String sqlVersion;
    private ObcRes resources = ObcConfig.getRes();

    /**
     * Listener registered on the SQL Server backup event.
     */
    private SQLServerBackupEvent.Listener backupListener = new BackupEventListener5(this);
    private LogEventListener progressListener = new CompletionListener(this);

    /**
     * Constructs an object with a new <code>BackupSetEvent</code>.
     *
     * @throws SQLServerExpt.SQLServerNotInstalled
     *             If SQL Server is not installed
     *
     * @throws SQLServerExpt.UnableToLoadLibrary
     *             If the native library cannot be loaded
     *
     */
    public SqlServerBackup()
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
    {
        this(new BackupSetEvent());
    }

    /**
     * Constructs an object that fires its events through the given backup set event.
     *
     * @param backupSetEvent
     *            The backup set event instance from which the events should be
     *            fired out
     *
     * @throws SQLServerExpt.SQLServerNotInstalled
     *             If SQL Server is not installed
     *
     * @throws SQLServerExpt.UnableToLoadLibrary
     *             If the native library cannot be loaded
     *
     */
    public SqlServerBackup(BackupSetEvent backupSetEvent)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
    {
        this.backupSetEvent = backupSetEvent;
        backupEvent = new SQLServerBackupEvent();
        // The listener is attached before the manager is given the event object.
        backupEvent.addListener(backupListener);

        try
        {
            sqlMgr = SQLServerMgr.getInstance(backupEvent);

            // Upper-cased host name. It forms the "HOST\(local)" display name that later methods
            // map back to "(local)".
            hostName = InetAddress.getLocalHost().getHostName().toUpperCase();

            sqlVersion = sqlMgr.getSQLVersion();
        }
        catch (IOException e)
        {
            // On failure the fields assigned after the failing call stay null, and the object is
            // still returned.
            backupSetEvent.fireLogErrorEvent(e.getMessage());
        }
    }

    static BackupSetEvent getBackupSetEvent(SqlServerBackup owner)
    {
        return owner.backupSetEvent;
    }

    /**
     * Detects the authentication mode to use for the given instance.
     *
     * @param instance
     *            The instance
     */
    public final void detectAuthMode(String instance)
    {
        try
        {
            ArrayList tmpDb = new ArrayList();

            tmpDb = sqlMgr.check_Authenticate(instance);

            // An empty result keeps mode 1.
            if (tmpDb.size() == 0)
            {
                authMode = 1;
                return;
            }

            Object entry = tmpDb.get(0);
            SQLServerMgr.SQLDataBase db;

            // The manager may return plain names or SQLDataBase objects. Plain names are wrapped
            // with an empty second argument.
            if (entry instanceof String)
            {
                db = new SQLServerMgr.SQLDataBase((String) entry, "");
            }
            else
            {
                db = (SQLServerMgr.SQLDataBase) entry;
            }

            String name = db.getDataBaseName();

            // A null or blank name falls through to mode 1.
            if ((name == null) || "".equals(name.trim()))
            {
            }
            else if (name.trim().toUpperCase().equals("NAME"))
            {
                // Mode 2 applies only when the first entry's name, trimmed and upper-cased, is
                // "NAME".
                authMode = 2;
                return;
            }

            authMode = 1;
        }
        catch (Exception e)
        {
            authMode = 1;
            Log.debugTag("Backup[SQL]", "detectAuthMode() failed for " + instance + ": " + e.getMessage());
        }
    }

    /**
     * Returns an <code>ArrayList</code> object which stored the information of
     * all available SQL instances.
     *
     * @param computerName
     *            The hostname
     * @param userName
     *            The user account
     *
     * @return a list of SQL instances.
     *
     * @throws Exception
     *             Unable to retrieve the SQL instances
     */
    public final ArrayList listInstances(String computerName, String userName)
        throws Exception
    {
        // Throws before listing anything when no SQL Server installation is found.
        if (!sqlMgr.isSQLInstalled())
        {
            throw new Exception(RES.getMessage("SQL_M_ERR_NOTFOUND"));
        }

        ArrayList instanceList = new ArrayList(40);
        ArrayList nonBlankInstNameList = new ArrayList(40);
        SQLServerMgr.SQLInstance instance;
        String name;

        instanceList = sqlMgr.listInstance();

        for (int i = 0; i < instanceList.size(); i++)
        {
            instance = (SQLServerMgr.SQLInstance) instanceList.get(i);
            name = instance.getInstanceName();

            // An instance named "." is skipped.
            if (name.equals("."))
            {
            }
            else
            {
                // Names containing "(local)" are dropped unless the server is version 7. The
                // default MSSQLSERVER instance is renamed; for example, host "PC1" gives
                // "PC1\(local)" on Windows.
                if (isSql7() || (name.indexOf("(local)") == -1))
                {
                    if (name.indexOf("MSSQLSERVER") != -1)
                    {
                        instance.setInstanceName(hostName + File.separator + "(local)");
                    }
                    nonBlankInstNameList.add(instance);
                }
            }
        }
        return nonBlankInstNameList;
    }

    /**
     * Returns an <code>ArrayList</code> object which stored all available
     * databases of an SQL instance.
     *
     * @param userName
     *            The user account
     * @param password
     *            The password
     * @param domain
     *            The instance name
     *
     * @return Available databases in a form of <code>ArrayList</code>.
     *
     * @throws Exception
     *             Unable to retrieve the SQL databases
     */
    public final ArrayList listDatabases(String userName, String password, String domain)
        throws Exception
    {
        // Maps the display name built in listInstances back to "(local)", ignoring case, before
        // connecting.
        if (domain.equalsIgnoreCase(hostName + File.separator + "(local)"))
        {
            domain = "(local)";
        }

        // Refreshes authMode for this instance before the query uses it.
        detectAuthMode(domain);

        ArrayList dbList = new ArrayList();

        try
        {
            dbList = sqlMgr.getDatabase(domain, userName, password, authMode);
        }
        catch (Exception e)
        {
            // The manager's exception is replaced by a generic not-found message.
            throw new Exception(RES.getMessage("SQL_M_ERR_NOTFOUND"));
        }

        // An empty list is reported as an error and never returned.
        if (dbList.size() == 0)
        {
            throw new Exception(resources.getMessage("SQL_DATABASE_NOT_FOUND", domain));
        }

        // Plain name entries become SQLDataBase objects. Replacing at the same index keeps the
        // size and positions the loop relies on.
        for (int idx = 0; idx < dbList.size(); idx++)
        {
            Object entry = dbList.get(idx);

            if (entry instanceof String)
            {
                dbList.remove(idx);
                dbList.add(idx, new SQLServerMgr.SQLDataBase((String) entry, ""));
            }
        }
        return dbList;
    }

    /**
     * Backups a SQL database with complete, differential or transaction log backup.
     *
     * @param userName
     *            The user account
     * @param password
     *            The password
     * @param instanceName
     *            Name of the SQL instance
     * @param DatabaseName
     *            Name of the database
     * @param targetDirectory
     *            Target directory
     * @param backupType,
     *            'DATABASE' for complete database backup, 'DIFFERENTIAL' for differential backup,
     *            'LOG' for transaction log backup
     * @param runTimestamp
     *            Timestamp used to generate the backup file name
     */
    public final void backupDatabase(String userName, String password, String instanceName,
        String DatabaseName, String targetDirectory, String backupType, long runTimestamp)
    {
        String complete = resources.getMessage("UI_V_BACKUP_DBFULL");

        // tempdb is never backed up, and nothing is logged for it.
        if ("tempdb".equals(DatabaseName))
        {
            return;
        }

        // SQL Server allows only full backups of master. Any other type is turned into DATABASE,
        // and the change is sent to every log channel; an unrecognised type appears with an empty
        // type name.
        if ("master".equals(DatabaseName))
        {
            if (!"DATABASE".equals(backupType))
            {
                String tmp = "";

                if ("DIFFERENTIAL".equals(backupType))
                {
                    tmp = resources.getMessage("SQL_V_DIFFERENTIAL");
                }

                if ("LOG".equals(backupType))
                {
                    tmp = resources.getMessage("SQL_V_LOG");
                }

                backupType = "DATABASE";

                String message = resources.getMessage("SQL_BACKUP_MASTER_RUN_AS_FULL", DatabaseName, tmp,
                    complete);

                backupSetEvent.fireLogInfoEvent(message);

                LogEvent log = new LogEvent();
                log.message = message;
                log.detail = "";
                log.level = -1;
                backupSetEvent.fireLogBackupEvent(log);

                backupSetEvent.fireLogLocalInfoEvent(message);
                backupSetEvent.fireLogServerInfoEvent(message);
            }
        }

        // The layout is targetDirectory/instance/dbName. The instance name is not sanitized, so
        // "PC1\(local)" adds a PC1 directory level on Windows.
        String dbName = sanitizeFileName(DatabaseName);

        File targetDir = new File(targetDirectory, instanceName + File.separator + dbName);

        /*
         * Create a directory, if required
         */
        if (!targetDir.exists())
        {
            FileUtil.makeDirectoriesRecursive(targetDir, true);
        }

        try
        {
            /*
             * Start backup database to the target directory
             */

            if ("DIFFERENTIAL".equals(backupType))
            {
                complete = resources.getMessage("UI_V_BACKUP_DBDIFF");
            }

            if ("LOG".equals(backupType))
            {
                complete = resources.getMessage("UI_V_BACKUP_TL");
            }

            String sqlName = instanceName + File.separator + DatabaseName;

            String message = resources.getMessage("BS_DATABASE_BACKUP_START", sqlName, complete);
            backupSetEvent.fireLogInfoEvent(resources.getMessage("BS_GENERAL_MSG", message, targetDir
                .getAbsolutePath()));
            backupSetEvent.fireLogLocalInfoEvent(resources.getMessage("BS_GENERAL_MSG", message, targetDir
                .getAbsolutePath()));

            LogEvent log = new LogEvent();
            log.message = message;
            log.detail = targetDir.getAbsolutePath();
            log.level = -1;
            backupSetEvent.fireLogBackupEvent(log);

            backupSetEvent.fireLogServerInfoEvent(resources.getMessage("BS_GENERAL_MSG", message,
                targetDir.getAbsolutePath()));

            // The actual backup
            runBackup(userName, password, instanceName, DatabaseName, targetDir.getCanonicalPath(),
                backupType, runTimestamp, authMode);

            message = resources.getMessage("BS_END");

            backupSetEvent.fireLogInfoEvent(message);
            backupSetEvent.fireLogLocalInfoEvent(message);

            log.message = message;
            log.detail = "";
            log.level = -1;
            backupSetEvent.fireLogBackupEvent(log);

            backupSetEvent.fireLogServerInfoEvent(message);
        }
        catch (Exception e)
        {
            // Any failure, including an invalid backup type, goes to the error, local and backup
            // logs. It does not go to the server log, and no exception escapes.
            backupSetEvent.fireLogErrorEvent(e.getMessage());
            backupSetEvent.fireLogLocalErrorEvent(e.getMessage());

            LogEvent log = new LogEvent();
            log.message = e.getMessage();
            log.detail = targetDir.getAbsolutePath();
            log.level = -1;
            backupSetEvent.fireLogBackupEvent(log);
        }

    }

    /**
     * Makes a request to backup a SQL database with complete, differential or
     * transaction log backup.
     *
     * @param userName
     *            The user account
     * @param password
     *            The password
     * @param instanceName
     *            Name of the SQL instance
     * @param DatabaseName
     *            Name of the database
     * @param targetDirectory
     *            Target directory
     * @param backupType,
     *            'DATABASE' for complete database backup, 'DIFFERENTIAL' for differential backup,
     *            'LOG' for transaction log backup
     * @param runTimestamp
     *            Timestamp used to generate the backup file name
     * @param autoDetect
     *            The authentication mode
     */
    private final void runBackup(String userName, String password, String instanceName,
        String DatabaseName, String targetDirectory, String backupType, long runTimestamp,
        int autoDetect)
        throws Exception
    {
        String backupSql;
        String BackupOption = "";

        String DesFile = null;
        String backType;
        String description;

        if ("DATABASE".equals(backupType))
        {
            backType = "DATABASE";
            description = "Complete Database Backup of " + DatabaseName;
        }
        else if ("DIFFERENTIAL".equals(backupType))
        {
            // A differential backup still uses BACKUP DATABASE. Only the ", DIFFERENTIAL" option
            // tells it apart.
            backType = "DATABASE";
            description = "Differential Database Backup of " + DatabaseName;
            BackupOption = ", DIFFERENTIAL";
        }
        else if ("LOG".equals(backupType))
        {
            backType = "LOG";
            description = "Transaction Log Backup of " + DatabaseName;
        }
        else
        {
            throw new Exception("Invalid Backup Type!");
        }

        String dbName = sanitizeFileName(DatabaseName);

        // Full backups reuse a fixed name such as DATABASE_sales.bak plus the suffix. Differential
        // and log names are also prefixed with the run time in yyyy-MM-dd(HH-mm-ss)_ form.
        if ("DATABASE".equals(backupType))
        {
            DesFile = buildBackupPath(
                targetDirectory + File.separator + backupType + "_" + dbName + ".bak", runTimestamp);
        }
        else
        {
            DesFile = buildBackupPath(targetDirectory + File.separator
                + formatTimestamp("yyyy-MM-dd(HH-mm-ss)_", runTimestamp) + backupType + "_" + dbName
                + ".bak", runTimestamp);
        }

        // single quotes inside the SQL string literals are doubled
        backupSql = "DECLARE @dbname sysname SET @dbname = ''{1}'' BACKUP {0} @dbname TO DISK = ''{2}'' WITH SKIP, DESCRIPTION = ''{3}''{4} ";
        // MessageFormat reads each '' in the template as one quote, so the placeholders between
        // quotes are still replaced. Quotes in the values are doubled for T-SQL, for example
        // O'Brien becomes O''Brien.
        backupSql = MessageFormat.format(backupSql,
            new Object[] {backType, DatabaseName.replace("'", "''"), DesFile.replace("'", "''"),
                description.replace("'", "''"), BackupOption});

        // The logged query holds the path and description but never the password.
        Log.debugTag("Spooling", "Backup Query :" + backupSql);

        // The file path was built earlier from the display name. Only the connection uses
        // "(local)".
        if (instanceName.equalsIgnoreCase(hostName + File.separator + "(local)"))
        {
            instanceName = "(local)";
        }

        File bak = new File(DesFile);

        // Deleting any earlier file of the same name makes the existence check after the backup
        // reflect this run only.
        if (bak.exists())
        {
            bak.delete();
        }

        sqlMgr.backupDatabase(instanceName, DatabaseName, userName, password, DesFile, backupSql,
            autoDetect);

        // Missing output is logged but not thrown, so the caller still logs its end message.
        if (!bak.exists())
        {
            backupSetEvent.fireLogErrorEvent(RES.getMessage("BS_FILE_DOES_NOT_EXIST", targetDirectory));
            backupSetEvent.fireLogLocalErrorEvent(RES.getMessage("BS_FILE_DOES_NOT_EXIST", targetDirectory));

            LogEvent log = new LogEvent();
            log.message = RES.getMessage("BS_FILE_DOES_NOT_EXIST", targetDirectory);
            log.detail = "";
            log.level = -1;
            backupSetEvent.fireLogBackupEvent(log);
        }

        // Stamps the file with the current time, which is the time pruneFile compares against.
        bak.setLastModified(System.currentTimeMillis());
    }

    /**
     * Gets the host name.
     *
     * @return String
     */
    public final String getHostName2()
    {
        return hostName;
    }

    /**
     * Prunes any backup files which last modified time is older than the given
     * pruneTimestamp. Throws an exception if the pruning fails.
     *
     * @param pruneTimestamp
     *            Time for prune
     * @param targetDirectory
     *            Target directory
     */
    public final void pruneFile(long pruneTimestamp, String targetDirectory)
        throws Exception
    {
        File targetDir = new File(targetDirectory);

        try
        {
            // Files whose last modified time is older than pruneTimestamp are removed. Any failure
            // becomes the generic not-found message.
            FileUtil.removeOlderFiles(targetDir, pruneTimestamp, true);
        }
        catch (Exception e)
        {
            throw new Exception(resources.getMessage("SQL_M_ERR_NOTFOUND"));
        }
    }

    /**
     * Formats the time stamp to string representation
     *
     * @param datePattern
     *            Date pattern
     * @param timestamp
     *            The time stamp
     * @return The time stamp in string representation
     */
    private final String formatTimestamp(String datePattern, long timestamp)
    {
        return DateUtil.format(new Date(timestamp), datePattern);
    }

    /**
     * Checks whether the SQL Server version is 7.0.
     *
     * @return <code>true</code> if SQL Server is 7.0. Otherwise it is <code>false</code>.
     */
    private final boolean isSql7()
    {
        // True only when the version string is exactly "7".
        return "7".equals(sqlMgr.getSQLVersion());
    }

    public final void setRecoveryModel(String instanceName, String userName, String password,
        SQLServerMgr.SQLDataBase db, String model)
    {
        String inst = instanceName;

        // Any name ending in "(local)", such as "PC1\(local)", maps to "(local)", whatever the
        // host part is.
        if (instanceName.endsWith("(local)"))
        {
            inst = "(local)";
        }

        sqlMgr.SetDataBaseRecoveryModel(inst, userName, password, db, model);
    }

    /*
     * Appends a suffix derived from the given timestamp to the path.
     */
    public final String buildBackupPath(String path, long runTimestamp)
    {
        String timestampPart = timestampHelper.getSuffix(runTimestamp);

        return path + timestampPart;
    }

    public final String getRecoveryModel(String instanceName, String userName, String password,
        SQLServerMgr.SQLDataBase db)
    {
        String inst = instanceName;

        if (instanceName.endsWith("(local)"))
        {
            inst = "(local)";
        }

        // The mode is then read from the manager's entry for this database name.
        sqlMgr.GetDataBaseRecoveryModel(inst, userName, password, db.getDataBaseName(), backupEvent);

        return sqlMgr.getSQLDataBase(db.getDataBaseName()).getMode();
    }

    /**
     * Returns an <code>ArrayList</code> object which stored all available
     * databases.
     *
     * @param userName
     *            The user account
     * @param password
     *            The password
     * @param instanceName
     *            Name of SQL instances of which its databases are to be
     *            retrieved
     *
     */
    public final ArrayList listDatabaseNames(String userName, String password, String instanceName)
        throws Exception
    {
        if (instanceName.equalsIgnoreCase(hostName + File.separator + "(local)"))
        {
            instanceName = "(local)";
        }

        detectAuthMode(instanceName);

        ArrayList dbList = new ArrayList();

        try
        {
            dbList = sqlMgr.getDataBaseList(instanceName, userName, password, authMode);
        }
        catch (Exception e)
        {
            throw new Exception(RES.getMessage("SQL_M_ERR_NOTFOUND"));
        }

        if (dbList.size() == 0)
        {
            throw new Exception(resources.getMessage("SQL_DATABASE_NOT_FOUND", instanceName));
        }

        for (int idx = 0; idx < dbList.size(); idx++)
        {
            Object entry = dbList.get(idx);

            if (entry instanceof String)
            {
                dbList.remove(idx);
                dbList.add(idx, new SQLServerMgr.SQLDataBase((String) entry, ""));
            }
        }
        return dbList;
    }

    /**
     * Gets a name that is safe for the filesystem.
     *
     * @return String
     */
    public final String sanitizeFileName(String instanceName)
    {
        // If one illegal character is found, the whole name is encoded, not just that character.
        for (int idx = 0; idx < illegalChars.length; idx++)
        {
            if (instanceName.indexOf(illegalChars[idx]) != -1)
            {
                return UrlCodec.encode(instanceName);
            }
        }

        return instanceName;
    }

    /**
     * Gets the SQL Version
     *
     * @return String
     */
    public final String getSqlVersion()
    {
        return sqlMgr.getSQLVersion();
    }

    /**
     * Only signals completion. Status and progress updates are written to the debug log.
     */
    class CompletionListener extends LogEventAdapter
    {
        private SqlServerBackup owner = null;

        CompletionListener(SqlServerBackup owner)
        {
            this.owner = owner;
        }

        public void updateStatus(String msg)
        {
            if (!owner.busy)
            {
                owner.busy = true;
            }
            Log.debugTag("Backup[SQL]", "CompletionListener()::progress = " + msg);
        }

        public void updateProgress(Long num)
        {
            Log.debugTag("Backup[SQL]", "CompletionListener()::setPercent = " + num);
        }

        public void updateTotal(Long length)
        {
        }

        public void logMessage(String message, String type, int level)
        {
            // Completion at 100 fires when the message is exactly "MSSQL" or contains "80071C1C".
            boolean isOutOfSpace = message.indexOf("80071C1C") != -1;
            if ("MSSQL".equals(message) || isOutOfSpace)
            {
                owner.backupSetEvent.fireLogCompletionEvent(new Long(100));
            }
        }
    }

    /**
     * Sets the busy flag of the given backup for its listeners.
     */
    static final void setBusy(SqlServerBackup owner, boolean busy)
    {
        owner.busy = busy;
    }
}
