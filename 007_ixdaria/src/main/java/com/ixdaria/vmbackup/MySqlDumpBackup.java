/*
 * Dumps the MySQL databases selected in a backup set to .sql files in a working directory by
 * running mysqldump. backup registers an abort listener on the event, lists the server's databases
 * over JDBC, dumps each selected one, then warns about selected paths that matched no database.
 * connect opens a connection only when none is open and reports whether it did. This lets
 * listDatabases and getBaseDir close only the connections they opened. The server version is read
 * once per instance and decides whether stored routines are dumped. Progress and errors go to the
 * event's log channels.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupEventListener;
import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileHelper;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.util.VersionComparator;
import com.ixdaria.obc.core.ObcModule;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MySqlDumpBackup
{
	private static final ObcRes messages = ObcModule.getResources();

    /**
     * This flag is static, so an abort seen through any instance stops database dumps in every
     * instance. It is set back to false when a backup run starts.
     */
    protected static boolean aborted = false;

    /**
     * Null when no connection is open. A non-null value makes connect return false and reuse it,
     * and disconnect always sets it back to null.
     */
    protected Connection connection = null;

    protected String host = "127.0.0.1";
    /**
     * An empty port is left out of both the JDBC URL and the mysqldump arguments.
     */
    protected String port = "";
    /**
     * An empty user or password means the option or the MYSQL_PWD variable is not given to
     * mysqldump.
     */
    protected String user = "";
    protected String password = "";

    // server version
    protected String serverVersion = null;

    /**
     * Root under which each dump is written as MySQL/<database>.sql.
     */
    protected String workingDir = "";

    protected FileHelper fileUtil = new FileHelper();
    /**
     * Passed to the long-path lookup for each dump file.
     */
    protected long timeout;

    protected QuotaItem source;
    protected BackupSetEvent event;

    /**
     * One listener per instance, added at the start of backup and removed in its finally block.
     */
    private BackupEventListener listener = new MySqlDumpAbortListener(this);


    /**
     * The host comes from the quota item, not from a parameter. A non-empty port must parse as an
     * integer, otherwise NumberFormatException leaves the constructor; the parsed number is
     * discarded and the string is kept. A password is stored only together with a non-empty user,
     * so with no user both stay empty.
     */
    public MySqlDumpBackup(String sport,
    					   String user, String password,
                           String workingDir,
                           long timeout,
                           QuotaItem source,
                           BackupSetEvent event)
    {
    	this.workingDir = workingDir;
    	this.timeout = timeout;
    	this.source = source;
    	this.event = event;

        // sport:  string representation of port number
        // check if sport is numeric for port number if specified
    	if (sport == null)
    		sport = "";
    	if (!"".equals(sport))
    	{
    		Integer.parseInt(sport);  // generates exception if not numeric
            this.port = sport;
    	}

        this.host = source.getHost();

        if (user != null && !"".equals(user))
        {
        	this.user = user;
            if (password != null && !"".equals(password))
                this.password = password;
        }
    }


    // return a list of all databases under a host instance
    public ArrayList listDatabases() throws Exception
    {
        ArrayList dbList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet resultMetaData = null;
        boolean newConnect = true;

        try
        {
        	// False means an already open connection is being reused, so the finally block below
        	// leaves it open.
        	newConnect = connect();

        	pstmt = connection.prepareStatement("SHOW DATABASES");
            resultMetaData = pstmt.executeQuery();
            try
            {
                // Column 1 of SHOW DATABASES holds each name, and names are added in result order.
                while (resultMetaData.next())
                {
                    dbList.add(resultMetaData.getString(1));
                }
            }
            finally
            {
                if(resultMetaData != null)
                {
                    try { resultMetaData.close(); } catch (SQLException e) {};
                    resultMetaData = null;
                }
                if(pstmt != null)
                {
                    try { pstmt.close(); } catch (SQLException e) {};
                    pstmt = null;
                }
            }
        }
        finally
        {
        	if (newConnect)
        		disconnect();
        }

        return dbList;
    }

    
    // return the server version value
    private String queryServerVersion()
    {
    	// Runs on the already open connection. An SQL error or an empty result gives null instead
    	// of an exception, so connect never fails because of this query.
    	String result = null;
    	PreparedStatement pstmt = null;
        ResultSet resultMetaData = null;

        try
        {
            pstmt = connection.prepareStatement("SELECT VERSION()");
            resultMetaData = pstmt.executeQuery();

            if (!resultMetaData.next())  // move cursor to first row, return false if no rows returned
            	return null; 

            result = resultMetaData.getString(1);
        }
        catch (SQLException ex)
        {
            return null;
        }
        finally
        {
            if(resultMetaData != null)
            {
                try { resultMetaData.close(); } catch (SQLException e) {};
                resultMetaData = null;
            }
            if(pstmt != null)
            {
                try { pstmt.close(); } catch (SQLException e) {};
                pstmt = null;
            }
        }
        
        return result;    	
    }
    
    
    // compare the part of the server version before the first '-' with the given version
    private boolean isVersionAtLeast(String valueVersion)
    {
    	// Only the part before the first hyphen is compared. For example, 5.7.30-log gives 5.7.30,
    	// which is at least 5.0.13.
    	String[] serverVersions = StringSplitter.split(serverVersion != null ? serverVersion.trim() : null, "-");
    	
		return VersionComparator.isAtLeast(serverVersions[0],valueVersion);
    }


    /**
     * Deletes working directory for MySql dump files.
     */
    public static void deleteDirectory (String workingDir)
    {
        // A null or empty path means there is nothing to delete.
        if (workingDir == null || "".equals(workingDir)) return;

        File wd = new File(workingDir);
        new FileHelper().delete(wd, true);
    }



    public void backup()
    {
    	// Without a source or an event nothing runs and no listener is added.
    	if (source == null || event == null) return;
    	// Cleared before the listener is added, so an abort left over from an earlier run does not
    	// skip this one.
    	aborted = false;
    	event.addListener(listener);

        try
        {
            String myMsg = messages.getMessage("BS_USING_WORKING_DIR");
            if (event != null)
            {
                event.fireLogInfoEvent(messages.getMessage("BS_GENERAL_MSG",
                                                            myMsg,
                                                            workingDir));
                BackupLogEntry evtLog = new BackupLogEntry();
                evtLog.message = myMsg;
                evtLog.detail = workingDir;
                evtLog.code = -1;
	            event.fireLogBackupEvent(evtLog);

                event.fireLogLocalInfoEvent(messages.getMessage("BS_GENERAL_MSG",
                                                                 myMsg,
                                                                 workingDir));
                event.fireLogServerInfoEvent(messages.getMessage("BS_GENERAL_MSG",
                                                                  myMsg,
                                                                  workingDir));
            }

    		// If the connection fails, control jumps to the catch below and the failure is logged
    		// as an error.
    		Collection mdbases = listDatabases();

    		ArrayList dbList = new ArrayList();
    		// Copy of the selected source paths. Each dumped database removes its MySQL-plus-name
    		// entry, so whatever remains afterward is a selection with no matching database.
    		dbList.addAll(source.getSourceList());

    		Iterator i = mdbases.iterator();
    		while (i.hasNext())
    		{
				String database = (String) i.next();
                backupDatabase(database, dbList);
            }

            // The root entry MySQL is skipped. For example, selections MySQL and MySQL\old with no
            // database named old leave MySQL\old in the list, which produces one warning.
            for (int j=0; j<dbList.size(); j++)
            {
            	String path = (String) dbList.get(j);
            	if (!path.equals("MySQL"))
            	{
	                if (event != null)
	                {
	                    event.fireLogWarnEvent(messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path));
	                }
            	}
            }
        }
        catch (Exception ex)
        {
            // Only the message is logged, and the method returns without rethrowing.
            String m = ex.getMessage();

            if (event != null)
            {
                event.fireLogErrorEvent(m);
                event.fireLogLocalErrorEvent(m);
            }

            return;
        }
        finally
        {
        	// Runs on every exit path after the listener was added, so the event stops notifying
        	// this instance.
        	event.removeListener(listener);
        }

        return;
    }


    private void backupDatabase(String database, ArrayList sourceList)
    {
        // Once an abort has been seen, each remaining database is skipped, although the loop in
        // backup still walks through all of them.
        if (aborted) return;

    	if (database == null || "".equals(database)) return;

    	StringBuffer sb = new StringBuffer();
    	sb.append("MySQL");
    	sb.append(File.separator);
    	sb.append(database);
    	String dbPath = sb.toString();

    	// Databases not selected in the backup set are skipped and stay out of the source-list
    	// bookkeeping.
    	if (!source.isPathSelected(dbPath))
    	{
    		return;
    	}

        String entryPath = buildDumpFilePath(database);
        dumpDatabase(database, entryPath);

        // Removed after the dump even if dumping logged an error, so no missing-path warning
        // follows for this database.
        sourceList.remove(dbPath);
    }


    private void dumpDatabase(String mdBase, String entryPath)
    {
        // get long file path
        String longPath = fileUtil.getLongPath(entryPath, timeout);
        // A null or empty long path skips the database without any log entry.
        if ((mdBase == null || "".equals(mdBase)) ||
        	(longPath == null || "".equals(longPath)))
        {
            return;
        }

        String mysqlDumpCommand = "";
        // 1. Check working dir (dump output) exists??
        // 2. Check MySQL bin dir (mysqldump) exists??
        // 3. if OK, run mysqldump in MySQL bin dir with entryPath as output param and execute

        mysqlDumpCommand = "mysqldump";
        File mySqlDump = new File(source.getMySqlBinDir());
        String mySqlDumpPath = "";  // to contain full path of mysqlDump incl. cmd

        // When the bin setting is a directory, the platform's program name is appended to it. Any
        // other value is used as the full program path.
        if (mySqlDump.isDirectory())
        {
            if (SystemConfig.IS_WINDOWS)  // is Windows OS
            {
                mySqlDump = new File(mySqlDump, mysqlDumpCommand+".exe");
            }
            else if (SystemConfig.IS_NETWARE)  // is NetWare OS
            {
                mySqlDump = new File(mySqlDump, mysqlDumpCommand+".NLM");
            }
            else // all other OS have files without ext name
            {
                mySqlDump = new File(mySqlDump, mysqlDumpCommand);
            }
        }

        mySqlDumpPath = mySqlDump.getPath();

        // A missing program is logged as an error for this database only, and backup goes on to
        // the next one.
        if (!mySqlDump.exists())
        {
            String msg = messages.getMessage("BS_MYSQL_MYSQLDUMP_NOT_FOUND", mySqlDump.getPath());
            if (event != null)
            {
                event.fireLogErrorEvent(msg);
                event.fireLogLocalErrorEvent(msg);
            }
            return;
        }

        File outputFile = new File(longPath);
        File outputFileDir = outputFile.getParentFile();

        // Creates the MySQL folder under the working directory the first time a dump needs it.
        if (!outputFileDir.exists())
        {
        	PathUtil.mkdirs(outputFileDir, true);
        }

        // 4. Redirect mysqldump output
        MySqlDumpLogListener logListener = new MySqlDumpLogListener ( this ) ;

        String myMsg = messages.getMessage("BS_MYSQL_BACKUP_DATABASE_START");
        String myMsg2 = messages.getMessage("BS_GENERAL_LOCAL_COPY",
                                             mdBase,
                                             entryPath);
        if (event != null)
        {
            event.fireLogInfoEvent(messages.getMessage("BS_GENERAL_MSG",
                                                        myMsg,
                                                        myMsg2));

            event.fireLogLocalInfoEvent(messages.getMessage("BS_GENERAL_MSG",
                                                             myMsg,
                                                             myMsg2));
            BackupLogEntry evtLog = new BackupLogEntry();
            evtLog.message = myMsg;
            evtLog.detail = myMsg2;
            evtLog.code = -1;
            event.fireLogBackupEvent(evtLog);

            event.fireLogServerInfoEvent(messages.getMessage("BS_GENERAL_MSG",
                                                              myMsg,
                                                              myMsg2));
        }

        // The log listener is attached only for this run and detached in the finally block.
        ProcessMonitor monitor = new ProcessMonitor ();
        monitor.addListener(logListener);
        
        try
        {
        	ArrayList paramList = new ArrayList();
        	
	        paramList.add(mySqlDumpPath);
	        // With --result-file, mysqldump writes the dump to this file instead of to standard
	        // output.
	        paramList.add("--result-file=" +outputFile);
	
	        // The password goes to mysqldump in its MYSQL_PWD environment variable, not in the
	        // argument list, which other local users can read.
	        String[] env = null;
	        if (!"".equals(this.password))
	        	env = passwordEnvironment(this.password);
	        
	        if (!"".equals(this.port))
        		paramList.add("--port=" + this.port);
    
	        if (!"".equals(this.user))
        		paramList.add("--user=" + this.user);
	        	
	        // The host is always passed, using the value read from the quota item.
	        paramList.add("--host=" + this.host);
	        	
			paramList.add("--opt");
			paramList.add("--quote-names");
            paramList.add("--allow-keywords");  // -k
			// For example, a server reporting 5.0.12-log gets no --routines, while 5.1.0 gets it.
			if (isVersionAtLeast("5.0.13"))
				paramList.add("--routines");  // enabled only for mysql server version 5.0.13 or later
	
	        paramList.add(mdBase);

        	// The database name is the last argument, and the command runs with the MySQL output
        	// folder as its working directory.
        	ProcessExecutor.execute(toStringArray(paramList), env, outputFileDir, monitor);
        }
        catch (Exception ex)
        {
            // A launch failure is logged and ends this database's dump, but the finally block
            // still logs the end marker.
            String m = ex.getMessage();
            if (event != null)
            {
                event.fireLogErrorEvent(m);
                event.fireLogLocalErrorEvent(m);
            }
            return;
        }
        finally
        {
            monitor.removeListener(logListener);

            String m = messages.getMessage("BS_END");
            if (event != null)
            {
	            event.fireLogInfoEvent(m);
	            event.fireLogLocalInfoEvent(m);
	            BackupLogEntry evtLog = new BackupLogEntry();
	            evtLog.message = m;
	            evtLog.detail = "";
	            evtLog.code = -1;
	            event.fireLogBackupEvent(evtLog);

	            event.fireLogServerInfoEvent(m);
            }
        }

        return;
    }



    /**
     * Get base dir of MySQL server.
     */
    public String getBaseDir() throws Exception
    {
        // Returns the value of the basedir server variable. An empty result throws with a
        // localized message, and a connection opened here is closed in either case.
        String val = "";
        boolean newConnect = true;

        try
        {
        	newConnect = connect();

        	String sql =  "SHOW VARIABLES LIKE 'basedir'";
            PreparedStatement pstmt = null;
            ResultSet resultMetaData = null;

            try
            {
                pstmt = connection.prepareStatement(sql);
                resultMetaData = pstmt.executeQuery();
                try
                {
                    if (!resultMetaData.next())
                    {
                        String m = messages.getMessage("BS_MYSQL_BASEDIR_NOT_FOUND");
                        throw new Exception(m);
                    }
                    // SHOW VARIABLES rows are name and value, so column 2 holds the directory.
                    val = resultMetaData.getString(2);
                }
                finally
                {
                    if (resultMetaData != null)
                    {
                        try { resultMetaData.close(); } catch (SQLException e) { }
                        resultMetaData = null;
                    }
                    if (pstmt != null)
                    {
                        try { pstmt.close(); } catch (SQLException e)  { }
                        pstmt = null;
                    }
                }

            }
        	finally
        	{
        		if (newConnect)
        			disconnect();
        	}

        }
        catch (Exception ex)
        {
           // Rethrows unchanged, so connection and query errors reach the caller.
           throw ex;
        }
        return val;
    }




    /**
     * This process's environment with MYSQL_PWD set to the given password.
     */
    public static String[] passwordEnvironment(String password)
    {
        // Copies every current variable except any existing MYSQL_PWD, then appends the new one,
        // so the child process sees exactly one value. For example, with PATH set and password p,
        // the result holds PATH=... and MYSQL_PWD=p.
        ArrayList env = new ArrayList();
        for (Iterator it = System.getenv().entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (!"MYSQL_PWD".equals(entry.getKey()))
                env.add(entry.getKey() + "=" + entry.getValue());
        }
        env.add("MYSQL_PWD=" + password);
        return toStringArray(env);
    }

    private static String[] toStringArray(ArrayList list)
    {
    	// A null or empty list gives an empty array rather than null.
    	if (list == null || list.size()<= 0) return new String[0];

        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            result[i] = (String) list.get(i);
        }

        return result;
    }



    /**
     * For example, on Unix a working directory /tmp/wd with no trailing separator and database
     * shop give /tmp/wd/MySQL/shop.sql. A null name gives null, which dumpDatabase then skips.
     */
    private String buildDumpFilePath(String basename)
    {
    	if (basename == null)
    		 return null;

    	StringBuffer buff = new StringBuffer();
        buff.append(StringSplitter.removeTrailing(workingDir, File.separator));
        buff.append(File.separator);
        buff.append("MySQL");
        buff.append(File.separator);
        buff.append(basename);
        buff.append(".sql");

        return buff.toString();
    }



    public boolean connect() throws Exception
    {
        // Returns false without reconnecting when a connection exists, which tells callers not to
        // close a connection they did not open.
        if (connection != null) return false;

        StringBuffer  urlBuff = new StringBuffer();
        urlBuff.append("jdbc:mysql://");
  		urlBuff.append(host);
  		urlBuff.append("".equals(port) ? "" : (":" + port));
  		urlBuff.append("/");

        String urlConn = urlBuff.toString();

        // Loads the MySQL JDBC driver class before DriverManager is asked for a connection. If the
        // driver is missing, the exception leaves connect before any connection attempt.
        Class.forName("com.mysql.jdbc.Driver").newInstance();

		try
        {
			connection = DriverManager.getConnection( urlConn, this.user, this.password);

			// Queried only once per instance, so a reconnect keeps the first version read.
			if (serverVersion== null)
			{
				// Get mysql server version here and store in a variable
				serverVersion = queryServerVersion();
			}

			return true;
        }
        catch (SQLException sqe)
        {
            // only use the first line of the message
            String errMsg = sqe.getMessage();
            // Keeps the text before the first platform line separator, so a multi-line driver
            // message becomes its first line.
            int pos = errMsg.indexOf(System.getProperty("line.separator"));
            if (pos != -1)
            {
                errMsg = errMsg.substring(0, pos);
            }

            String m = messages.getMessage("BS_MYSQL_NOT_STARTED",
                                            errMsg);
            throw new Exception(m);
        }
    }


    public void disconnect()
    {
        try
        {
            if (connection != null)
                connection.close();
        }
        catch (SQLException s)
        {
           // ignore the exception since we are disconnecting anyway
        }
        finally
        {
        	// Cleared even when close fails, so the next connect opens a fresh connection.
        	connection = null;
        }
    }

}
