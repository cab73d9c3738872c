package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BFILE;

/**
 * Holds one JDBC connection and creates the Java source, the PL/SQL package and the BFILEDIR
 * directory object in the connected schema. Call initialize before any backup step, and call
 * dropOracleObjects and close afterwards. Copies go under backupDir by toLocalPath, with the
 * backup-time suffix appended.
 */
public class OracleDbBackupEngine
{
	
	
	/** Debug switch */
	private static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.oracledb.debug"));

	/** Overwrite flag used when copying the control files */
	private static final boolean overwrite = PlatformFlags.OVERWRITE;

    /** Obc resources */
    private static final ObcRes obcRes = ObcConfig.getRes();
    

	/** LogEventListener used to process                            */
    private LogEventListener listener = new ProcessStopListener(this);

	private ObcConfig owner;

	protected FileScanner suffixFormatter = new FileScanner();

	/** The Oracle connection */
    private Connection connection = null;

	/** Set to true when the user stops a backup process */
	private volatile boolean cancelled = false;

	/** The SID */
	private String sid = "";

	/** The host name (or address) */
	private String host = "";

	/** Backup destination folder */
    private String backupDir = "";

    /** Used to cache the current BFILE scanning location */
    private String currentDir = "";

	/** The time when the oracle backup engine is first created */
	private long backupTime;

	/** The time from ORACLE where we start processing */
	private long startTime = 0;

	/** The Oracle server OS name */
	private String osName = "";

	/** Reference to the backup set log event */ 
	private BackupSetEvent event = new BackupSetEvent();

	/** Reference to the thread used to copy files when the database is on the same host */ 
	private Thread copyThread = new Thread();
	
	/** Reference to the native process used to copy file when the database is on the same host */
	private Process copyProcess = null;

	/**
	 * Creates a connection to an Oracle database. The database is specified as follows:
	 * <ul>
	 * <li>host</li>
	 * <li>SID</li>
	 * <li>username (a valid database user)</li>
	 * <li>password (text)</li>
	 * </ul> 
	 * If the connection fails, a DatabaseErrorBase exception is thrown.
	 * @param host The host name
	 * @param sid The SID
	 * @param username The Oracle username
	 * @param password The password
	 * @param backupDir The destination where all data will go
	 * @throws SQLException
	 */
	public OracleDbBackupEngine(ObcConfig owner, String host, String port, String sid, String username, String password, String backupDir, long pBackupTime)
		throws SQLException
	{
		// The string representation of Oracle url
		this(owner, "jdbc:oracle:thin:@"+host+":"+port+":"+sid, username,password, backupDir);
		// These fields are assigned only after the private constructor returns. The archive-log
		// check and startTime must therefore not depend on host, sid or backupTime, which is still
		// 0 at that point.
		this.host = host;
		this.sid = sid;
		this.backupTime = pBackupTime;
	}

	/**
	 * Creates a connection to an Oracle database. The database is specified as follows:
	 * <ul>
	 * <li>URL (string representation)</li>
	 * <li>username</li>
	 * <li>password</li>
	 * </ul>
	 * If the connection fails, a DatabaseErrorBase exception is thrown.
	 * @param url The URL of the Oracle database, e.g. jdbc:oracle:thin:@hostname:port:sid
	 * @param username The Oracle username
	 * @param password The password
	 * @param backupDir The destination where all data will go
	 * @throws SQLException
	 */
	private OracleDbBackupEngine(ObcConfig owner, String url, String username, String password, String backupDir)
		throws SQLException
	{
		this.owner = owner;
		try
		{
			// Any failure here, wrong credentials included, is reported as DatabaseErrorBase
			// carrying the URL, the user name and the cause message.
			Class.forName("oracle.jdbc.driver.OracleDriver");
			Properties props = new Properties();
			props.put("user",username);
			props.put("password",password);
			connection = DriverManager.getConnection(url, props);
		}
		catch(Exception e)
		{
			String msg = obcRes.getMessage("ORA_NOT_FOUND", url, username, e.getMessage());
			throw new DatabaseErrorBase(msg);
		}
		this.backupDir = backupDir;
		try
		{
			// A database that is not in ARCHIVELOG mode fails construction with
			// NotArchivedLogModeException.
			checkArchiveLogMode();
			// The start time comes from the database clock because archive-log removal compares it
			// with file times on the database server.
			startTime = getOracleSysdate();
		}
		catch(SQLException e)
		{
			// The caller gets no engine to close, so the connection is closed here.
			try { connection.close(); } catch(SQLException ignored) {}
			throw e;
		}
	}

	/**
	 * This method can be used anytime to attach an event to the OracleDbBackupEngine.
	 * @param e The event
	 */
	protected final void attachEvent(BackupSetEvent e)
	{
		// The listener is added to the new event. detachEvent removes it only from the event
		// current at that time.
		event = e;
		event.addListener(listener);
	}

	/**
	 * This method can be used anytime to detach an event from the OracleDbBackupEngine.
	 */
	protected final void detachEvent()
	{
		event.removeListener(listener);
	}

	/**
	 * This method must be called before anything else. This
	 * method will make sure the SQL statements (Java sources, packages and so on)
	 * are installed so the Java methods can be used within the SQL statements.
	 * @throws SQLException
	 */
	public final void initialize() throws SQLException
	{
		String msg = obcRes.getMessage("ORA_INIT_MODULE");
		event.fireLogInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);
		// The Java source must be compiled before the package body that refers to its methods.
		// getOsName calls the package, so it runs last.
		createJavaSource();
		createPackage();
		// backupDataFiles reads this cached value. Before initialize it is "", so the Windows path
		// is never taken.
		osName = getOsName(); // Cache the OS name
	}

	/**
	 * This method must be called when the backup or recover task completes. This
	 * method will make sure the SQL statements (Java sources, packages and so on)
	 * are removed so they do not interfere with anything else.
	 * If the drop operations fail, they will be ignored because the object
	 * may not have been created.
	 */
	public final void dropOracleObjects()
	{
		// Each drop swallows its own SQLException, so a missing object does not stop the other
		// drops.
		dropJavaSource();
		dropPackage();
		dropBfileDirectory();
	}

	/**
	 * This method can be used anytime to close the connection after the processing ends.
	 * @throws SQLException
	 */
	public final void close() throws SQLException
	{
		if(connection!=null && !connection.isClosed())
			connection.close();
	}

	protected final void finalize() throws Throwable
	{
		super.finalize();
		close();
	}

	/**
	 * This method makes sure that the archived logs since
     * the last backup are backed up. It first switches the logfile
     * and waits for Oracle to catch up.
	 * @throws SQLException
	 */
	public final void backupArchivedLogs() throws IOException, SQLException
	{
		if(cancelled)
			throw new CancelledException();
		ConfigurationFile config = owner.getConfigStore();
		// Null on the first run, which makes listArchivedLogsSince return every archived log whose
		// file still exists on the server.
		String lastLog = config.getLastOraArchivedLogName();
		if (debug) System.out.println("[backupArchivedLogs] Last Backup Archived Log: " + lastLog);
        // The log switch comes before the listing so the redo log current at this moment is
        // archived and included in this run.
        switchLogfile();
        for(Iterator it = listArchivedLogsSince(lastLog).iterator(); it.hasNext(); )
		{
			if(cancelled)
				throw new CancelledException();
            String name = (String)it.next();
    		// Ignore if the name is null or is an empty string.
    		if(name!=null && !"".equals(name))
    		{
        		String srcPath = FileUtil.getParentDirectory(name); // preserve the directory structure
				if (debug) System.out.println("[backupArchivedLogs] Source Dir: " + srcPath);

                String fileName = FileUtil.getFileName(name);
                String destPath = toLocalPath(srcPath);
				if (debug) System.out.println("[backupArchivedLogs] Destination Dir: " + destPath);

                if(new File(destPath, fileName).exists()) continue; // Skip if it has been backed up
                String msg = obcRes.getMessage("ORA_BACKING_UP_ARCHIVED_LOG", name, destPath+File.separator+fileName);
                event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);

				if (isLocalhost())
				{
                    if (debug) System.out.println("[backupArchivedLogs] Oracle On Localhost");
					copyDbFileNative(name, appendSuffix(destPath+File.separator+fileName, backupTime));
				}
				else
				{
                    if (debug) System.out.println("[backupArchivedLogs] Oracle not On Localhost");
					transferBFile(srcPath, fileName, destPath, appendSuffix(fileName, backupTime));
				}
		        // Only the bare file name is stored, not the path. listArchivedLogsSince matches
		        // it with LIKE '%' || name, so "arch_42.arc" matches "/u01/arch/arch_42.arc". Logs
		        // skipped by the exists check do not advance it. A cancel throws before the save
		        // below, so the next run starts again from the previously saved log.
		        lastLog = fileName; // The last archived log
    		}
		}
		// The saved name is written back even when no new log was copied. It stays unset only if
		// it was null and nothing was copied.
		if(lastLog!=null)
		{
            config.setLastOraArchivedLogName(lastLog);
            config.save();
		}
	}

	/**
	 * This method makes sure that the controlfile is backed up.
	 * @throws SQLException
	 */
	public final void backupControlFile() throws IOException, SQLException
	{
		if(cancelled)
			throw new CancelledException();
        switchLogfile();
		Iterator iter = listControlFiles().iterator();
		if(!iter.hasNext()) return;
        String ctlfile = (String)iter.next();
        String pathName = FileUtil.getParentDirectory(ctlfile);
        String fileName = FileUtil.getFileName(ctlfile);
        String dirName;
        // With no "/" in the parent path it is treated as a Windows path. Example:
        // "C:\oradata\ORCL" becomes "C:\oradata\ORCL\".
        if (pathName.indexOf("/") == -1)
        	dirName = pathName + "\\";
        else
        	dirName = pathName + "/";
        String tmpname = fileName + ".tmp.bak";
		String newctlfile = new StringBuffer()
								.append(dirName)
								.append(tmpname)
                                .toString();
		// REUSE lets the statement overwrite a temporary copy left behind by an earlier run.
		executeSql(new StringBuffer("ALTER DATABASE BACKUP CONTROLFILE TO '")
                        .append(newctlfile)
                        .append("' REUSE")
                        .toString());
		// The temporary controlfile copy is removed even if the operation
		// fails before the end of this block
        try
        {
			String msg = obcRes.getMessage("ORA_BACKING_UP_CONTROL_FILE", toLocalPath(dirName)+File.separator+fileName);
			event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
			String newName = appendSuffix(fileName, backupTime);
			// Only the first controlfile location is read from the server, through the temporary
			// copy. It is stored locally under the real file name plus the time suffix.
			transferBFile(dirName, tmpname, toLocalPath(dirName), newName);
			// Now that we have the first controlfile copied, simply copy it to all the other locations
			File source = new File(toLocalPath(dirName), newName);
	        // The remaining controlfile locations are not read from the server. The local copy is
	        // duplicated to each mapped path, since all controlfiles of one database are identical
	        // multiplexed copies.
	        while(iter.hasNext())
	        {
				String name = (String)iter.next();
				File f = new File(toLocalPath(name));
				msg = obcRes.getMessage("ORA_BACKING_UP_CONTROL_FILE", f.getAbsolutePath());
				event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
				File target = new File(appendSuffix(f.getAbsolutePath(), backupTime));
				FileUtil.copyTree(source, target, overwrite);
	        }
        }
        finally
        {
			// The server-side temporary copy is removed whether or not the transfer succeeded.
			deleteRemoteFile(newctlfile); // Removes the temporary controlfile copy on the database server
        }
	}

	/**
	 * This method makes sure that the directories where the dump files
	 * (one of backgound, user, and core dump files) from Oracle reside are created.
	 * If the directories cannot be created (by the backup process) then they 
	 * do not exist. 
	 * @throws SQLException
	 */
	public final void createDumpDirs()
		throws SQLException
	{
		if(cancelled)
			throw new CancelledException();
		// Only the dump directory layout is recreated under the backup folder; no dump files are
		// copied. Null or empty parameter values are skipped.
		PreparedStatement stmt = connection.prepareStatement("SELECT NAME, VALUE FROM V$PARAMETER WHERE  NAME in ('audit_file_dest', 'background_dump_dest', 'core_dump_dest', 'db_recovery_file_dest', 'user_dump_dest')");
		try
		{
			ResultSet rset = stmt.executeQuery();
			try
			{
				String name;
				String value;
				String path;
				while(rset.next())
				{
					name = rset.getString(1);
					value = rset.getString(2);
					if(value==null || "".equals(value)) continue;
					path = toLocalPath(value);
					String msg = obcRes.getMessage("ORA_CREATING_DUMP_DIR", name, path);
					event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
					File dir = new File(appendSuffix(path, backupTime));
					if(dir.exists())
					{
						// An existing directory has its timestamp refreshed. Otherwise
						// deleteOldFiles, which removes entries older than the backup time, could
						// prune it.
						dir.setLastModified(System.currentTimeMillis());
						continue;
					}
					// A directory that cannot be created is only logged as an error; the remaining
					// parameters are still processed.
					if(!dir.mkdirs())
					{
						msg = obcRes.getMessage("ORA_CANNOT_CREATE_DUMP_DIR", name, path);
						event.fireLogErrorEvent(msg);
					}
				}
			}
			finally
			{
				rset.close();
			}
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * This method makes sure that the parameter files (pfile and spfile)
	 * are backed up.
	 * @throws SQLException
	 */
	public final void backupParameterFile() throws IOException, SQLException
	{
		if(cancelled)
			throw new CancelledException();
		backupPfile();
		if(getOracleVersion()==8)
		{
			// Oracle 8 does not work with spfiles
			String msg = obcRes.getMessage("ORA_SPFILE_NOT_USED");
			event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg);
		}
		else
			backupSpfile();
	}

	/**
	 * This method backs up a spfile.
	 * @throws SQLException
	 */
	private final void backupSpfile() throws IOException, SQLException
	{
		if(cancelled)
			throw new CancelledException();
		String spfile = null;
		PreparedStatement stmt = connection.prepareStatement("SELECT VALUE FROM V$PARAMETER WHERE NAME='spfile'");
		try
		{
			ResultSet rset = stmt.executeQuery();
			try
			{
				// If several rows come back, the last one wins.
				while(rset.next())
					spfile = rset.getString(1);
			}
			finally
			{
				rset.close();
			}
		}
		finally
		{
			stmt.close();
		}
		if(spfile==null || "".equals(spfile)) 
		{
			String msg = obcRes.getMessage("ORA_SPFILE_NOT_USED");
			event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg);
			return;
		}
		// Sometimes Oracle adds some "placeholders" in the spfile path. replace them with what they should be
		if(spfile.startsWith("?"))
			spfile = StringUtil.replace(spfile, "?", getOracleHome());
		if(spfile.indexOf("@")!=-1)
			spfile = StringUtil.replace(spfile, "@", sid);
		if (spfile.indexOf("%ORACLE_HOME%")!=-1)
			spfile = StringUtil.replace(spfile, "%ORACLE_HOME%", getOracleHome());
		if (spfile.indexOf("$ORACLE_HOME")!=-1)
			spfile = StringUtil.replace(spfile, "$ORACLE_HOME", getOracleHome());
		if (spfile.indexOf("%ORACLE_SID%")!=-1)
			spfile = StringUtil.replace(spfile, "%ORACLE_SID%", sid);
		if (spfile.indexOf("$ORACLE_SID")!=-1)
			spfile = StringUtil.replace(spfile, "$ORACLE_SID", sid);

		String fileName = FileUtil.getFileName(spfile);
		if (isLocalhost())
		{
			copyDbFileNative(spfile, appendSuffix(toLocalPath(spfile), backupTime));
		}
		else
		{
			String newName = appendSuffix(fileName, backupTime);
			transferBFile(FileUtil.getParentPath(spfile), fileName, FileUtil.getParentPath(toLocalPath(spfile)),  newName);
		}
		String msg = obcRes.getMessage("ORA_BACKING_UP_SPFILE", spfile);
		event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
	}

	/**
	 * This method backs up a pfile. If the pfile exists on the database server
	 * it is copied, otherwise a pfile is written from the non-default values
	 * in V$PARAMETER.
	 * @throws SQLException
	 */
	private final void backupPfile() throws IOException, SQLException
	{
		if (cancelled) throw new CancelledException();
		String home = getOracleHome();
		boolean isWindows  = getOsName().startsWith("Windows");
		String separator = new Character(FileUtil.getSeparator(home)).toString();
		// Example: home "/u01/oracle" with sid "ORCL" gives "/u01/oracle/dbs/initORCL.ora"; on
		// Windows, "C:\oracle\database\initORCL.ora". The separator is taken from the home path
		// itself.
		String pfile = new StringBuffer()
							.append(home).append(separator)
							.append(isWindows ? "database" : "dbs").append(separator)
							.append("init").append(sid).append(".ora")
							.toString();
		String fileName = FileUtil.getFileName(pfile);
		String localfile = toLocalPath(pfile);
		// Create a File but it may not yet be created
		File f = new File(localfile);
		// The existence check runs on the database server, not on this machine.
		if (fileExists2(pfile))
		{
			String newName = appendSuffix(fileName, backupTime);
			transferBFile(FileUtil.getParentPath(pfile), fileName, FileUtil.getParentPath(localfile),  newName);
			String msg = obcRes.getMessage("ORA_BACKING_UP_PFILE_1", pfile);
			event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);	
			return;
		}
		else
		{
			final String STRING = "2";
			ArrayList list = new ArrayList(200);
			String msg = obcRes.getMessage("ORA_BACKING_UP_PFILE", pfile);
			event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
			// Store the data in a List and we'll write those strings to the disk
	        String query = "SELECT NAME, TYPE, VALUE, ISDEFAULT FROM V$PARAMETER ORDER BY NAME";
			PreparedStatement stmt = null; 
			ResultSet rset = null;
			try
			{
				stmt = connection.prepareStatement(query);
				rset = stmt.executeQuery();
				String name;
				String type;
				String value;
				while(rset.next())
				{
					name = rset.getString(1);
					type = rset.getString(2);
					value = rset.getString(3);
					String isdefault = rset.getString(4);
					// Default parameters and null values are left out, so the written file holds
					// only explicitly set parameters.
					if("TRUE".equals(isdefault) || value==null) continue;
					// Only a value whose TYPE equals STRING and that contains a comma is wrapped
					// in parentheses. Example: a,b becomes (a,b).
					if(STRING.equals(type) && value.indexOf(",")!=-1)
						value = new StringBuffer().append("(").append(value).append(")").toString();
					list.add(new StringBuffer().append(name).append(" = ").append(value).toString());
				}
			}
			finally
			{
				if(rset!=null) rset.close();
				if(stmt!=null) stmt.close();
			}
			File parentDir = f.getParentFile();
			if(parentDir!=null && !parentDir.exists())
				FileUtil.makeDirectoriesRecursive(parentDir, true);
			// The parent created above is shared with the suffixed file, since only the file name
			// changes.
			f = new File(appendSuffix(f.getAbsolutePath(), backupTime));
			// Write all the list to the file
			BufferedWriter writer = new BufferedWriter(new FileWriter(f.getAbsolutePath()));
			try
			{
				for(int i=0; i<list.size(); i++)
				{
					writer.write((String)list.get(i)); 
					writer.newLine();
				}
			}
			finally
			{
				writer.close();
			}
		}
	}

	/**
	 * This method removes the archived from the 'archive_log_dest' whose names appear
	 * in 'v$archived_log.name' and older than the specified days.
	 * @param days The number of days that the logs should be kept on disk
	 * @throws SQLException
	 */
	public final void removeArchiveLogs(int days)
		throws SQLException
	{
		if(cancelled)
			throw new CancelledException();
		// A negative day count turns removal off. Zero removes every listed log whose file is
		// older than startTime.
		if(days<0) return;
		String msg = obcRes.getMessage("ORA_REMOVING_ARCHIVE_LOGS", Integer.toString(days));
		event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
		// The casts keep the product in long. In int, 86400000 * 25 = 2,160,000,000 would pass
		// 2,147,483,647 and wrap. Example: days 7 removes logs last modified before startTime -
		// 604,800,000 ms. The cutoff uses the database clock captured in the constructor, not this
		// machine's clock.
		removeArchiveLogFilesBefore(startTime - ((long)86400000 * (long)days));
	}

	/**
	 * Returns a list of tablespaces as strings.
	 * @return The list to be used to backup each tablespaces
	 * @throws SQLException
	 */
	public final ArrayList listTablespaces()
		throws SQLException
	{
		PreparedStatement pstmt = connection.prepareStatement("SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACES");
		ResultSet rset = pstmt.executeQuery();
		ArrayList list = new ArrayList();
		try
		{
			while(rset.next())
				list.add(rset.getString(1));
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		return list;
	}

	/**
	 * This method removes the archived from the 'archive_log_dest' whose names appear
	 * in 'v$archived_log.name' and older than the specified date in milliseconds.
	 * @param millis The time before which the logs are removed
	 * @throws SQLException
	 */
	private final void removeArchiveLogFilesBefore(long millis)
		throws SQLException
	{
        // The deletion runs on the database server. It checks each V$ARCHIVED_LOG file's
        // server-side last-modified time against millis. Nothing here checks whether that log has
        // already been copied.
        PreparedStatement pstmt = connection.prepareStatement("CALL IxdariaOracleBackup.removeArchiveLogFiles(?)");
		try
		{
			pstmt.setLong(1, millis);
			pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	/**
	 * Backs up a tablespace. An online tablespace is put in backup mode
	 * while its datafiles are copied, otherwise the datafiles are copied directly.
	 * @param tablespace The tablespace to back up
	 */
	protected final void backupTablespace(String tablespace)
	{
		try
		{
			String msg = obcRes.getMessage("ORA_BEGIN_BACKING_UP_TABLESPACE", tablespace);
			event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
			try
			{
				if(cancelled)
					throw new CancelledException();
				String status = getTablespaceStatus(tablespace);
				// An empty status means DBA_TABLESPACES has no such row. The wrapping Exception is
				// rethrown unchanged by sneakyThrow.
				if("".equals(status))
					throw new Exception(new StringBuffer().append("Error: Tablespace '").append(tablespace).append("' does not exist!").toString());
				// Only ONLINE tablespaces are put in backup mode. Any other status is copied
				// without BEGIN/END BACKUP.
				if("ONLINE".equals(status.toUpperCase()))
					backupOnlineTablespace(tablespace);
				else
					backupDataFiles(tablespace);
			}
			catch(SkipTablespaceException e) 
			{
				// Skip temporary tablespaces
				return;
			}
			finally
			{
				msg = obcRes.getMessage("ORA_END_BACKING_UP_TABLESPACE", tablespace);
				event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
			}
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * This method puts a tablespace in backup mode. Ignores the error
	 * meaning that the tablespace is already in backup mode.
	 * @param tablespace The tablespace name
	 * @throws SQLException
	 */
	protected final void beginTablespaceBackup(String tablespace)
		throws SQLException
	{
		String sql = new StringBuffer()
							.append("ALTER TABLESPACE ")
							.append(tablespace)
							.append(" BEGIN BACKUP")
							.toString();
		try
		{
			executeSql(sql);
		}
		catch(SQLException e)
		{
			final String MODE_CHANGE_ERROR_NUMBER = "ORA-01146";
			final String TEMP_TABLESPACE_ERROR_NUMBER = "ORA-03217";
			// Errors are recognised by the ORA code at the start of the message text. Any other
			// SQLException propagates.
			if(e.getMessage().toUpperCase().startsWith(MODE_CHANGE_ERROR_NUMBER))
			{
				// This is ok: it just means that the tablespace is already in backup mode.
				return;
			}
			else if(e.getMessage().toUpperCase().startsWith(TEMP_TABLESPACE_ERROR_NUMBER))
			{
				// This error is thrown when the user tries to place a temporary tablespace in BEGIN BACKUP
				// It's ok: just ignore the tablespace
				String msg = obcRes.getMessage("ORA_SKIP_TEMP_TABLESPACE", tablespace);
				event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
				// Thrown before backupOnlineTablespace enters its try block, so no END BACKUP
				// follows. backupTablespace catches it and still logs the end message.
				throw new SkipTablespaceException(msg);
			}
			else throw e;
		}
	}

	/**
	 * This method ends a tablespace backup. 
	 * @param tablespace The tablespace name
	 * @throws SQLException
	 */
	protected final void endTablespaceBackup(String tablespace)
		throws SQLException
	{
		String sql = new StringBuffer()
							.append("ALTER TABLESPACE ")
							.append(tablespace)
							.append(" END BACKUP")
							.toString();
		executeSql(sql);
	}

	/**
	 * This method works on one tablespace at a time:
	 * <ul>
	 * <li>Put the tablespace in backup mode (see {@link #beginTablespaceBackup(String)})</li>
	 * <li>Backup the tablespace files (see {@link #backupDataFiles(String)})</li>
	 * <li>Put the tablespace out of backup mode (see {@link #endTablespaceBackup(String)})</li>
	 * </ul>
	 * @param tablespace
	 * @throws SQLException
	 */
	protected final void backupOnlineTablespace(String tablespace)
		throws SQLException
	{
		// BEGIN BACKUP runs outside the try, so a failure there, or a skip of a temporary
		// tablespace, never issues END BACKUP. Once begun, the finally ends backup mode even when
		// the copy fails or is cancelled. An exception from END BACKUP replaces the original one.
		beginTablespaceBackup(tablespace);
		try
		{
			backupDataFiles(tablespace);
		}
		finally
		{
			endTablespaceBackup(tablespace);
		}
	}

	/**
	 * This method backs up each datafile of a give tablespace
	 * separately. Each datafile is copied to the backup folder using 
	 * a similar path structure (see {@link #toLocalPath(String)}).
	 * @param tablespace The name of the tablespace to back up
	 * @throws SQLException
	 */
	protected final void backupDataFiles(String tablespace)
		throws SQLException
	{
		for(Iterator it = listDataFiles(tablespace).iterator(); it.hasNext(); )
		{
			if(cancelled)
				throw new CancelledException();
            String srcPath = (String)it.next();
    		if(srcPath!=null && !"".equals(srcPath))
    		{
				// 1. Get the source stuff
        		String dir = FileUtil.getParentDirectory(srcPath); // preserve the directory structure
        		String fileName = FileUtil.getFileName(srcPath);
        		// 2. Get the destination stuff
        		String destDir = toLocalPath(dir);
        		String msg = obcRes.getMessage("ORA_BACKING_UP_DATAFILE", srcPath, destDir+File.separator+fileName);
		        event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
				// On the same host the file is copied natively. On a Windows server it is first
				// copied to a temporary file on the server, and that copy is read through a BFILE.
				// Otherwise the BFILE reads the datafile directly.
				if(isLocalhost())
				{
					copyDbFileNative(srcPath, appendSuffix(destDir+File.separator+fileName, backupTime));
				}
				else if(osName.startsWith("Windows"))
				{
					// Copy to a temporary file on the server first and transfer that copy
					String tmpExt = ".obm.bak.tmp";
					String tmpSrcPath = new StringBuffer().append(srcPath).append(tmpExt).toString();
					// A temporary copy left over from an earlier run is removed first.
					if(fileExists2(tmpSrcPath)) deleteRemoteFile(tmpSrcPath);
					copyFileNative2(srcPath, tmpSrcPath);
					try
					{
						String newName = appendSuffix(fileName, backupTime);
						transferBFile(dir, new StringBuffer().append(fileName).append(tmpExt).toString(), destDir, newName);
					}
					finally
					{
						// The server-side temporary copy is removed whether or not the transfer
						// succeeded.
						deleteRemoteFile(tmpSrcPath);
					}
				}
				else
				{
					transferBFile(dir, fileName, destDir, appendSuffix(fileName, backupTime));
				}
         	}
		}
	}

	/**
	 * This method makes sure that the database is in ARCHIVELOG mode.
	 * @throws SQLException
	 */
	private final void checkArchiveLogMode()
		throws SQLException
	{
    	String query = "SELECT LOG_MODE FROM SYS.V_$DATABASE";
    	PreparedStatement pstmt = null; ResultSet rset = null;
    	try
    	{
    		pstmt = connection.prepareStatement(query);
    		rset = pstmt.executeQuery();
    		String logMode = "";
            // No row leaves logMode empty, which is also rejected.
            if(rset.next())
           	  logMode = rset.getString(1);
            if(!"ARCHIVELOG".equals(logMode.toUpperCase()))
				throw new NotArchivedLogModeException();
    	}
    	finally
    	{
    		if(rset!=null) rset.close();
    		if(pstmt!=null) pstmt.close();
    	}
	}

	/**
	 * This method creates a BFILE directory object named BFILEDIR.
	 * @param directory The BFILE directory object path
	 * @throws SQLException
	 */
	protected final void createBfileDirectory(String directory)
		throws SQLException
	{
		executeSql(new StringBuffer()
                        .append("CREATE OR REPLACE DIRECTORY BFILEDIR AS '")
                        .append(directory)
                        .append("'")
                        .toString());
	}

	/**
	 * This method drops the BFILE directory object named BFILEDIR.
	 * If the object does not exist, an SQLException is caught and ignored.
	 */
	protected final void dropBfileDirectory()
	{
        // The cache is cleared so the next transferBFile recreates the directory object instead of
        // assuming it still exists.
        currentDir = "";
		String sql = "DROP DIRECTORY BFILEDIR";
		try
		{
			executeSql(sql);
		}
		catch(SQLException e)
		{
			// Ignored: the directory object may not exist
		}
	}

	/**
	 * This method creates the Java source containing the underlying
	 * Java methods. These methods are wrapped in a PL/SQL package
	 * so that they can be called from within SQL statements.
	 * @throws SQLException
	 */
	protected final void createJavaSource()
		throws SQLException
	{
		// This compiles a Java class inside the database, so every path it handles is a path on
		// the database server and is accessed with the server process's rights. The whole source
		// sits inside a single-quoted EXECUTE IMMEDIATE literal, so it must not contain a single
		// quote; Java string quotes are written as escaped double quotes.
		executeSql("BEGIN   EXECUTE IMMEDIATE   'CREATE OR REPLACE AND COMPILE JAVA SOURCE NAMED \"IxdariaOracleBackupJava\" AS    import java.io.*;    import java.sql.*;    import oracle.jdbc.driver.*;    public class IxdariaOracleBackupJava {      public static long getFileLastModified(String sFile) {        if(sFile==null) return 0;        return new File(sFile).lastModified();      }      public static String getOSName() {        return System.getProperty(\"os.name\");      }      public static void copyFileNative(String sSrc, String sDest) {        try {          File fSrc = new File(sSrc);           if(!fSrc.exists()) return;           File fDest = new File(sDest);           File fDestParent = new File(fDest.getParent());           if(fDestParent==null) return;          if(!fDestParent.exists()) fDestParent.mkdirs();          String sOS = getOSName();          boolean bIsWindows = sOS.startsWith(\"Windows\");          String[] asWinExeCmd = {\"cmd.exe\", \"/C\", \"copy\", \"/Y\", sSrc, sDest};          String[] asUnixExeCmd = {\"cp\", \"-f\", sSrc, sDest};          Process p = (bIsWindows)                       ? Runtime.getRuntime().exec(asWinExeCmd)                       : Runtime.getRuntime().exec(asUnixExeCmd);          p.waitFor();        } catch(Exception e) { e.printStackTrace();}      }      public static void copyFile(String sSrc, String sDest) {        if(sSrc==null || sDest==null) return ;        try {          final int BUFFER_SIZE = 8192;           File fSrc = new File(sSrc);           if(!fSrc.exists()) return;           File fDest = new File(sDest);           File fDestParent = new File(fDest.getParent());           if(fDestParent==null) return;          if(!fDestParent.exists()) fDestParent.mkdirs();          InputStream is = new BufferedInputStream(new FileInputStream(fSrc), BUFFER_SIZE);         try {              OutputStream os = new BufferedOutputStream(new FileOutputStream(fDest), BUFFER_SIZE);              try {                  int iRead;                  byte[] abBuffer = new byte[BUFFER_SIZE];                  while((iRead=is.read(abBuffer))!=-1) {                      os.write(abBuffer, 0, iRead);                   }              } finally { os.close(); }          } finally { is.close(); }        } catch(IOException e) { e.printStackTrace(); }      }      public static int fileExists(String sFile) {        if(sFile==null) return 0;        return (new File(sFile).exists()) ? 1 : 0 ;      }      public static void deleteFile(String sFile) {        if(sFile==null) return;        new File(sFile).delete();      }      public static void removeArchiveLogFiles(long lTimeMillis) {        String sSQL = \"SELECT NAME FROM V$ARCHIVED_LOG\";        try {          Connection conn = new OracleDriver().defaultConnection();          PreparedStatement pst = conn.prepareStatement(sSQL);          ResultSet rs = pst.executeQuery();          try {            while(rs.next()) {              try {                File f = new File(rs.getString(1));                if (!f.exists()) { continue; }                if (f.lastModified()<lTimeMillis) {                  f.delete();                }              } catch(Exception e) { e.printStackTrace(); }            }          }          finally {            rs.close();            pst.close();          }        } catch (Exception e) { e.printStackTrace(); }      }    };'; END;");
	}

	/**
	 * This method drops the Java source.
	 * If this operation fails, it is ignored because it means that the
	 * object may not exist.
	 */
	protected final void dropJavaSource()
	{
		String sql = "DROP JAVA SOURCE \"IxdariaOracleBackupJava\"";
		try
		{
			executeSql(sql);
		}
		catch(SQLException e)
		{
			// It is ok to ignore this error here because it means that the object might not exist
		}
	}

	/**
	 * This method creates the PL/SQL package that contains SQL codes
	 * to call the underlying Java methods so they can be used within
	 * the SQL statements.
	 * @throws SQLException
	 */
	protected final void createPackage()
		throws SQLException
	{
		executeSql("CREATE OR REPLACE PACKAGE IxdariaOracleBackup AS   FUNCTION getFileLastModified(vFile VARCHAR2) RETURN NUMBER;   FUNCTION fileExists(vFile VARCHAR2) RETURN NUMBER;   FUNCTION getOSName RETURN VARCHAR2;   PROCEDURE copyFileNative(vSrc VARCHAR2, vDest VARCHAR2);   PROCEDURE copyFile(vSrc VARCHAR2, vDest VARCHAR2);   PROCEDURE deleteFile(vFile VARCHAR2);   PROCEDURE removeArchiveLogFiles(nTimeInMillis NUMBER);   FUNCTION newBFile(vFile IN VARCHAR2) RETURN BFILE;   PRAGMA RESTRICT_REFERENCES(fileExists, WNDS, WNPS, RNDS, RNPS); END IxdariaOracleBackup;");
		// Each NAME clause must match a static method signature in createJavaSource exactly, Java
		// parameter and return types included. Renaming or retyping a Java method without changing
		// it here fails only when the procedure is first called.
		executeSql("CREATE OR REPLACE PACKAGE BODY IxdariaOracleBackup AS   FUNCTION getFileLastModified(vFile VARCHAR2) RETURN NUMBER AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.getFileLastModified(java.lang.String) return long';   FUNCTION fileExists(vFile VARCHAR2) RETURN NUMBER AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.fileExists(java.lang.String) return int';   FUNCTION getOSName RETURN VARCHAR2 AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.getOSName() return java.lang.String';   PROCEDURE copyFileNative(vSrc VARCHAR2, vDest VARCHAR2) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.copyFileNative(java.lang.String,java.lang.String)';   PROCEDURE copyFile(vSrc VARCHAR2, vDest VARCHAR2) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.copyFile(java.lang.String,java.lang.String)';   PROCEDURE deleteFile(vFile VARCHAR2) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.deleteFile(java.lang.String)';   PROCEDURE removeArchiveLogFiles(nTimeInMillis NUMBER) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.removeArchiveLogFiles(long)';   FUNCTION newBFile(vFile IN VARCHAR2) RETURN BFILE   AS    f BFILE := BFILENAME('BFILEDIR', vFile);   BEGIN    IF(DBMS_LOB.ISOPEN(f)=1) THEN       DBMS_LOB.CLOSE(f);    END IF;     return f;   END; END IxdariaOracleBackup;");
	}

	/**
	 * This method drops the package after the backup completed.
	 * If this operation fails, it is ignored because it means that the
	 * object may not exist.
	 */
	protected final void dropPackage()
	{
		String sql = "DROP PACKAGE IxdariaOracleBackup";
		try
		{
			executeSql(sql);
		}
		catch(SQLException e)
		{
			// It is ok to ignore this error here because it means that the object might not exist
		}
	}

	/**
     * This method switches the log files and waits (at most 5 attempts)
     * until an archived log completed after the switch is reported by Oracle.
     */
    protected final void switchLogfile()
    	throws SQLException
    {
    	// 1. Keep the time of the system now
    	long sysdate = getOracleSysdate();
    	// This forces the current redo log to be archived.
    	String sql = "ALTER SYSTEM ARCHIVE LOG CURRENT";
		// 2. Switch the log file
		if (debug) System.out.println("[switchLogfile] execute Update SQL STATEMENT: " + sql);
    	executeSql(sql);
        // 3. Get the latest completion time of the archived logs
        String query = "SELECT MAX(COMPLETION_TIME) FROM V$ARCHIVED_LOG";
        PreparedStatement pstmt = null; ResultSet rset = null;
        // The loop makes at most 5 queries, sleeping 1 s after each one that finds no newer log,
        // so it waits about 5 s at most. If no newer log appears, it ends without an error.
        for(int i=0; i<5; i++)
        {
			try
			{
				pstmt = connection.prepareStatement(query);

				if (debug) System.out.println("[switchLogfile] execute Query SQL STATEMENT: " + query);
				rset = pstmt.executeQuery();
	        	if(rset.next())
	        	{
	        		// 4. Stop once a log completed after sysdate
	                if(rset.getTimestamp(1).getTime()>sysdate) break;
		        	try { Thread.sleep(1000); } catch(InterruptedException e) {} // Wait a little, then try again
	            }
	        	// 5. No rows: try again
			}
            finally
    		{
            	if(rset!=null) rset.close();
	            if(pstmt!=null) pstmt.close();
    		}
        }
    }

	/**
	 * This method is used to execute a SQL string.
	 * @param sql The SQL string to execute
	 * @throws SQLException
	 */
	public final void executeSql(String sql)
		throws SQLException
	{
		// Prepare the statement to execute
		PreparedStatement pstmt = connection.prepareStatement(sql);
		try
		{
			pstmt.executeUpdate();
		}
		finally
		{
			if(pstmt!=null) pstmt.close();
		}
	}

	/**
	 * This method is used to delete a remote file.
	 * @param fileName The name of the remote file
	 * @throws SQLException
	 */
    protected final void deleteRemoteFile(String fileName) throws SQLException
    {
        // Prepare the statement to execute
        PreparedStatement pst = connection.prepareStatement("CALL IxdariaOracleBackup.deleteFile(?)");
        try
        {
        	pst.setString(1, fileName);
        	pst.executeUpdate();
        }
        finally
        {
        	pst.close();
        }
    }

	/**
	 * This method reads a BFILE from an Oracle directory object
	 * and copies it to the backup directory ${this.backupDir} so
	 * that it can be backed up later.
	 * @param srcDir The BFILE directory where the file is
	 * @param fileName The file name of the file
	 * @param destDir The destination directory where the file must be placed (on the backup server).
	 * @param destFileName The destination file name
	 */
	protected final void transferBFile(String srcDir, String fileName, String destDir, String destFileName)
	{
		try
		{
			final int BUFFER_SIZE = 8192;
			if(cancelled)
				throw new CancelledException();
			// Only one directory object, BFILEDIR, exists at a time. It is recreated only when the
			// source directory string changes. The compare is exact, so "/a/b" and "/a/b/" each
			// cause a recreate.
			if(!currentDir.equals(srcDir))
			{
	            createBfileDirectory(srcDir); // Create BFILE directory only when needed
				currentDir = srcDir;
	        }
			// Get a BFILE that points to the remote file
			BFILE source = newBFile2(fileName);
			// Check that the remote file exists
			if(source==null || !source.fileExists())
				throw new FileNotFoundException(new StringBuffer()
													.append("[OracleDBBackupEngine.transferBFile] Dir='").append(srcDir)
													.append("' file='").append(fileName)
	      											.append("' does not exist on database server").toString());
	        // Start reading the required file 
	        source.openFile();
			try
			{
	        	// Get a stream 
	        	InputStream is = new BufferedInputStream(source.getBinaryStream(), BUFFER_SIZE);
	        	try
	        	{
	                // Open the destination directory and create it if it is not there
	                File dest_server_dir = new File(destDir);
	                final boolean IS_ROOT_DIR = true;
	                if(!dest_server_dir.exists())
	                	FileUtil.makeDirectoriesRecursive(dest_server_dir, IS_ROOT_DIR);
					// Get a local server file that is the destination file
	                File destFile = new File(dest_server_dir, destFileName);
	        		OutputStream fos = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE);
	        		try
	        		{
						// Copy from the BFILE stream to the destination file
						byte[] b = new byte[BUFFER_SIZE];
						int i;
						while((i=is.read(b))!=-1)
						{
		                    // Cancellation is checked once per 8192-byte block, so a stop takes
		                    // effect within one block read.
		                    if(cancelled)
		                        throw new CancelledException();
							fos.write(b, 0, i);
						}
	        		}
	        		catch(Throwable t)
	        		{
	        			fos.close();
		                if(cancelled)
		                {
		                    // User canceled, the file may be incomplete so delete it
		                    destFile.delete();
		                    return;
		                }
		                throw t;
	        		}
	        		fos.close();
	                // A cancel that arrives after the last block still deletes the finished file.
	                if(cancelled)
	                {
	                    // User canceled, the file may be incomplete so delete it
	                    destFile.delete();
	                    return;
	                }
					// Log it in case the copied file is missing
					if(!destFile.exists())
					{
						String msg = new StringBuffer()
											.append("[OracleDBBackupEngine.transferBFile] '")
											.append(destFile.getPath()).append("' not found after copying")
											.toString();
						event.fireLogErrorEvent(msg);
					}
	        	}
	        	finally
	        	{
	        		is.close();
	        	}
			}
			finally
			{
				if(source!=null)
					source.closeFile();
			}
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Backs up a remote file from an Oracle directory object
	 * and copies it to the backup directory ${this.backupDir} so
	 * that it can be backed up later.
	 * @param srcDir The BFILE directory where the file is
	 * @param fileName The file name of the file
	 * @param destDir The destination directory where the file must be placed
	 */
	protected final void transferBFileKeepName(String srcDir, String fileName, String destDir)
	{
		transferBFile(srcDir, fileName, destDir, fileName);
	}

	/**
	 * Creates an instance of the BFILE using the given file.
	 * @param file
	 * @return A BFILE representing the file
	 */
	public final BFILE newBFile2(String file)
	{
		OracleCallableStatement cstmt = null;
		try
		{
			// The BFILE locator refers to BFILEDIR as defined at the time of this call, so
			// createBfileDirectory must already point at the file's directory.
			cstmt = (OracleCallableStatement)connection.prepareCall("{ ? = call IxdariaOracleBackup.newBFile(?) }");
			try
			{
				cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.BFILE);
				cstmt.setString(2, file);
				cstmt.executeUpdate();
				return cstmt.getBFILE(1);                
			}
			finally
			{
				cstmt.close();
			}
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * This method converts a remote path to a local path under the backup directory.
	 * @param remote The remote path
	 * @return The mapped local path
	 */
	protected final String toLocalPath(String remote)
	{
        // Replace C:... with _C_...
        if(!remote.startsWith("/") && remote.length()>=3 && remote.indexOf(":\\")==1)
            remote = new StringBuffer().append("_").append(remote.substring(0, 1)).append("_").append(remote.substring(2)).toString();
        // Create a File but it may not yet be created
		return new File(backupDir, remote).getAbsolutePath();
	}

	/**
	 * Returns a list of names of the archived logs that exist on the database server.
	 * This method ignores the completion_time attribute and scans the entire archived logs
	 * system wise.
	 * @return The list of names of the archived logs
	 * @throws SQLException
	 */
	protected final ArrayList listArchivedLogs()
		throws SQLException
	{
        // fileExists runs on the server, so only logs whose files still exist there are listed.
        String query = "SELECT NAME FROM V$ARCHIVED_LOG WHERE IxdariaOracleBackup.fileExists(NAME)=1";
		PreparedStatement pstmt = null; ResultSet rset = null;
		ArrayList list = new ArrayList();
		try
		{
			pstmt = connection.prepareStatement(query);
			// 1000 rows per fetch cuts down on round trips when there are many archived logs.
			pstmt.setFetchSize(1000); // 1000 rows per FETCH
			rset = pstmt.executeQuery();
			while(rset.next())
				list.add(rset.getString(1));
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		return list;
	}

	/**
	 * Returns a list of names of the archived logs completed after the given log.
	 * @return The list of names of the archived logs
	 * @throws SQLException
	 */
	protected final ArrayList listArchivedLogsSince(String lastLog)
		throws SQLException
	{
	    if(lastLog==null) return listArchivedLogs();
        // The NVL fallback to 1970 lists every existing log when the saved name no longer appears
        // in V$ARCHIVED_LOG. The strict ">" excludes the saved log itself. The name is a LIKE
        // pattern, so "_" in it matches any single character.
        String query = "SELECT NAME FROM V$ARCHIVED_LOG WHERE IxdariaOracleBackup.fileExists(NAME)=1" +
        			   " AND COMPLETION_TIME > NVL((SELECT MAX(COMPLETION_TIME) FROM V$ARCHIVED_LOG WHERE NAME LIKE ?), TO_DATE('1970-01-01','YYYY-MM-DD'))";
		PreparedStatement pstmt = null; ResultSet rset = null;
		ArrayList list = new ArrayList();
		try
		{
			pstmt = connection.prepareStatement(query);
			pstmt.setFetchSize(1000); // 1000 rows per FETCH
			pstmt.setString(1,"%"+lastLog);
			rset = pstmt.executeQuery();
			while(rset.next())
				list.add(rset.getString(1));
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		return list;
	}

	/**
	 * Returns a list of controlfiles as strings.
	 * @return The list to be used to backup each controlfile
	 * @throws SQLException
	 */
	protected final ArrayList listControlFiles()
		throws SQLException
	{
        String query = "SELECT NAME FROM V$CONTROLFILE";
		PreparedStatement pstmt = null; ResultSet rset = null;
		ArrayList list = new ArrayList();
		try
		{
			pstmt = connection.prepareStatement(query);
			rset = pstmt.executeQuery();
			while(rset.next())
			{
				list.add(rset.getString(1));
			}
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		return list;
	}

	/**
	 * Returns a mapping of data files to their table spaces.
	 * @return The map from data file name to table space name
	 * @throws SQLException
	 */
	public final Map getDataFileMap() throws SQLException
	{
        String query = "SELECT TABLESPACE_NAME, FILE_NAME FROM SYS.DBA_DATA_FILES ";
		
		PreparedStatement pstmt = null; 
		ResultSet rset = null;
		
		Map m = new HashMap(50);
		
		try
		{
			pstmt = connection.prepareStatement(query);
			rset = pstmt.executeQuery();
			while(rset.next())
			{
				String tablespace = rset.getString(1);
				m.put(rset.getString(2), tablespace);
			}
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		return m;
	}

	/**
	 * Returns a list of datafiles of a tablespace as strings.
	 * @param tablespace The tablespace name
	 * @return The list to be used to backup each datafiles of a tablespace
	 * @throws SQLException
	 */
	protected final ArrayList listDataFiles(String tablespace)
		throws SQLException
	{
        String query = "SELECT FILE_NAME FROM SYS.DBA_DATA_FILES WHERE TABLESPACE_NAME = ?";
		
		PreparedStatement pstmt = null; 
		ResultSet rset = null;
		
		ArrayList list = new ArrayList();
		
		try
		{
			pstmt = connection.prepareStatement(query);
			pstmt.setString(1, tablespace);
			rset = pstmt.executeQuery();
			while(rset.next())
			{
				list.add(rset.getString(1));
			}
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		return list;
	}

    /**
     * This function returns the values for SYSDATE
     * in the ORACLE database.
     * @return The value of SYSDATE (a system wide ORACLE value, not the network server!)
	 * @throws SQLException
     */
    protected final long getOracleSysdate()
    	throws SQLException
    {
        String query = "SELECT SYSDATE FROM SYS.DUAL ";
		PreparedStatement pstmt = null; ResultSet rset = null;
		try
		{
			pstmt = connection.prepareStatement(query);
			rset = pstmt.executeQuery();
			if(rset.next())
				return rset.getTimestamp(1).getTime();
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		throw new SQLException("Unable to get Oracle SYSDATE");
    }

    /**
     * This method gets the OS name of the Oracle server.
     * @return The OS name of the Oracle server
     */
    private final String getOsName()
    {
		OracleCallableStatement cstmt = null;
		try
		{
			cstmt = (OracleCallableStatement)connection.prepareCall("{ ? = call IxdariaOracleBackup.getOSName() }");
			try
			{
				cstmt.registerOutParameter(1, Types.VARCHAR);
				cstmt.executeUpdate();
				return cstmt.getString(1);                
			}
			finally
			{
				cstmt.close();
			}
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
    }

    /**
     * This method gets the status of a tablespace.
     * @param tablespace The tablespace name
     * @return The tablespace status
     * @throws SQLException
     */
    protected final String getTablespaceStatus(String tablespace)
    	throws SQLException
    {
        String query = "SELECT STATUS FROM SYS.DBA_TABLESPACES WHERE TABLESPACE_NAME = ?";
		PreparedStatement pstmt = null; ResultSet rset = null;
        String status = "";
		try
		{
			pstmt = connection.prepareStatement(query);
			pstmt.setString(1, tablespace);
			rset = pstmt.executeQuery();
			if(rset.next())
				status = rset.getString(1);
		}
		finally
		{
			if(rset!=null) rset.close();
			if(pstmt!=null) pstmt.close();
		}
		return status;
    }

    /**
     * Finds whether this machine is the current host as the user specified
     * @return true if the User specifies this machine, false otherwise
     */
    private final boolean isLocalhost()
    {
		// The literal forms are accepted without a lookup. Otherwise only the single address from
		// getLocalHost is compared with the resolved host, and an unresolvable host counts as
		// remote. This check runs again for every file.
		if("127.0.0.1".equals(host)) return true;
		if("localhost".equalsIgnoreCase(host)) return true;
    	try
    	{
			// Validate the stated host
			InetAddress addr = InetAddress.getByName(host);
			// Get the IP address
			String destAddr = addr.getHostAddress();
			// Get the IP address of this computer
			InetAddress localhost = InetAddress.getLocalHost();
			// Get the IP address
			String localAddr = localhost.getHostAddress();
			return (localAddr!=null && localAddr.equals(destAddr));
        }
        catch(UnknownHostException e)
        {
        	return false;
		}
    }

    /**
     * Copies a file natively on the database server.
     * @param fqfsrc The source file
     * @param fqfdest The destination file
     * @throws SQLException
     */
    private final void copyFileNative2(String fqfsrc, String fqfdest)
    	throws SQLException
    {
        PreparedStatement pst = connection.prepareStatement("CALL IxdariaOracleBackup.copyFileNative(?,?)");
        try
        {
        	pst.setString(1, fqfsrc);
        	pst.setString(2, fqfdest);
        	pst.executeUpdate();
        }
        finally
        {
        	pst.close();
        }
    }

    /**
     * This method copies a database file to the backup destination
     * (preserving the file structure).
     * @param src The database file to back up (fully qualified)
     * @param dest The local file destination (fully qualified)
     */
	private final synchronized void copyDbFileNative(String src, String dest)
	{
        File dest_file = new File(dest);
        File dest_dir = dest_file.getParentFile();
        if (debug) System.out.println("[copyDBFileNative] From \"" + src + "\" to \"" + dest + "\"");
        if(dest_dir!=null && !dest_dir.exists())
		{
			final boolean IS_ROOT_DIR = true;
			FileUtil.makeDirectoriesRecursive(dest_dir, IS_ROOT_DIR);
        }
        try
        {
            copyThread = new DbFileCopyThread(this, src, dest_dir, dest, dest_file);
            copyThread.start();
            // join makes the copy synchronous: the method continues only after the copy thread
            // ends.
            copyThread.join();
        }
        catch(Exception e)
        {
        }
        if(cancelled)
        {
        	// After a cancel the destination is treated as incomplete and removed.
        	synchronized(copyProcess)
        	{
	            // The process is incomplete and not valid any more so we delete it
	            dest_file.delete();
        	}
            return;
        }
        // Pause briefly before checking the copied file
		new PauseGate().await(500L);
		// Log it in case the copied file is missing
		if(!dest_file.exists())
		{
			String msg = new StringBuffer()
								.append("[OracleDBBackupEngine.copyDBFileNative] '")
								.append(dest).append("' not found after copying")
								.toString();
			event.fireLogErrorEvent(msg);
			event.fireLogLocalErrorEvent(msg);
		}
	}

    /**
     * Finds whether a file exists on the database server.
     * @param fqfname The file to assess
     * @return true if that file exists, false otherwise
     * @throws SQLException
     */
    private final boolean fileExists2(String fqfname)
    	throws SQLException
    {
        final int RESULT = 1;
        CallableStatement cstmt = connection.prepareCall("{ ? = call IxdariaOracleBackup.fileExists(?) }");
        try
        {
	        // Parameter 1 is the function result and parameter 2 is the file name.
	        cstmt.registerOutParameter(RESULT, Types.INTEGER);
	        cstmt.setString(2, fqfname);
	        cstmt.executeUpdate();
	        return(1==cstmt.getInt(RESULT));
        }
		finally
		{
			cstmt.close();
		}
    }

    /**
     * This method generates the ADD TEMP FILE statements for
     * temporary tablespaces so they can be recovered.
     * @throws IOException
     * @throws SQLException
     */
    public final void generateAddTempFileSql() throws IOException, SQLException
    {
		if(cancelled)
			throw new CancelledException();
		ArrayList list = new ArrayList(10);
    	// The parent of this file is backupDir itself, which is created below if missing.
    	final File f = new File(backupDir, "addTempFile.sql");
		String msg = obcRes.getMessage("ORA_ADD_TEMP_FILE", f.getAbsolutePath());
		event.fireLogInfoEvent(msg); event.fireLogLocalInfoEvent(msg); event.fireLogServerInfoEvent(msg);
		// Store the data in a List and we'll write those strings to the disk
        String query = " SELECT t.TABLESPACE_NAME, f.FILE_NAME" +
        	      	   "       , t.INITIAL_EXTENT, t.NEXT_EXTENT" +
        	   		   "       , f.BYTES, f.MAXBYTES, f.AUTOEXTENSIBLE" +
        	   		   "  FROM DBA_TABLESPACES t, DBA_TEMP_FILES f" +
        	   		   "  WHERE t.TABLESPACE_NAME=f.TABLESPACE_NAME" +
        	   		   "    AND t.CONTENTS='TEMPORARY'";

		PreparedStatement stmt = null; ResultSet rset = null;
		try
		{
			/** The string to be composed to the ALTER TABLESPACE statement */
			final String ALTER_TABLESPACE_STRING = "ALTER TABLESPACE {0} ADD TEMPFILE ''{1}'' SIZE {2} REUSE AUTOEXTEND {3}{4}  {5};";
			/** {0} - tablespace name */
			String tbspname;
			/** {1} - file name */
			String filename;
			/** initial extent (not used in the statement) */
			long intial_extent;
			/** {4} - next extent size */
			long next_extent;
			/** {2} - file size */
			long size;
			/** {5} - maxsize */
			long maxsize;
			/** {3} - autoextend */
			boolean autoextend;

			stmt = connection.prepareStatement(query);
			rset = stmt.executeQuery();
			while(rset.next())
			{
				tbspname = rset.getString(1);
				filename = rset.getString(2);
				intial_extent = rset.getLong(3);
				next_extent = rset.getLong(4);
				size = rset.getLong(5);
				maxsize = rset.getLong(6);
				autoextend = "YES".equals(rset.getString(7));
				// Numbers are passed as strings because MessageFormat would otherwise format them
				// with locale grouping, for example "104,857,600".
				list.add(MessageFormat.format(ALTER_TABLESPACE_STRING,
											  tbspname,
											  filename,
											  Long.toString(size),
											  autoextend ? "ON" : "OFF",
											  autoextend ? " NEXT " + Long.toString(next_extent) : "",
											  autoextend && maxsize>0 ? new StringBuffer().append("MAXSIZE ").append(Long.toString(maxsize)).toString() : ""));
			}
		}
		finally
		{
			if(rset!=null) rset.close();
			if(stmt!=null) stmt.close();
		}
		File parent = f.getParentFile();
		if(parent!=null && !parent.exists())
			FileUtil.makeDirectoriesRecursive(parent, true);
		File sink = new File(appendSuffix(f.getAbsolutePath(), backupTime));
		// Write all the list to the file
		BufferedWriter writer = new BufferedWriter(new FileWriter(sink.getAbsolutePath()));
		try
		{
			for(int i=0; i<list.size(); i++)
			{
				writer.write((String)list.get(i));
				writer.newLine();
			}
		}
		finally
		{
			writer.close();
		}
    }

    /**
     * This method returns the version of the Oracle database.
     * The returned version is 8, 9, 10 or 11 (ORACLE 8i, 9i, 10g, or 11g).
     * @return 8, 9, 10 or 11
     * @throws IOException If the version cannot be read or is not supported
     * @throws SQLException
     */
    private final int getOracleVersion()
    	throws IOException, SQLException
	{
		if(cancelled)
			throw new CancelledException();

		// Get the Oracle version
 		String ORACLE_VERSION_STRING = null;
 		String query = "SELECT BANNER FROM V$VERSION WHERE BANNER like '%Oracle%'";
		PreparedStatement stmt = connection.prepareStatement(query);
		try
		{
			ResultSet rset = stmt.executeQuery();
			try
			{
				// The last matching banner row wins.
				while(rset.next())
				{
		            ORACLE_VERSION_STRING = rset.getString(1);
				}
			}
			finally
			{
				rset.close();
			}
		}
		finally
		{
			stmt.close();
		}
 		if(ORACLE_VERSION_STRING==null || "".equals(ORACLE_VERSION_STRING)) throw new IOException(new StringBuffer()
  				   																							  .append("[OracleDBBackupEngine.getOracleVersion] Unable to run ")
  				   																							  .append(query).toString());

  		// Versions are matched by substring in the order 8i, 9i, 10g, 11g. Any other banner throws
  		// IOException, which stops backupParameterFile.
  		if(ORACLE_VERSION_STRING.indexOf("8i")!=-1) return 8;
  		if(ORACLE_VERSION_STRING.indexOf("9i")!=-1) return 9;
  		if(ORACLE_VERSION_STRING.indexOf("10g")!=-1) return 10;
  		if(ORACLE_VERSION_STRING.indexOf("11g")!=-1) return 11;
  		String EXCEPTION_ORACLE_VERSION_MESSAGE = obcRes.getMessage("ORA_VERSION_NOT_SUPPORTED", ORACLE_VERSION_STRING);
  		throw new IOException(EXCEPTION_ORACLE_VERSION_MESSAGE);
	}

    /**
     * This method returns the Oracle home, such as /u01/oracle or c:\oracle.
     * It is found from the location of the library
     * <code>DBMS_SUMADV_LIB</code>: the Oracle home is the parent of
     * the directory containing that library file.
     * @return The Oracle home
     * @throws IOException If the library location cannot be read
     * @throws SQLException
     */
    private final String getOracleHome()
    	throws IOException, SQLException
    {
		if(cancelled)
			throw new CancelledException();

        // Get the library location
 		String oracleHome = null;
 		String query = "SELECT file_spec FROM DBA_LIBRARIES WHERE library_name = 'DBMS_SUMADV_LIB'";
        PreparedStatement stmt = connection.prepareStatement(query);
        try
        {
	        ResultSet rset = stmt.executeQuery();
	        try
	        {
	        	while(rset.next())
	        	{
	        		oracleHome = rset.getString(1);
	        	}
	        }
	        finally
	        {
	        	rset.close();
	        }
        }
        finally
        {
        	stmt.close();
        }
 		if(oracleHome==null || "".equals(oracleHome)) throw new IOException(new StringBuffer()
  				   																							  .append("[OracleDBBackupEngine.getOracleHome] Unable to run ")
  				   																							  .append(query).toString());
    	// Example: "/u01/oracle/lib/x.so" becomes "/u01/oracle/lib", then "/u01/oracle". If
    	// DBA_LIBRARIES has no such row, an IOException is thrown.
    	oracleHome = FileUtil.getParentPath(oracleHome); // Remove the file name and retrieve the path
    	oracleHome = FileUtil.getParentPath(oracleHome); // Remove the parent path to get the $ORACLE_HOME
    	return oracleHome;
    }

    /***********************************************************************/
    /*                                                                     */
    /*    Auxiliary Methods used while backing up files                    */
    /*                                                                     */
    /***********************************************************************/

	/**
	 * This method will append the datetime suffix to a file-based item.
	 * @param item The name of the file-based item.
	 * @param pBackupTime The backup timestamp.
	 * @return The item that is appended by the datetime suffix.
	 */
	public final String appendSuffix(String item, long pBackupTime)
	{
		String dateTimeSuffix = suffixFormatter.getDateTimeSuffix(pBackupTime);
		return new StringBuffer().append(item).append(dateTimeSuffix).toString();
	}

	/**
	 * This method is used to delete old files, plus its containing directories, from the target directory.
	 * @param pBackupTime The old files will be deleted if its last modified time is older than this value.
	 */
	public final void deleteOldFiles(long pBackupTime)
	{
		// A value of 0 means the engine's own backup time is used.
		if(pBackupTime == 0) pBackupTime = backupTime;
		File fLocalRootPath = new File(backupDir);
		// Pruning starts two levels below backupDir. Those first-level directories, and files at
		// the first two levels, are never deleted here.
		File[] fNodeRootPaths = fLocalRootPath.listFiles();
		for(int i = 0; fNodeRootPaths != null && i < fNodeRootPaths.length; i++)
		{
			File fNodeRootPath = fNodeRootPaths[i];
			if(fNodeRootPath.isDirectory())
			{
				File[] fContentRootPaths = fNodeRootPath.listFiles();
				for(int j = 0; fContentRootPaths != null && j < fContentRootPaths.length; j++)
				{
					File fContentRootPath = fContentRootPaths[j];
					if(fContentRootPath.isDirectory())
						deleteOldFilesRecursive(fContentRootPath, pBackupTime, true);
				}
			}
		}
	}

	/**
	 * This method is used to delete the old backup files or directories with the specified modified time.
	 * @param pDirectory The directory to be checked
	 * @param pBackupTime The old backup files will be deleted if its last modified time is older than this value.
	 * @param pRemoveEmptyDir Set to true to remove empty directory, otherwise set to false.
	 */
	private final void deleteOldFilesRecursive(File pDirectory, long pBackupTime, boolean pRemoveEmptyDir)
	{
		final long deleteLatency = 100L;
		String[] fileList;

		if(pDirectory == null)
			return;

		if(pDirectory.isFile())
		{
			// Only items older than pBackupTime by more than 100 ms are deleted. Example: an item
			// modified 50 ms before it is kept.
			if((pBackupTime - pDirectory.lastModified()) > deleteLatency)
				pDirectory.delete();

			return;
		}
		// Note: if pRemoveEmptyDir = false, directories are kept
		if( !pRemoveEmptyDir)
			return;
		// Step 1: delete all the files and sub-directories within pDirectory first
		fileList = pDirectory.list();
		for(int i = 0; fileList != null && i < fileList.length; ++i)
		{
			File fSub = new File(pDirectory, fileList[i]);
			deleteOldFilesRecursive(fSub, pBackupTime, pRemoveEmptyDir);
		}
		// Step 2: delete the directory if it is old by checking its last-modified time
		if((pBackupTime - pDirectory.lastModified()) > deleteLatency)
			pDirectory.delete();
	}

	// Accessors used by the listener and the copy thread

	static final ObcRes getObcRes()
	{
		return obcRes;
	}

	/**
	 * The flag is read at the start of each step and once per copied block, so a stop takes effect
	 * at the next check.
	 */
	static final boolean setCancelled(OracleDbBackupEngine engine, boolean cancelled)
	{
		engine.cancelled = cancelled;
		return cancelled;
	}

	static final Thread getCopyThread(OracleDbBackupEngine engine)
	{
		return engine.copyThread;
	}

	static final Process getCopyProcess(OracleDbBackupEngine engine)
	{
		return engine.copyProcess;
	}

	static final boolean isDebug()
	{
		return debug;
	}

	static final Process setCopyProcess(OracleDbBackupEngine engine, Process copyProcess)
	{
		engine.copyProcess = copyProcess;
		return copyProcess;
	}

	static final BackupSetEvent getEvent(OracleDbBackupEngine engine)
	{
		return engine.event;
	}

	/** Rethrows any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable leaves unchanged,
		// including checked SQLException and IOException, from methods that declare none. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the
		// compiler sees the method end; nothing is ever returned.
		throw (T) thrown;
	}

}
