/*
 * Backs up an Oracle database running in ARCHIVELOG mode into a local work directory over one JDBC
 * connection. The constructor connects, checks the archive mode and records the database time.
 * initialize then installs a Java class and a PL/SQL package named IxdariaOracleBackup on the
 * server, which later calls use to test, copy and delete server files, to open BFILEs and to read
 * the server OS name; cleanup drops them again. A server file reaches local disk either by a
 * native copy, when the database host is this machine, or by streaming it through a BFILE from the
 * BFILEDIR directory object. Server paths are mirrored under workDir, and most written names get
 * the addSuffix suffix built from timeStamp. Progress is logged through the attached
 * BackupSetEvent, and the aborted flag is checked between steps.
 */
package com.ixdaria.obc;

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
import oracle.jdbc.OracleTypes;
import oracle.sql.BFILE;

public class OracleBackupEngine {

	/**
	 * Read once when the class loads; it only switches the System.out traces on.
	 */
	private static final boolean debug = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.core.bset.oracledb.debug" ) );
	/**
	 * Fixed per platform when the class loads and passed to FileUtil.copyFile when the extra
	 * control file copies are written.
	 */
	private static final boolean overwrite = Platform.IS_WINDOWS_NT_OR_LATER;

	public static final ObcRes messages = BackupContext.getResources();

	/**
	 * Bound to this engine; attachEvent registers it on the event in use and detachEvent removes
	 * it from that same event.
	 */
	private BackupListener eventListener = new OracleEventListenerImpl(this);
	private Connection connection = null;
	/**
	 * Checked at the start of each public step, before each file and after each buffer in
	 * transferBFile; steps throw StopByUserException, while copies delete their partial output and
	 * return.
	 */
	private boolean aborted = false;
	private String sid = "";
	private String host = "";
	private String workDir = "";
	/**
	 * Server path that BFILEDIR currently points to, with "" meaning none. transferBFile
	 * re-creates the directory only when the source directory changes, and dropBfileDirectory
	 * resets this value.
	 */
	private String bfileDirectory = "";
	/**
	 * Database SYSDATE in milliseconds, taken once at construction; removeArchiveLogs counts the
	 * retention days back from this value.
	 */
	private long startTime = 0;
	/**
	 * Filled only by initialize; backupTablespaceDatafiles tests it for "Windows", so while it is
	 * still "" remote datafiles take the direct transfer branch.
	 */
	private String osName = "";

    /**
     * Placeholder with no listener; log calls made before attachEvent go to this event.
     */
    private BackupSetEvent backupSetEvent = new BackupSetEvent();
    private Thread copyThread = new Thread();
    private Process copyProcess = null;
    private BackupContext backupSetState;

    /**
     * Produces the string that addSuffix appends to every suffixed path.
     */
    protected DirectoryCleaner suffixGenerator = new DirectoryCleaner();
	/**
	 * Passed to every addSuffix call and used by cleanupOldFiles when it is given 0.
	 */
	private long timeStamp;

	/**
	 * Builds a thin-driver URL by joining database, sid and host with ":" after "@". The private
	 * constructor connects and checks the database. The stored host is what isLocalhost resolves,
	 * and the stored sid names the pfile and fills the SID placeholders in the spfile path.
	 */
	public OracleBackupEngine(BackupContext backupSetContext, String database, String sid, String host, String dbuser, String dbpwd, String workDir, long timeStamp )
																										throws SQLException {
		this(backupSetContext, "jdbc:oracle:thin:@" + database + ":" + sid + ":" + host, dbuser, dbpwd, workDir);
		this.host = database;
		this.sid = host;
		this.timeStamp = timeStamp;
	}

	/**
	 * Every failure to load the driver or to connect becomes one SqlMessageException carrying the
	 * ORA_NOT_FOUND text with the URL, the user and the cause, so the caller never receives a
	 * half-built engine.
	 */
	private OracleBackupEngine(BackupContext backupSetContext, String jdbcURL, String dbuser, String dbpwd, String workDir)
    																							throws SQLException {
		String errMsg = "";
		backupSetState = backupSetContext;

		try {
			// Loading the driver class registers it with DriverManager before getConnection looks
			// up a driver for the URL.
			Class.forName("oracle.jdbc.driver.OracleDriver");
			Properties prop = new Properties();
			prop.put("user", dbuser);
			prop.put("password", dbpwd);
			connection = DriverManager.getConnection(jdbcURL, prop);
		}
		catch (Exception e) {
			errMsg = OracleBackupEngine.messages.getMessage( "ORA_NOT_FOUND" ,  jdbcURL, dbuser, e.getMessage() );
			throw new SqlMessageException( errMsg );
		}

		this.workDir = workDir;
		try {
			// The archive mode is checked before anything else, so a database that is not in
			// ARCHIVELOG mode is rejected before the start time is read.
			this.checkArchiveLogMode();
			this.startTime = this.getDatabaseSysdate();
		}
		catch (SQLException e) {
			// The caller gets no engine to close, so the connection is closed here.
			try { this.connection.close(); } catch (SQLException ignored) {}
			throw e;
		}
	}

	/**
	 * Replaces the placeholder event. A second attach without a detach leaves the listener
	 * registered on the earlier event as well.
	 */
	protected final void attachEvent(BackupSetEvent backupSetEvent) {
        this.backupSetEvent = backupSetEvent;
		this.backupSetEvent.addListener(this.eventListener);
	}

    protected final void detachEvent() {
        backupSetEvent.removeListener(this.eventListener);
    }

	/**
	 * Do all preparations BEFORE a backup (non-clear) starts
	 * Errors here stop the backup
	 */
	public final void initialize() throws SQLException {
		String msg = OracleBackupEngine.messages.getMessage( "ORA_INIT_MODULE" );

		backupSetEvent.fireLogInfoEvent(msg);
		backupSetEvent.fireLogLocalInfoEvent(msg);
		// The order is required: the Java source must be compiled before the package body binds to
		// its class, and getOsName calls a package function, so it runs last.
		this.createJavaSource();
		this.createPackage();
		this.osName = this.getOsName();
	}

	/**
	 * Do all cleanup AFTER a backup (non-clear) ends
	 * Any errors here are ignored and will not impact the success of a backup
	 */
	public final void cleanup() {
		// Each drop swallows its own SQLException, so a failed drop does not stop the ones after
		// it; dropBfileDirectory also clears the cached directory path.
		this.dropJavaSource();
		this.dropPackage();
		this.dropBfileDirectory();
	}

	public final void closeConnection() throws SQLException {
		// Does nothing when the connection is already closed or was never opened, so cleanup paths
		// and finalize can both call it.
		if (this.connection!=null && !this.connection.isClosed())
			this.connection.close();
	}

	/**
	 * Closes the connection when an engine is collected without having been closed explicitly.
	 */
	protected final void finalize() throws Throwable {
		super.finalize();
		this.closeConnection();
	}

	/**
	 *  backup ARCHIVED REDO LOGS
	 */
	public final void backupArchivedLogs() throws SQLException {
		// Logs are copied in the order the query returns them, and the name of the last copied one
		// is saved to the backup set so the next run starts after it.
		if (this.aborted) throw new StopByUserException();

		BackupSet bs = this.backupSetState.getBackupSet();

		String lastBackupLog = bs.getLastBackupLog();
		if (debug) System.out.println("[backupArchivedLogs] Last Backup Archived Log: " + lastBackupLog);

		// switch the log file first
		this.switchLogfile();

		// list all archived logs since the last backup
		String logName = null;
		String msg = null;
		// A null lastBackupLog, as on a first run, lists every archived log whose file still
		// exists on the server.
		ArrayList<String> logList = this.listArchivedLogsSince(lastBackupLog);
		for( Iterator<String> i = logList.iterator(); i.hasNext(); ) {

			if (this.aborted) throw new StopByUserException();

			logName = i.next(); // eg /usr/oracle/arch/1_123.log
			if (logName==null || "".equals(logName)) continue;

			String srcDir = FileUtil.getDirPath(logName); // eg /usr/oracle/arch
			if (debug) System.out.println("[backupArchivedLogs] Source Dir: " + srcDir);

			String fname = FileUtil.getFileName(logName); // eg 1_123.log
			String localDir = this.resolveLocalPath(srcDir);
			if (debug) System.out.println("[backupArchivedLogs] Destination Dir: " + localDir);

			// file already exists locally
			File dbFile = new File( localDir , fname );
			// A log whose unsuffixed local file already exists is skipped without becoming the new
			// lastBackupLog.
			if ( dbFile.exists() ) continue;

			msg = OracleBackupEngine.messages.getMessage( "ORA_BACKING_UP_ARCHIVED_LOG" , logName, localDir + File.separator + fname );
			backupSetEvent.fireLogInfoEvent(msg);
			backupSetEvent.fireLogLocalInfoEvent(msg);
			backupSetEvent.fireLogServerInfoEvent(msg);

			// for localhost use "cp" or "copy", otherwise use bfile mechanism
			if (this.isLocalhost()) {
				if (debug) System.out.println("[backupArchivedLogs] Oracle On Localhost");
				this.copyDbFileNative( logName , addSuffix(localDir + File.separator + fname, timeStamp));
			} else {
				if (debug) System.out.println("[backupArchivedLogs] Oracle not On Localhost");
				this.transferBFile( srcDir , fname , localDir , addSuffix(fname, timeStamp));
			}

			// Only the bare file name is kept, for example 1_123.log; listArchivedLogsSince
			// matches it against the end of the full names.
			lastBackupLog = fname;
		}

		// save the last backed up log to the backup set
		if (lastBackupLog!=null) {
			bs.setLastBackupLog(lastBackupLog);
			bs.save();
		}
	}

	/**
	 * backup the CONTROL FILE
	 */
	public final void backupControlFile() throws IOException, SQLException {
		// One consistent server-side backup of the control file is taken into a temporary file,
		// pulled over a BFILE, and then copied locally to the path of every other control file.
		if (this.aborted) throw new StopByUserException();

		this.switchLogfile();

		Iterator<String> ctrlList = this.listControlFiles().iterator();
		if ( !ctrlList.hasNext() ) return;

		String msg = null;

		String firstFile = ctrlList.next();
		String firstDir = FileUtil.getDirPath(firstFile);
		// The separator is guessed from the directory text: a path with no "/" gets "\", for
		// example "C:\oradata" becomes "C:\oradata\", while "/u01/ctl" becomes "/u01/ctl/".
		if(firstDir.indexOf("/") == -1) {
			firstDir = firstDir + "\\";
		} else {
			firstDir = firstDir + "/";
		}
		String parentDir = firstDir;
		// The temporary file sits next to the first control file, for example
		// control01.ctl.tmp.bak in the same server directory.
		String tmpName = FileUtil.getFileName(firstFile) + ".tmp.bak";
		String tmpFile = firstDir + tmpName;

		// backup the first control file to a temporary file on the database server first
		this.executeSql("ALTER DATABASE BACKUP CONTROLFILE TO '" + tmpFile + "' REUSE");
		try {
			// transfer the temporary file to the first real destination
			msg = OracleBackupEngine.messages.getMessage( "ORA_BACKING_UP_CONTROL_FILE" , resolveLocalPath(firstDir) + File.separator + FileUtil.getFileName(firstFile) );
			backupSetEvent.fireLogInfoEvent(msg);
			backupSetEvent.fireLogLocalInfoEvent(msg);
			backupSetEvent.fireLogServerInfoEvent(msg);

			String firstName = addSuffix(FileUtil.getFileName(firstFile), timeStamp);
			// The control file always travels through a BFILE, even when the database runs on this
			// host.
			this.transferBFile( parentDir , tmpName , this.resolveLocalPath(parentDir) , firstName );
			File firstFileTo = new File(this.resolveLocalPath(parentDir), firstName);

			// all other control files are copied from first one
			String dName = null;
			// Each further control file gets a local copy of the single backup made above instead
			// of a separate transfer from the server.
			while (ctrlList.hasNext()) {
				dName = ctrlList.next();

		    	// dName is a full file path, so it is resolved as a whole, giving the mirrored
		    	// local path of that control file.
		    	File destFile = new File(resolveLocalPath(dName));

		    	msg = OracleBackupEngine.messages.getMessage( "ORA_BACKING_UP_CONTROL_FILE" , destFile.getAbsolutePath() );
		    	backupSetEvent.fireLogInfoEvent(msg);
		    	backupSetEvent.fireLogLocalInfoEvent(msg);
		    	backupSetEvent.fireLogServerInfoEvent(msg);

		    	File newDestFile = new File(addSuffix(destFile.getAbsolutePath(), timeStamp));
		    	FileUtil.copyFile(firstFileTo, newDestFile, overwrite);
			}
		}
		finally {
			// The temporary file is removed from the server whether the transfer and copies
			// succeed or fail.
			this.deleteRemoteFile(tmpFile);
		}
	}

	/**
	 * create local copies of the dump directories
	 * if they don't exist
	 *
	 * background_dump_dest
	 * user_dump_dest
	 * db_recovery_file_dest
	 * audit_file_dest
	 * core_dump_dest
	 *
	 */
	public final void createDumpDirectories() throws SQLException {
		// For each of the five dump parameters with a non-empty value, the mirrored local
		// directory with its suffix is created. An existing one has its modification time set to
		// now, which makes deleteOldFiles treat it as recent.
		if (this.aborted) throw new StopByUserException();

		String msg = null;
		String paramName = null;
		String dir = null;
		PreparedStatement pst = this.connection.prepareStatement("SELECT NAME, VALUE FROM V$PARAMETER WHERE "
				+ " NAME in ('audit_file_dest', 'background_dump_dest', 'core_dump_dest', 'db_recovery_file_dest', 'user_dump_dest')");

		try {
			File f = null;
			ResultSet rs = pst.executeQuery();
			try {
				while (rs.next()) {
					paramName = rs.getString(1);
					dir = rs.getString(2);
					if (dir==null || "".equals(dir)) continue;

					dir = resolveLocalPath(dir);

					msg = OracleBackupEngine.messages.getMessage( "ORA_CREATING_DUMP_DIR" , paramName , dir );
					backupSetEvent.fireLogInfoEvent(msg);
					backupSetEvent.fireLogLocalInfoEvent(msg);
					backupSetEvent.fireLogServerInfoEvent(msg);

					f = new File( addSuffix(dir, timeStamp) );
					// check if already existed
					if ( f.exists() ) {
						f.setLastModified( System.currentTimeMillis() );
					} else {
						// A directory that cannot be created is only logged as an error; the
						// backup goes on.
						if ( !f.mkdirs() ) {
							msg = OracleBackupEngine.messages.getMessage( "ORA_CANNOT_CREATE_DUMP_DIR" , paramName , dir );
							backupSetEvent.fireLogErrorEvent(msg);
						}
					}

				}
			}
			finally {
				rs.close();
			}
		}
		finally {
			pst.close();
		}
	}

	/**
	 * backup the PARAMETER FILE (pfile + spfile)
	 */
	public final void backupParameterFile() throws IOException, SQLException {
		// The pfile is always handled. On version 8 the spfile step is replaced by the
		// ORA_SPFILE_NOT_USED message.
		if (this.aborted) throw new StopByUserException();

		this.backupPfile();
		if (this.getOracleVersion()==8) {
			String msg = OracleBackupEngine.messages.getMessage( "ORA_SPFILE_NOT_USED" );
			backupSetEvent.fireLogInfoEvent(msg);
			backupSetEvent.fireLogLocalInfoEvent(msg);
		} else {
			this.backupSpfile();
		}
	}

	// backup the spfile
	// spfile can be in any directory
	// not mandatory
	private final void backupSpfile() throws IOException, SQLException {
		if (this.aborted) throw new StopByUserException();

		// get fullpath + filename for spfile
		PreparedStatement pst = this.connection.prepareStatement("SELECT VALUE FROM V$PARAMETER WHERE NAME='spfile'");
		String spfile = null;
		try {
			ResultSet rs = pst.executeQuery();
			try {
				while (rs.next()) {
					spfile = rs.getString(1);
				}
			}
			finally {
				rs.close();
			}
		}
		finally {
			pst.close();
		}

		// spfile has not been used
		String msg = null;
		if (spfile==null || "".equals(spfile)) {
			msg = OracleBackupEngine.messages.getMessage( "ORA_SPFILE_NOT_USED" );
			backupSetEvent.fireLogInfoEvent(msg);
			backupSetEvent.fireLogLocalInfoEvent(msg);
			return;
		}

		// Placeholders are expanded before copying. For example, with Oracle home /u01/app/oracle
		// and sid ORCL, "?/dbs/spfile@.ora" becomes "/u01/app/oracle/dbs/spfileORCL.ora".
		if (spfile.startsWith("?")) {
			spfile = StringUtil.replace(spfile, "?", this.getOracleHome());
		}
		if (spfile.indexOf("@")!=-1) {
			spfile = StringUtil.replace(spfile, "@", this.sid);
		}
		if (spfile.indexOf("%ORACLE_HOME%")!=-1) {
			spfile = StringUtil.replace(spfile, "%ORACLE_HOME%", this.getOracleHome());
		}
		if (spfile.indexOf("$ORACLE_HOME")!=-1) {
			spfile = StringUtil.replace(spfile, "$ORACLE_HOME", this.getOracleHome());
		}
		if (spfile.indexOf("%ORACLE_SID%")!=-1) {
			spfile = StringUtil.replace(spfile, "%ORACLE_SID%", this.sid);
		}
		if (spfile.indexOf("$ORACLE_SID")!=-1) {
			spfile = StringUtil.replace(spfile, "$ORACLE_SID", this.sid);
		}

		String iName = FileUtil.getFileName(spfile);

		// localhost use copy native
		if (this.isLocalhost()) {
			this.copyDbFileNative( spfile , addSuffix( resolveLocalPath(spfile), timeStamp));
		} else {
			String nfName = addSuffix( iName , timeStamp);
			this.transferBFile( FileUtil.getParentPath(spfile) , iName , FileUtil.getParentPath(resolveLocalPath(spfile)) ,  nfName);
		}

		// firing messages
		msg = OracleBackupEngine.messages.getMessage( "ORA_BACKING_UP_SPFILE" , spfile );
		backupSetEvent.fireLogInfoEvent(msg);
		backupSetEvent.fireLogLocalInfoEvent(msg);
		backupSetEvent.fireLogServerInfoEvent(msg);
	}

	// backup the pfile
	// pfile is located under $ORACLE_HOME/dbs ($ORACLE_HOME/database on Windows)
	private final void backupPfile() throws IOException, SQLException {
		if (this.aborted) throw new StopByUserException();

		// computing pfile fullpath + filename
		String oraHome = this.getOracleHome();

		// Asks the server for its OS name directly instead of reading osName, so the directory
		// choice does not depend on initialize having filled the field.
		boolean windowsNTOrLater = this.getOsName().startsWith( "Windows" );
		String dirDelim = new Character(FileUtil.getSeparatorChar( oraHome )).toString();
		// For example, home /u01/app/oracle and sid ORCL give /u01/app/oracle/dbs/initORCL.ora,
		// while a Windows home C:\oracle gives C:\oracle\database\initORCL.ora. The separator
		// comes from the home path itself.
		String pfile = oraHome + dirDelim + ( windowsNTOrLater ? "database" : "dbs" ) + dirDelim + "init" + this.sid + ".ora";
		String iName = FileUtil.getFileName(pfile);
		String localPfile = this.resolveLocalPath(pfile);

		File localPfileObj = new File(localPfile);

		// if the pfile exists on the database server, transfer it to the proper location
		if (this.fileExists2(pfile)) {

			// transfer to real path
			String nfName = addSuffix( iName , timeStamp);
			this.transferBFile( FileUtil.getParentPath(pfile) , iName , FileUtil.getParentPath(localPfile) ,  nfName);

			// firing messages
			String msg = OracleBackupEngine.messages.getMessage( "ORA_BACKING_UP_PFILE_1" , pfile );
			backupSetEvent.fireLogInfoEvent(msg);
			backupSetEvent.fireLogLocalInfoEvent(msg);
			backupSetEvent.fireLogServerInfoEvent(msg);
			return;
		}

		// or create pfile using V$PARAMETER
		String nEqual = "2";
		ArrayList<String> arrPfile = new ArrayList<String>(200);

		String msg = OracleBackupEngine.messages.getMessage( "ORA_BACKING_UP_PFILE" , pfile );
		backupSetEvent.fireLogInfoEvent(msg);
		backupSetEvent.fireLogLocalInfoEvent(msg);
		backupSetEvent.fireLogServerInfoEvent(msg);

		// get the valid value for key-value pairs
		String sql = "SELECT NAME, TYPE, VALUE, ISDEFAULT FROM V$PARAMETER ORDER BY NAME";
		String keyName = null, keyType = null, keyValue = null, isDefault = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = this.connection.prepareStatement(sql);
			rs = pst.executeQuery();

			while (rs.next()) {
				keyName = rs.getString(1);
				keyType = rs.getString(2);
				keyValue = rs.getString(3);
				isDefault = rs.getString(4);

				// Default rows and null values are left out, so the file holds only explicitly set
				// parameters, sorted by name because of the ORDER BY.
				if ("TRUE".equals(isDefault) || keyValue == null)
					continue;

				if (nEqual.equals(keyType)) {
					if (keyValue.indexOf(",")!=-1) keyValue = "(" + keyValue + ")";
				}
				arrPfile.add(keyName + " = " + keyValue);
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}

		File localPfileParentDir = localPfileObj.getParentFile();
		if ( localPfileParentDir != null && !localPfileParentDir.exists() ) {
			FileUtil.mkdirs(localPfileParentDir, true);
		}

		// write to file
		localPfile = addSuffix( localPfileObj.getAbsolutePath() , timeStamp);
		BufferedWriter bw = new BufferedWriter(new FileWriter(localPfile));
		try {
			for (int n=0; n<arrPfile.size(); n++) {
				bw.write((String)arrPfile.get(n));
				bw.newLine();
			}
		}
		finally {
			bw.close();
		}
	}

	/**
	 *
	 * @param retentionPeriod number of days of archived logs to keep
	 * 			0 means to delete all
	 *			negative means to delete none
	 * @throws SQLException
	 */
	public final void removeArchiveLogs(int retentionPeriod) throws SQLException {
		if (this.aborted) throw new StopByUserException();

		// Negative retention leaves every archived log in place and logs nothing.
		if (retentionPeriod<0) return;

		String msg = OracleBackupEngine.messages.getMessage( "ORA_REMOVING_ARCHIVE_LOGS" , Integer.toString(retentionPeriod) );
		backupSetEvent.fireLogInfoEvent(msg);
		backupSetEvent.fireLogLocalInfoEvent(msg);
		backupSetEvent.fireLogServerInfoEvent(msg);

		// Example: with retention 3 the cutoff is startTime minus 259,200,000 ms, and with 0 it is
		// startTime itself. The 1000L makes the product long, so large day counts do not overflow
		// int.
		this.callRemoveArchiveLogs(this.startTime - (retentionPeriod * 1000L * 60L * 60L * 24L));
	}

	/**
	 * Returns every tablespace name in DBA_TABLESPACES, in the order the view returns them.
	 */
	public final ArrayList listTablespaces() throws SQLException {
		PreparedStatement pst = this.connection.prepareStatement("SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACES");
		ResultSet rs = pst.executeQuery();
		ArrayList<String> tsList = new ArrayList<String>();
		try {
			while (rs.next()) {
				tsList.add(rs.getString(1));
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
		return tsList;
	}

	// delete all archived logs last modified before the given time
	private final void callRemoveArchiveLogs(long archiveLogLiveDate) throws SQLException {
		PreparedStatement pst = this.connection.prepareStatement("CALL IxdariaOracleBackup.removeArchiveLogFiles(?)");
		try {
			pst.setLong(1, archiveLogLiveDate);
			pst.executeUpdate();
		}
		finally {
			pst.close();
		}
	}

	/**
	 * backup TABLESPACE
	 */
	protected final void backupTablespace(String tablespaceName) {
		// An ONLINE tablespace is copied between BEGIN and END BACKUP; any other status copies its
		// datafiles directly. A ServiceNoticeException from beginTablespaceBackup ends the method
		// quietly while the finally block still logs the end message. Other errors, checked ones
		// included, leave through rethrow.
		try {
			String msg = OracleBackupEngine.messages.getMessage( "ORA_BEGIN_BACKING_UP_TABLESPACE" , tablespaceName );
			backupSetEvent.fireLogInfoEvent(msg);
			backupSetEvent.fireLogLocalInfoEvent(msg);
			backupSetEvent.fireLogServerInfoEvent(msg);
			try {
				if (this.aborted) throw new StopByUserException();

				String status = this.getTablespaceStatus(tablespaceName);
				if ("".equals(status))
					throw new Exception("Error: Tablespace '" + tablespaceName + "' does not exist!");

				// if ONLINE then use begin tablespace backup
				if ("ONLINE".equals(status.toUpperCase()))
					this.backupOnlineTablespace(tablespaceName);
				else {
					this.backupTablespaceDatafiles(tablespaceName);
				}
			}
			catch (ServiceNoticeException e) {
				// ignore exception when get "skip tempfile backup" message
				return;
			}
			finally {
				msg = OracleBackupEngine.messages.getMessage( "ORA_END_BACKING_UP_TABLESPACE" , tablespaceName );
				backupSetEvent.fireLogInfoEvent(msg);
				backupSetEvent.fireLogLocalInfoEvent(msg);
				backupSetEvent.fireLogServerInfoEvent(msg);
			}
		}
		catch (Throwable e) { throw rethrow(e); }
	}

	/**
	 * Matching uses the upper-cased start of the error message. An ORA-01146 message is treated as
	 * success. An ORA-03217 message is logged and turned into ServiceNoticeException, which
	 * backupTablespace catches. Anything else propagates.
	 */
	protected final void beginTablespaceBackup(String tablespaceName) throws SQLException {
		String sql = "ALTER TABLESPACE " + tablespaceName + " BEGIN BACKUP";
		try {
			executeSql(sql);
		}
		catch (SQLException e) {
			String err1 = "ORA-01146";
			String err2 = "ORA-03217";
			if (e.getMessage().toUpperCase().startsWith(err1)) {
				// ignore the error and go on with the backup
				return;
			}
			else if (e.getMessage().toUpperCase().startsWith(err2)) {
				String skipMessage = OracleBackupEngine.messages.getMessage( "ORA_SKIP_TEMP_TABLESPACE" , tablespaceName );
				backupSetEvent.fireLogInfoEvent(skipMessage);
				backupSetEvent.fireLogLocalInfoEvent(skipMessage);
				backupSetEvent.fireLogServerInfoEvent(skipMessage);
				// if exception raised, ignore the error but skip the remaining steps within this tablespace backup, include
				// backup of all the data files and end tablespace backup
				throw new ServiceNoticeException(skipMessage);
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Errors propagate. Called from a finally block, a failure here replaces any exception thrown
	 * by the copy.
	 */
	protected final void endTablespaceBackup(String tablespaceName) throws SQLException {
		String sql = "ALTER TABLESPACE " + tablespaceName + " END BACKUP";
		executeSql(sql);
	}

	protected final void backupOnlineTablespace(String tablespaceName) throws SQLException {
		// A ServiceNoticeException from beginning backup mode is thrown before the try, so END
		// BACKUP is not issued for that tablespace.
		this.beginTablespaceBackup(tablespaceName);
		try {
			this.backupTablespaceDatafiles(tablespaceName);
		}
		finally {
			this.endTablespaceBackup(tablespaceName);
		}
	}

	/**
	 * Each datafile is copied to its mirrored directory under its suffixed name. On this host a
	 * native copy is used. For a remote Windows server the file is first copied on the server to a
	 * temporary file, which is then streamed and deleted; other remote servers stream the file
	 * directly.
	 */
	protected final void backupTablespaceDatafiles(String tablespaceName) throws SQLException {
		// copy each data file in a tablespace to the local work directory
		String destFile = null;
		String srcFile = null;
		String srcDir = null;
		String fName = null;
		String localDir = null;
		String msg = null;

		ArrayList<String> fileList = this.listDatafiles(tablespaceName);
		for (Iterator<String> i = fileList.iterator(); i.hasNext(); ) {

			if (this.aborted) throw new StopByUserException();

			srcFile = i.next(); // eg: /usr/oracle/dbs/example.dbs
			if (srcFile==null || "".equals(srcFile)) continue;

			srcDir = FileUtil.getDirPath(srcFile); // eg: /usr/oracle/dbs
			fName = FileUtil.getFileName(srcFile); // eg: example.dbs
			localDir = this.resolveLocalPath(srcDir);

			msg = OracleBackupEngine.messages.getMessage( "ORA_BACKING_UP_DATAFILE" , srcFile , localDir + File.separator + fName );
			backupSetEvent.fireLogInfoEvent(msg);
			backupSetEvent.fireLogLocalInfoEvent(msg);
			backupSetEvent.fireLogServerInfoEvent(msg);
			if (this.isLocalhost()) {
				this.copyDbFileNative( srcFile , addSuffix( localDir + File.separator + fName, timeStamp));
			} else {
				// on Windows copy the data file to a temporary file first and transfer that one
				// eg: C:\oracle\oradata\orcl\example019.DBF.obm.bak.tmp
				if ( this.osName.startsWith("Windows") ) {
					// For example, C:\oracle\oradata\orcl\example019.DBF becomes
					// workDir\_C_\oracle\oradata\orcl\example019.DBF plus the suffix locally,
					// streamed from the temporary copy.
					String obmSuffix = ".obm.bak.tmp";
					destFile = srcFile + obmSuffix;
					// A temporary file left by an earlier run is removed before the new
					// server-side copy.
					if ( this.fileExists2( destFile ) ) this.deleteRemoteFile(destFile);
					this.copyFileNative2( srcFile , destFile );
					try {
						// transfer to new file
						String nfName = addSuffix( fName , timeStamp);
						this.transferBFile( srcDir , fName + obmSuffix , localDir , nfName);
					}
					finally {
						// The temporary server copy is deleted whether or not the transfer
						// succeeds.
						this.deleteRemoteFile(destFile);
					}
				}
				else {
					// Other remote servers transfer the datafile straight to its suffixed name.
					this.transferBFile( srcDir , fName , localDir , addSuffix( fName , timeStamp));
				}

			}
		}
	}

	// only valid if database is turned on archiving mode
	private final void checkArchiveLogMode() throws SQLException {

		// No row leaves logMode as "", which also fails the check and throws
		// OracleArchiveLogException.
		String sql = "SELECT LOG_MODE FROM SYS.V_$DATABASE";
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = this.connection.prepareStatement(sql);
			rs = pst.executeQuery();
			String logMode = "";
			if (rs.next()) {
				logMode = rs.getString(1);
			}
			if (!"ARCHIVELOG".equals(logMode.toUpperCase())) {
				throw new OracleArchiveLogException();
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
	}

	// create a temporary directory for transfer bfiles
	protected final void createBfileDirectory( String srcDir ) throws SQLException {
		this.executeSql( "CREATE OR REPLACE DIRECTORY BFILEDIR AS '" + srcDir + "'" );
	}

	protected final void dropBfileDirectory() {
		// The cache is cleared before the drop, so a later transfer re-creates the directory even
		// if the drop fails.
		this.bfileDirectory = "";
		String sql = "DROP DIRECTORY BFILEDIR";
		try {
			this.executeSql(sql);
		}
		catch (SQLException e) {
			// ignore
		}
	}

	/**
	 * Compiles a Java class inside the database JVM whose static methods the package binds to.
	 * They act on server paths with the server process's rights. The source is one PL/SQL string
	 * literal joined without line breaks, so edits must not add unescaped single quotes or "//"
	 * comments, which would end the literal or comment out the rest of the class. Server-side
	 * errors are printed there and swallowed.
	 */
	protected final void createJavaSource() throws SQLException {
		this.executeSql(
			"BEGIN" +
			"   EXECUTE IMMEDIATE" +
			"   'CREATE OR REPLACE AND COMPILE JAVA SOURCE NAMED \"IxdariaOracleBackupJava\" AS" +
			"    import java.io.*;" +
			"    import java.sql.*;" +
			"    import oracle.jdbc.driver.*;" +
			"    public class IxdariaOracleBackupJava {" +
			"" +
			"      public static long getFileLastModified(String sFile) {" +
			"        if(sFile==null) return 0;" +
			"        return new File(sFile).lastModified();" +
			"      }" +
			"" +
			"      public static String getOSName() {" +
			"        return System.getProperty(\"os.name\");" +
			"      }" +
			"" +
			"      public static void copyFileNative(String sSrc, String sDest) {" +
			"        try {" +
			"" +
			"          File fSrc = new File(sSrc); " +
			"           if(!fSrc.exists()) return; " +
			"" +
			"           File fDest = new File(sDest);" +
			"           File fDestParent = new File(fDest.getParent());" +
			"           if(fDestParent==null) return;" +
			"          if(!fDestParent.exists()) fDestParent.mkdirs();" +
			"" +
			"          String sOS = getOSName();" +
			"          boolean bIsWindows = sOS.startsWith(\"Windows\");" +
			"" +
			"          String[] asWinExeCmd = {\"cmd.exe\", \"/C\", \"copy\", \"/Y\", sSrc, sDest};" +
			"          String[] asUnixExeCmd = {\"cp\", \"-f\", sSrc, sDest};" +
			"          Process p = (bIsWindows) " +
			"                       ? Runtime.getRuntime().exec(asWinExeCmd) " +
			"                       : Runtime.getRuntime().exec(asUnixExeCmd);" +
			"" +
			"          p.waitFor();" +
			"" +
			"        } catch(Exception e) { e.printStackTrace();}" +
			"      }" +
			"" +
			"" +
			"      public static void copyFile(String sSrc, String sDest) {" +
			"        if(sSrc==null || sDest==null) return ;" +
			"        try {" +
			"          final int BUFFER_SIZE = 8192; " +
			"" +
			"          File fSrc = new File(sSrc); " +
			"           if(!fSrc.exists()) return; " +
			"" +
			"           File fDest = new File(sDest);" +
			"           File fDestParent = new File(fDest.getParent());" +
			"           if(fDestParent==null) return;" +
			"          if(!fDestParent.exists()) fDestParent.mkdirs();" +
			"" +
			"          InputStream is = new BufferedInputStream(new FileInputStream(fSrc), BUFFER_SIZE);" +
			"         try {" +
			"              OutputStream os = new BufferedOutputStream(new FileOutputStream(fDest), BUFFER_SIZE);" +
			"              try {" +
			"                  int iRead;" +
			"                  byte[] abBuffer = new byte[BUFFER_SIZE];" +
			"                  while((iRead=is.read(abBuffer))!=-1) {" +
			"                      os.write(abBuffer, 0, iRead); " +
			"                   }" +
			"              } finally { os.close(); }" +
			"          } finally { is.close(); }" +
			"        } catch(IOException e) { e.printStackTrace(); }" +
			"      }" +
			"" +
			"      public static int fileExists(String sFile) {" +
			"        if(sFile==null) return 0;" +
			"        return (new File(sFile).exists()) ? 1 : 0 ;" +
			"      }" +
			"" +
			"      public static void deleteFile(String sFile) {" +
			"        if(sFile==null) return;" +
			"        new File(sFile).delete();" +
			"      }" +
			"" +
			"      public static void removeArchiveLogFiles(long lTimeMillis) {" +
			"        String sSQL = \"SELECT NAME FROM V$ARCHIVED_LOG\";" +
			"        try {" +
			"          Connection conn = new OracleDriver().defaultConnection();" +
			"          PreparedStatement pst = conn.prepareStatement(sSQL);" +
			"          ResultSet rs = pst.executeQuery();" +
			"          try {" +
			"            while(rs.next()) {" +
			"              try {" +
			"                File f = new File(rs.getString(1));" +
			"                if (!f.exists()) { continue; }" +
			"                if (f.lastModified()<lTimeMillis) {" +
			"                  f.delete();" +
			"                }" +
			"              } catch(Exception e) { e.printStackTrace(); }" +
			"            }" +
			"          }" +
			"          finally {" +
			"            rs.close();" +
			"            pst.close();" +
			"          }" +
			"        } catch (Exception e) { e.printStackTrace(); }" +
			"      }" +
			"    };';" +
			" END;");

	}

	/**
	 * Any error, such as the source not existing, is ignored.
	 */
	protected final void dropJavaSource() {
		String sql = "DROP JAVA SOURCE \"IxdariaOracleBackupJava\"";
		try {
			this.executeSql(sql);
		}
		catch (SQLException e) {
			// ignore any error
		}
	}

	protected final void createPackage() throws SQLException {
		this.executeSql(
			"CREATE OR REPLACE PACKAGE IxdariaOracleBackup AS" +
			"   FUNCTION getFileLastModified(vFile VARCHAR2) RETURN NUMBER;" +
			"   FUNCTION fileExists(vFile VARCHAR2) RETURN NUMBER;" +
			"   FUNCTION getOSName RETURN VARCHAR2;" +
			"   PROCEDURE copyFileNative(vSrc VARCHAR2, vDest VARCHAR2);" +
			"   PROCEDURE copyFile(vSrc VARCHAR2, vDest VARCHAR2);" +
			"   PROCEDURE deleteFile(vFile VARCHAR2);" +
			"   PROCEDURE removeArchiveLogFiles(nTimeInMillis NUMBER);" +
			"   FUNCTION newBFile(vFile IN VARCHAR2) RETURN BFILE;" +
			"   PRAGMA RESTRICT_REFERENCES(fileExists, WNDS, WNPS, RNDS, RNPS);" +
			" END IxdariaOracleBackup;"
		);

		this.executeSql(
			"CREATE OR REPLACE PACKAGE BODY IxdariaOracleBackup AS" +
			"   FUNCTION getFileLastModified(vFile VARCHAR2) RETURN NUMBER AS LANGUAGE JAVA" +
			"   NAME 'IxdariaOracleBackupJava.getFileLastModified(java.lang.String) return long';" +
			"   FUNCTION fileExists(vFile VARCHAR2) RETURN NUMBER AS LANGUAGE JAVA" +
			"   NAME 'IxdariaOracleBackupJava.fileExists(java.lang.String) return int';" +
			"   FUNCTION getOSName RETURN VARCHAR2 AS LANGUAGE JAVA" +
			"   NAME 'IxdariaOracleBackupJava.getOSName() return java.lang.String';" +
			"   PROCEDURE copyFileNative(vSrc VARCHAR2, vDest VARCHAR2) AS LANGUAGE JAVA" +
			"   NAME 'IxdariaOracleBackupJava.copyFileNative(java.lang.String,java.lang.String)';" +
			"   PROCEDURE copyFile(vSrc VARCHAR2, vDest VARCHAR2) AS LANGUAGE JAVA" +
			"   NAME 'IxdariaOracleBackupJava.copyFile(java.lang.String,java.lang.String)';" +
			"   PROCEDURE deleteFile(vFile VARCHAR2) AS LANGUAGE JAVA" +
			"   NAME 'IxdariaOracleBackupJava.deleteFile(java.lang.String)';" +
			"   PROCEDURE removeArchiveLogFiles(nTimeInMillis NUMBER) AS LANGUAGE JAVA" +
			"   NAME 'IxdariaOracleBackupJava.removeArchiveLogFiles(long)';" +
			"   FUNCTION newBFile(vFile IN VARCHAR2) RETURN BFILE" +
			"   AS" +
			"    f BFILE := BFILENAME('BFILEDIR', vFile);" +
			"   BEGIN" +
			"    IF(DBMS_LOB.ISOPEN(f)=1) THEN" +
			"       DBMS_LOB.CLOSE(f);" +
			"    END IF; " +
			"    return f;" +
			"   END;" +
			" END IxdariaOracleBackup;"
		);
	}

	/**
	 * Any error, such as the package not existing, is ignored.
	 */
	protected final void dropPackage() {
		String sql = "DROP PACKAGE IxdariaOracleBackup";
		try {
			this.executeSql(sql);
		}
		catch (SQLException e) {// ignore any error
		}
	}

	/**
	 * The wait is bounded: the archive table is polled up to five times, one second apart, until
	 * its newest completion time passes the time captured before the switch. After five tries the
	 * method returns without error, and an interrupted sleep is ignored.
	 */
	protected final void switchLogfile() throws SQLException {
		// remember the database time before switching
		long databaseSysdate = this.getDatabaseSysdate();
		// perform ALTER SYSTEM ARCHIVE LOG CURRENT
		String sql = "ALTER SYSTEM ARCHIVE LOG CURRENT";
		if(debug) System.out.println("[switchLogfile] execute Update SQL STATEMENT: " + sql);
		this.executeSql(sql);

		// do a loop until DB has already archived all the redo logs
		sql = "SELECT MAX(COMPLETION_TIME) FROM V$ARCHIVED_LOG";
		PreparedStatement pst = null;
		ResultSet rs = null;

		int retryLimit = 5;
		for ( int i = 0; i < retryLimit; ++i ) {
			try {
				pst = this.connection.prepareStatement(sql);
				if(debug) System.out.println("[switchLogfile] execute Query SQL STATEMENT: " + sql);
				rs = pst.executeQuery();
				if ( rs.next() ) {
					if ( rs.getTimestamp(1).getTime() > databaseSysdate ) {
						return;
					} else {
						try {
							Thread.sleep(1000L);
						}  catch (InterruptedException e1) {}
					}
				}
			}
			finally {
				if (rs!=null) rs.close();
				if (pst!=null) pst.close();
			}
		}
	}

	/**
	 * Runs DDL and PL/SQL blocks through executeUpdate; the statement is closed even when
	 * execution fails.
	 */
	public final void executeSql(String sql) throws SQLException {
		PreparedStatement pst = this.connection.prepareStatement(sql);
		try {
			pst.executeUpdate();
		} finally {
			if (pst != null) pst.close();
		}
	}

	/**
	 * The server-side delete ignores the result, so a missing or undeletable file raises no error
	 * here.
	 */
	protected final void deleteRemoteFile(String sFile) throws SQLException {
		PreparedStatement pst = this.connection.prepareStatement("CALL IxdariaOracleBackup.deleteFile(?)");
		try {
			pst.setString(1, sFile);
			pst.executeUpdate();
		}
		finally {
			pst.close();
		}
	}

	// transfer a file from the database server through a BFILE to a local destination
	protected final void transferBFile( String srcDir , String srcFilename , String destDir , String destFilename ) {

		try {

			final int bufferSize = 8*1024;

			if (this.aborted) throw new StopByUserException();

			// For example, two logs in /u01/arch need one CREATE DIRECTORY; a following file in
			// /u02/arch re-creates it.
			if (!this.bfileDirectory.equals(srcDir)) {
				this.createBfileDirectory(srcDir);
				this.bfileDirectory = srcDir;
			}

			// BFILE file
			BFILE bFile = this.getBFile( srcFilename );
			// A locator can name a file that does not exist, so existence is checked before
			// openFile.
			if ( bFile==null || !bFile.fileExists() )
				throw new FileNotFoundException( "[OracleDBBackupEngine.transferBFile] Dir='" + srcDir + "' file='" + srcFilename + "' does not exist on database server" );

			bFile.openFile();
			try {
				// input stream
				InputStream is_ = new BufferedInputStream(bFile.getBinaryStream(), bufferSize);
				try {
					// outputstream
					File destDirObj = new File(destDir);
					if (!destDirObj.exists())
						FileUtil.mkdirs(destDirObj, true);

					File destFile = new File(destDirObj, destFilename);
					// FileOutputStream truncates an existing destination, so repeating a transfer
					// overwrites the earlier copy.
					OutputStream os_ = new BufferedOutputStream(new FileOutputStream(destFile), bufferSize);
					try {
						byte[] buff = new byte[bufferSize];
						int iBytesRead;
						while ((iBytesRead=is_.read(buff)) != -1) {

							if (this.aborted) throw new StopByUserException();

							os_.write(buff, 0, iBytesRead);
						}
					}
					catch (Throwable e) {
						os_.close();
						if (this.aborted) {
							// delete the incomplete local file
							destFile.delete();
							return;
						}
						throw e;
					}
					os_.close();

					if (this.aborted) {
				    	// delete the incomplete local file
				    	destFile.delete();
				    	return;
					}

					// A missing destination after copying is only logged as an error, not thrown.
					if (!destFile.exists()) {
						String errMsg = "[OracleDBBackupEngine.transferBFile] '" + destFile.getPath() + "' not found after copying";
						backupSetEvent.fireLogErrorEvent(errMsg);
					}
				}
				finally {
					is_.close();
				}
			}
			finally {
				if (bFile != null) bFile.closeFile();
			}
		}
		catch (Throwable e) { throw rethrow(e); }

	}

	/**
	 * The destination keeps the server file name with no suffix.
	 */
	protected final void transferBFileSameName( String srcDir , String fName , String localDir ) {
		this.transferBFile( srcDir , fName , localDir , fName);
	}


	// get BFile object from database server
	public final BFILE getBFile(String fName) {
		try {
			OracleCallableStatement cs = (OracleCallableStatement) this.connection.prepareCall("{ ? = call IxdariaOracleBackup.newBFile(?) }");
			try {
				cs.registerOutParameter(1, OracleTypes.BFILE);
				cs.setString(2, fName);
				cs.executeUpdate();
				return cs.getBFILE(1);
			}
			finally {
				cs.close();
			}
		}
		catch (Throwable e) { throw rethrow(e); }
	}

	// resolve a path on the database server to a local path under the work directory
	// a Windows drive path such as "C:\oracle\dbs" becomes "_C_\oracle\dbs"
	protected final String resolveLocalPath(String dir) {
		if (!dir.startsWith("/") && dir.length() >= 3 && dir.indexOf(":\\")==1) {
			dir = "_" + dir.substring(0,1) + "_" + dir.substring(2);
		}
		return new File(workDir, dir).getAbsolutePath();
	}

	// list of archived logs
	// return an Arraylist
	protected final ArrayList listArchivedLogs() throws SQLException {
		String sql = "SELECT NAME FROM V$ARCHIVED_LOG WHERE IxdariaOracleBackup.fileExists(NAME)=1";
		PreparedStatement pst= null;
		ResultSet rs = null;
		ArrayList<String> logList = new ArrayList<String>();

		try {
			pst = this.connection.prepareStatement(sql);
			pst.setFetchSize(1000);
			rs = pst.executeQuery();

			while (rs.next()) {
				logList.add(rs.getString(1));
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
		return logList;
	}

	/**
	 * Returns the logs completed after the latest completion time of any row whose NAME ends with
	 * lastBackupLog. If no row matches, NVL falls back to 1970-01-01 and every existing log is
	 * returned.
	 */
	protected final ArrayList listArchivedLogsSince(String lastBackupLog) throws SQLException {
		if (lastBackupLog==null) {
			return listArchivedLogs();
		}
		String sql = "SELECT NAME FROM V$ARCHIVED_LOG"
				+ " WHERE IxdariaOracleBackup.fileExists(NAME)=1"
				+ " AND COMPLETION_TIME >"
				+ " NVL((SELECT MAX(COMPLETION_TIME)"
				+ " FROM V$ARCHIVED_LOG"
				+ " WHERE NAME LIKE ?), TO_DATE('1970-01-01','YYYY-MM-DD'))";

		PreparedStatement pst = null;
		ResultSet rs = null;
		ArrayList<String> logList = new ArrayList<String>();

		try {
			pst = this.connection.prepareStatement(sql);
			pst.setFetchSize(1000);

			pst.setString(1, "%" + lastBackupLog);

			rs = pst.executeQuery();

			while (rs.next()) {
				logList.add(rs.getString(1));
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
		return logList;
	}

	// list all control files
	protected final ArrayList listControlFiles() throws SQLException {
		String sql = "SELECT NAME FROM V$CONTROLFILE";
		PreparedStatement pst = null;
		ResultSet rs = null;
		ArrayList<String> cList = new ArrayList<String>();

		try {
			pst = this.connection.prepareStatement(sql);
			rs = pst.executeQuery();

			while (rs.next()) {
				cList.add(rs.getString(1));
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
		return cList;
	}

	/**
	 * Returns mapping of datafile to tablespace.
	 *
	 * @return  Map object, maps from (String)datafile name
	 *          to (String)tablespace name.
	 * @throws SQLException
	 */
	public final Map getDatafileTablespaceMap() throws SQLException {
		String sql = "SELECT TABLESPACE_NAME, FILE_NAME FROM SYS.DBA_DATA_FILES ";
		PreparedStatement pst = null;
		ResultSet rs = null;
		HashMap<String, String> datafileMap = new HashMap<String, String>(50);

		try {
			pst = this.connection.prepareStatement(sql);
			rs = pst.executeQuery();

			while (rs.next()) {
				String tablespace = rs.getString(1);
				String datafile = rs.getString(2);
				datafileMap.put(datafile, tablespace);
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
		return datafileMap;
	}

	// list all data files in a tablespace
	protected final ArrayList listDatafiles(String tablespaceName) throws SQLException {
		String sql = "SELECT FILE_NAME FROM SYS.DBA_DATA_FILES WHERE TABLESPACE_NAME = ?";
		PreparedStatement pst = null;
		ResultSet rs = null;
		ArrayList<String> dList = new ArrayList<String>();

		try {
			pst = this.connection.prepareStatement(sql);
			pst.setString(1, tablespaceName);

			rs = pst.executeQuery();

			while (rs.next()) {
				dList.add(rs.getString(1));
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
		return dList;
	}

	// get database SYSDATE
	protected final long getDatabaseSysdate() throws SQLException {
		String sql = "SELECT SYSDATE FROM SYS.DUAL ";
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = this.connection.prepareStatement(sql);
			rs = pst.executeQuery();

			if (rs.next()) {
				return rs.getTimestamp(1).getTime();
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}

		throw new SQLException("Unable to get Oracle SYSDATE");
	}

	// get OS name of RDBMS Server
	private final String getOsName() {
		try {
			OracleCallableStatement cs = (OracleCallableStatement) this.connection.prepareCall("{ ? = call IxdariaOracleBackup.getOSName() }");
			try {
				cs.registerOutParameter(1, OracleTypes.VARCHAR);
				cs.executeUpdate();
				return cs.getString(1);
			}
			finally {
				cs.close();
			}
		}
		catch (Throwable e) { throw rethrow(e); }
	}

	// get status of a tablespace
	// return empty string if non-existent
	protected final String getTablespaceStatus(String tablespaceName) throws SQLException {
		String sql = "SELECT STATUS FROM SYS.DBA_TABLESPACES WHERE TABLESPACE_NAME = ?";
		PreparedStatement pst = null;
		ResultSet rs = null;
		String status = "";

		try {
			pst = this.connection.prepareStatement(sql);
			pst.setString(1, tablespaceName);

			rs = pst.executeQuery();

			if (rs.next()) {
				status = rs.getString(1);
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}
		return status;
	}

	private final boolean isLocalhost() {
		if ("127.0.0.1".equals(this.host)) return true;
		if ("localhost".equalsIgnoreCase(this.host)) return true;

		try {
			String ipFileOnRmt = InetAddress.getByName(this.host).getHostAddress();
			String ipOnThis = InetAddress.getLocalHost().getHostAddress();

			if (ipOnThis==null || !ipOnThis.equals(ipFileOnRmt)) {
				return false;
			}
			return true;
		}
		catch (UnknownHostException e) {
			return false;
		}
	}

	// copy a file on the database server with its native copy command
	private final void copyFileNative2(String sSrc, String sDest) throws SQLException {
		PreparedStatement pst = this.connection.prepareStatement("CALL IxdariaOracleBackup.copyFileNative(?,?)");
		try {
			pst.setString(1, sSrc);
			pst.setString(2, sDest);
			pst.executeUpdate();
		}
		finally {
			pst.close();
		}
	}

	// copy file using CLI
	// for localhost only
	private final synchronized void copyDbFileNative(String sSrc, String sDest )
	{
		File f = new File( sDest );
		File parentFile = f.getParentFile();

		if(debug) System.out.println("[copyDBFileNative] From \"" + sSrc + "\" to \"" + sDest + "\"");

		if ( parentFile != null && !parentFile.exists() ) {
			FileUtil.mkdirs(parentFile, true);
		}

		try
		{
			copyThread = new CopyFileThread(this, sSrc, parentFile, sDest, f);
			copyThread.start();
			copyThread.join();
		}
		catch(Exception e)
		{
		}

		if ( this.aborted )
		{
			synchronized ( copyProcess )
			{
				f.delete();
			}
			return;
		}

		new TimedLatch().await(500L);

		if ( !f.exists() )
		{
			String errMsg = "[OracleDBBackupEngine.copyDBFileNative] '" + sDest + "' not found after copying";
			backupSetEvent.fireLogErrorEvent( errMsg );
			backupSetEvent.fireLogLocalErrorEvent( errMsg );
		}

	}

	// check if a file exists on the database server
	private final boolean fileExists2(String file) throws SQLException {
		CallableStatement cs = this.connection.prepareCall("{ ? = call IxdariaOracleBackup.fileExists(?) }");
		try {
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setString(2, file);
			cs.executeUpdate();
			return 1==cs.getInt(1);
		}
		finally {
			cs.close();
		}
	}

	/**
	 * Generates addTempFile.sql file.
	 * @throws SQLException
	 * @throws IOException
	 */
	public final void generateAddTempFiles() throws IOException, SQLException {
		if (this.aborted) throw new StopByUserException();

		ArrayList<String> tfList = new ArrayList<String>(10);
		File tfFile = new File(workDir, "addTempFile.sql");

		String msg = OracleBackupEngine.messages.getMessage( "ORA_ADD_TEMP_FILE" , tfFile.getAbsolutePath() );
		backupSetEvent.fireLogInfoEvent(msg);
		backupSetEvent.fireLogLocalInfoEvent(msg);
		backupSetEvent.fireLogServerInfoEvent(msg);

		String sql = " SELECT t.TABLESPACE_NAME, f.FILE_NAME"
				+ "       , t.INITIAL_EXTENT, t.NEXT_EXTENT"
				+ "       , f.BYTES, f.MAXBYTES, f.AUTOEXTENSIBLE"
				+ "  FROM DBA_TABLESPACES t, DBA_TEMP_FILES f"
				+ "  WHERE t.TABLESPACE_NAME=f.TABLESPACE_NAME"
				+ "    AND t.CONTENTS='TEMPORARY'";
		// In MessageFormat "''" yields one quote, so the file name ends up quoted in the SQL.
		String template = "ALTER TABLESPACE {0} ADD TEMPFILE ''{1}'' SIZE {2} REUSE AUTOEXTEND {3}{4}  {5};";

		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = this.connection.prepareStatement(sql);
			rs = pst.executeQuery();

			while (rs.next()) {
				String tsname = rs.getString(1);
				String fname = rs.getString(2);
				long nextLen = rs.getLong(3);
				long initLen = rs.getLong(4);
				long bytes = rs.getLong(5);
				long maxBytes = rs.getLong(6);
				// getLong gives 0 for NULL, so a missing MAXBYTES leaves out the MAXSIZE clause.
				boolean autoExtend = "YES".equals(rs.getString(7));

				// Example: TEMP, /u01/temp01.dbf, 104857600 bytes, autoextend YES, column 4
				// (NEXT_EXTENT) 1048576 and MAXBYTES 0 give "ALTER TABLESPACE TEMP ADD TEMPFILE
				// '/u01/temp01.dbf' SIZE 104857600 REUSE AUTOEXTEND ON NEXT 1048576  ;". Numbers
				// pass as Long.toString strings, so MessageFormat adds no grouping separators.
				tfList.add(MessageFormat.format(template,
					new Object[] { tsname, fname, Long.toString(bytes), autoExtend ? "ON" : "OFF", autoExtend ? " NEXT " + Long.toString(initLen) : "", autoExtend && maxBytes > 0 ? "MAXSIZE " + Long.toString(maxBytes) : "" }));
			}
		}
		finally {
			if (rs!=null) rs.close();
			if (pst!=null) pst.close();
		}

		// save to addTempFile.sql
		File tfParent = tfFile.getParentFile();
		if ( tfParent != null && !tfParent.exists() ) {
    		FileUtil.mkdirs(tfParent, true);
		}

		// write to file for next time use
		String tfName = addSuffix(tfFile.getAbsolutePath() , timeStamp);
		BufferedWriter bw = new BufferedWriter(new FileWriter(tfName));
		try {
			for (int i=0; i<tfList.size(); i++) {
				bw.write((String)tfList.get(i));
				bw.newLine();
			}
		}
		finally {
			bw.close();
		}
	}

	// get Oracle Major Version
	// supported: 8, 9, 10, 11
	private final int getOracleVersion() throws IOException, SQLException {
		if (this.aborted) throw new StopByUserException();

		String v = null;

		String sql = "SELECT BANNER FROM V$VERSION WHERE BANNER like '%Oracle%'";
		PreparedStatement pst = this.connection.prepareStatement(sql);
		try {
			ResultSet rs = pst.executeQuery();
			try {
				while (rs.next()) {
					v = rs.getString(1);
				}
			}
			finally {
				rs.close();
			}
		}
		finally {
			pst.close();
		}
		if (v==null || "".equals(v)) {
			throw new IOException("[OracleDBBackupEngine.getOracleVersion] Unable to run " + sql);
		}
		if (v.indexOf("8i")!=-1) {
			return 8;
		} else if (v.indexOf("9i")!=-1) {
			return 9;
		} else if (v.indexOf("10g")!=-1) {
			return 10;
		} else if (v.indexOf("11g")!=-1) {
			return 11;
		} else {
			String errMsg = OracleBackupEngine.messages.getMessage( "ORA_VERSION_NOT_SUPPORTED" , v );
			throw new IOException(errMsg);
		}
	}

	// get Oracle Home
	private final String getOracleHome() throws IOException, SQLException {
		if (this.aborted) throw new StopByUserException();

		String v = null;

		String sql = "SELECT file_spec FROM DBA_LIBRARIES WHERE library_name = 'DBMS_SUMADV_LIB'";
		PreparedStatement pst = this.connection.prepareStatement(sql);
		try {
			ResultSet rs = pst.executeQuery();
			try {
				while (rs.next()) {
					v = rs.getString(1);
				}
			}
			finally {
				rs.close();
			}
		}
		finally {
			pst.close();
		}
		if (v==null || "".equals(v)) {
			throw new IOException("[OracleDBBackupEngine.getOracleHome] Unable to run " + sql);
		}
		String endDir = FileUtil.getParentPath(v);
		return FileUtil.getParentPath(endDir);
	}

	/**
	 * The suffix goes after the whole path, extension included, for example initORCL.ora plus the
	 * suffix.
	 */
	public final String addSuffix( String sFilePath , long timeStamp )
	{
		String suffix = suffixGenerator.getAddSuffix( timeStamp);
		return sFilePath + suffix;
	}

	/**
	 * A timeStamp of 0 falls back to the field. Only directories two levels below workDir are
	 * passed to deleteOldFiles, so plain files in workDir and in its first level are never
	 * touched.
	 */
	public final void cleanupOldFiles( long timeStamp )
	{
		long currentTimeMillis = timeStamp != 0 ?  timeStamp : this.timeStamp;

		File[] afDir = new File(workDir).listFiles();
		for ( int i = 0; ( afDir != null ) && ( i < afDir.length); ++i )
		{
			File f = afDir[i];
			if ( !f.isDirectory() ) continue;

			File[] afDir2 = f.listFiles();
			for (int j = 0; (afDir2 != null ) && (j < afDir2.length) ; ++j )
			{
				File f2 = afDir2[j];
				if ( !f2.isDirectory() ) continue;

				this.deleteOldFiles( f2, currentTimeMillis, true);
			}
		}
	}

	/**
	 * Files are deleted when older than the threshold. Directories are emptied recursively first
	 * and then deleted if old, and File.delete fails on a directory that still holds younger
	 * files. 20L * 5L is 100, in the milliseconds that lastModified uses.
	 */
	private final void deleteOldFiles(File dir, long currentTimeMillis, boolean deleteSubDir)
	{
		long TIME_DIFF_TO_DELETE = ( 20L * 5L );

		if ( dir == null ) return;

		if ( dir.isFile() )
		{
			if ( ( currentTimeMillis - dir.lastModified() ) > TIME_DIFF_TO_DELETE )
			{
				dir.delete();
			}
		}
		else if ( deleteSubDir )
		{
	        String[] sList = dir.list();
	        for (int i = 0; (sList != null) && (i < sList.length); ++i)
	        {
	        	deleteOldFiles( new File( dir, sList[i] ), currentTimeMillis, deleteSubDir);
	        }

	        if ( ( currentTimeMillis - dir.lastModified() ) > TIME_DIFF_TO_DELETE )
	        {
	        	dir.delete();
	        }
		}
	}

	/**
	 * Lets other classes in the package share the debug switch.
	 */
	static final boolean isDebug()
	{
	    return debug;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
