/*
 * Runs one Windows system backup for a backup set and reports how it ended. The constructor
 * resolves the backup set, start time, base path, log file and reporter. run drives runBackup,
 * which logs the start, runs pre-commands, launches the image backup, collects the local files and
 * the extra local tree, and checks one against the other into a report. It then marks the backup,
 * and post-commands and closing follow even on failure. A shared cancelled flag, set through
 * setCancelled, makes later steps skip their work. run's finally always reports the reporter's
 * result key, logs the end, releases the logs and fires completion.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * Backup task that runs the Windows system backup and reports its result.
 */
public class BackupJob3
extends BackupTask
{
	/**
	 * Registered on the event in the constructor and removed in run's finally, so it only hears
	 * events during one run.
	 */
	private EventListener			listener	= new BackupEventListener2( this );
	
	private ObcConfig 		config;

	private ObcRes 			resources	= ObcConfig.getRes();

	private BackupSet 		backupSetConfig;
	
	private BackupSetEvent	event;

	private BackupReporter 	reporter;

	/**
	 * Checked at the start of the image, collect, report and log-start steps; once set, those
	 * steps return at once, while the finally blocks still close resources and report.
	 */
	private boolean 		cancelled	= false;

	private boolean 		completed	= false;
	
	private PauseGate 		progressTracker = new PauseGate(); 
	
	private String			dateStamp;
	
	private String			bsName;
	
	private FileCollector	fileCollector;

	private WindowsSystemBackup systemBackup;
	
	private long startTime;

	private long deadline;

	/**
	 * Starts as plain success; finishReport raises it to warning or error from marker files in
	 * logDir before handing it to the reporter.
	 */
	private String resultKey = "BS_STOP_SUCCESS"; //$NON-NLS-1$

	protected static WindowsUtil windowsUtil = null;

	/**
	 * The Windows utility is only created on Windows.
	 */
	static
	{
		// Off Windows, windowsUtil stays null.
		if( PlatformFlags.windows )
		{
			windowsUtil = new WindowsUtil();
		}
	}

	private String logLevel = "[info]";

	private BackupLogger logger = null;

	private File logDir;

	private String basePath;

	private RestoreCheckTask reportWriter;

	private File sourceDir;

	private LocalBackupTree readCollector;

	private LogCleaner logCleaner;
	
	/**
	 * 
	 * @param config
	 * @param backupSetName
	 * @throws ConfigException
	 * @throws Win2008OnlyException 
	 */
	public BackupJob3( ObcConfig config, String backupSetName, String formatedStamp, String bsName, String basePath, BackupSetEvent event ) throws ConfigException, Win2008OnlyException
	{
		super( event );
		this.config = config;
		backupSetConfig = config.getSessionInfo().getBackupSet( backupSetName );
		this.event = event;
		this.dateStamp = formatedStamp;
		this.bsName = bsName;
		Date date = DateUtil.parseDate( formatedStamp, "yyyy-MM-dd-HH-mm-ss" ); //$NON-NLS-1$
		// A stamp such as 2020-01-02-03-04-05 gives that moment in milliseconds; an unparsable
		// stamp falls back to the current time.
		this.startTime = ( date == null ? System.currentTimeMillis() : date.getTime() );
				
		this.systemBackup = new WindowsSystemBackup( backupSetConfig.getBackupDestination(), startTime, backupSetConfig );
		
		event.addListener( listener );
		// basePath must be set before initLogging, which builds the db folder under it.
		this.basePath = buildBasePath( config, basePath );

		initLogging();
		// The log folder is deleted in runBackup's finally, after finishReport has read its
		// warning and error markers.
		logDir = getIpcBackupSetDir( config, backupSetConfig, formatedStamp );

		reportWriter = new RestoreCheckTask( backupSetConfig, event, true, false );
		
		// fall back to the ipc folder when the delta folder is not writable
		sourceDir = backupSetConfig.getDeltaDirectory();
		// When the delta folder is not writable, local files are collected from the ipc folder
		// instead.
		if( !backupSetConfig.isWritableDirectory( sourceDir ))
		{
			 sourceDir = backupSetConfig.getIpcDirectory();
		}

	    ConfigurationFile store = config.getConfigStore();
	    String user = store.getId();
	    String password = store.getPassword();

	    GetServerConfigTask task = new GetServerConfigTask( user, password, config );
	    // The server settings, loaded with the stored id and password, supply the copy-permission
	    // and copy-moved-files flags that the reporter is built with.
	    task.loadConfig();
	    
	    reporter = new BackupReporter( config, backupSetConfig, formatedStamp, this.basePath, event, task.isCopyPermission(), task.isCopyMovedFiles(), "F", false );
	} // end BackupJob3

	public final void run()
	{
		try
		{
			runBackup();
		}
		catch( Throwable t )
		{
			// The failure is only logged; the finally block still reports the result, logs the end
			// and cleans up.
			event.fireLogErrorEvent( t.getMessage() );
			return;
		}
		finally
		{
			// Read after runBackup's own finally, so the key reflects whatever finishReport set,
			// or the reporter's own value if that step never ran.
			String msgKey = reporter.getResultKey();
			reportResult( resources.getMessage(msgKey) );
			logEnd( msgKey );
			cleanup();
			event.removeListener( listener );
		}
	} // end BackupJob3.run

	private final void runBackup() throws IOException
	{
		enableBackupPrivilege2( backupSetConfig );

		// The whole job runs at minimum thread priority.
		Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
		
		try
		{
			String platform = ObcConfig.getPlatform().getName();
			String msg = resources.getMessage( platform, PlatformFlags.productKey, "5.5.3.3" ); //$NON-NLS-1$
			event.fireLogInfoEvent( msg );
			event.fireLogLocalInfoEvent( msg );
			LogEvent le = new LogEvent();
			le.message = msg;
			le.detail = "";
			le.level = -1;
			event.fireLogBackupEvent( le );
			this.event.fireStartBackupEvent( "" );
			logStart();
			// Pre-commands run before the image backup; post-commands run in the finally below
			// whether or not the backup succeeds.
			runPreCommands( backupSetConfig.getPreCommands() );

			try
			{
				prepareWorkingDir();
			}
			finally
			{
				if( fileCollector != null )
				{
					fileCollector.closeStore();
				}
			}
			
			File ipcBSDir = new File( this.backupSetConfig.getIpcDirectory(), this.dateStamp );
			File fileSpoolFailed = new File( ipcBSDir, "SpoolFailed" );
			// A SpoolFailed marker in this run's ipc folder ends the backup early: the marker is
			// deleted, nothing is collected, and completed stays false.
			if( fileSpoolFailed.exists() )
			{
				fileSpoolFailed.delete();
				return;
			}
			
			// The deadline is one second from now and is passed to the system backup as its stamp.
			this.deadline = System.currentTimeMillis() + 1000;
			applyDeadline();
			
			// Both trees must be built before writeReport, which checks readCollector against
			// fileCollector.
			collectFiles();
			readExtraFiles();
			
			writeReport();
			finishReport();
	       	File backupFile =  BackupFileSystem.getBackupFile( basePath, backupSetConfig.getSessionId(), dateStamp );

			if( !FileUtil.exists( backupFile ) )
				FileUtil.makeDirectoriesRecursive( backupFile , true );
			// completed is only set when every earlier step returned normally.
			BackupMarker.mark( backupSetConfig, basePath );
			completed = true;
		}finally
		{

			runPostCommands( backupSetConfig.getPostCommands() );
			
			if( fileCollector != null )
				fileCollector.close();
			if( readCollector != null )
				readCollector.close();

			if( reporter != null )
			{
				reporter.close();
			}

			// Removing logDir here happens after finishReport has used its marker files.
			if( logDir.exists() )
				FileUtil.deleteTree( logDir );
		}
			
	} // end BackupJob3.runBackup

	private final void applyDeadline()
	{
		if( cancelled )
		{
			return;
		}

		if( systemBackup != null )
		{
			systemBackup.setStamp( deadline );
		}
	}

	private final void prepareWorkingDir()
	{
		if( cancelled )
		{
			return;
		}
	
		boolean is64bitwindows = windowsUtil.is64bitWindows();
		boolean orig = false;
		// On 64-bit Windows, file system redirection is turned off for the image backup; the
		// finally restores it only when this call returned true.
		if( is64bitwindows )
			orig = windowsUtil.win64FsRedirection( false );
		try
		{

		String msg = resources.getMessage( "BS_USING_WORKING_DIR" ); //$NON-NLS-1$
		File working = new File( systemBackup.getPath() );
		event.fireLogInfoEvent( resources.getMessage( "BS_GENERAL_MSG", msg, working.getAbsolutePath() ) );
		LogEvent le = new LogEvent();
		le.message = msg;
		le.detail = working.getAbsolutePath();
		le.level = -1;
		event.fireLogBackupEvent( le );
		event.fireLogLocalInfoEvent( resources.getMessage( "BS_GENERAL_MSG", msg, working.getAbsolutePath() ) );

		if( systemBackup != null )
		{
			String imageBackup = systemBackup.getImageBackupPath();
			String imagePath = systemBackup.getPathWithoutSeparator();
			BackupImageTask.runMsWinSystemBackup( backupSetConfig, imageBackup, imagePath, config, this.bsName, this.dateStamp, resources, this.event );
		}

		}
		finally
		{
		if( is64bitwindows && orig )
			windowsUtil.win64FsRedirection( true );
		}
	}

	private final void collectFiles() throws IOException
	{
		collectLocalFiles(); // "Local sources:"
	} // end BackupJob3.collectFiles

	private final void collectLocalFiles() throws IOException
	{
		if( cancelled )
		{
			return;
		}

		// Builds a root index over sourceDir and wraps it in a collector whose store is flushed
		// before collecting.
		SftIndexFile job = LocalFileTree.createRootTree( sourceDir );
		fileCollector = new FileCollector( job, config, event );
		fileCollector.flush();
		
		String path8File = resources.getMessage( "BS_LOCAL_START_COLLECT_FILES" ); //$NON-NLS-1$
		event.fireLogInfoEvent( path8File );
		event.fireLogLocalInfoEvent( path8File );
		
		LogEvent le = new LogEvent();
		le.message = path8File;
		le.detail = "";
		le.level = -1;
		event.fireLogBackupEvent( le );
		
		// collect returns a new collector, which replaces the one built above; later steps use the
		// returned one.
		fileCollector = fileCollector.collect( backupSetConfig, this.startTime, systemBackup );

		path8File = resources.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", path8File, resources.getMessage("BS_COMPLETE" )); //$NON-NLS-1$
		event.fireLogInfoEvent( path8File );
		event.fireLogLocalInfoEvent( path8File );
		
		le.message = path8File;
		le.detail = "";
		le.level = -1;
		event.fireLogBackupEvent( le );
	} // end BackupJob3.collectLocalFiles

	private final void finishReport() throws IOException {
		if (this.cancelled) {
			return;
		}

		File warnFile;
		File errorFile;
		try {
			warnFile = new File(this.logDir, "warning");
			errorFile = new File(this.logDir, "error");
			if (warnFile.exists())
				resultKey = "BS_STOP_SUCCESS_WITH_WARNING";
			// The error check runs after the warning check, so when both files exist the result is
			// success with error.
			if (errorFile.exists())
				resultKey = "BS_STOP_SUCCESS_WITH_ERROR";
			
			this.reporter.setResultKey(resultKey);
			this.reporter.generate(this.reportWriter, true);
			
		}

		finally {
			// finish runs even when generate throws.
			this.reportWriter.finish();
		}
	} // end BackupJob3.finishReport

	private final void initLogging()
	{
		// A null stamp is replaced here so the log file name and cleaner always get one.
		if( dateStamp == null )
			dateStamp = currentTimestamp();
		logCleaner = new LogCleaner( backupSetConfig.getSessionId(), dateStamp, config );
		logCleaner.clean();
		File dbFolder = new File(basePath, "db");
		File backupSetDbFolderWithSessionId = new File( new File( dbFolder, "BackupSet" ), this.backupSetConfig.getSessionId() ); 
		
		String logfilename = new StringBuffer().append( dateStamp ).append( ".log" ).toString();
		
		if( !FileUtil.exists( backupSetDbFolderWithSessionId ) )
			FileUtil.makeDirectoriesRecursive( backupSetDbFolderWithSessionId, true );
		logger = new BackupLogger( new File(backupSetDbFolderWithSessionId, logfilename), this.backupSetConfig.getSessionId(), dateStamp );
		logger.open();
	}
	
	private final void cleanup()
	{
		if( logCleaner != null )
			logCleaner.release();
		if( logger != null )
			logger.release();
		// logLevel was set by reportResult, which run calls before cleanup.
		event.fireCompletedEvent( this.logLevel );
	} // end BackupJob3.cleanup

	private final void reportResult( String msg )
	{
		// The level is chosen by comparing localized text: the error text gives [erro], plain
		// success stays [info], and any other text, such as the warning text, gives [warn].
		if( resources.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals( msg ))
		{
			logLevel = "[erro]";
			event.fireLogErrorEvent( msg );
		}
		else if( resources.getMessage("BS_STOP_SUCCESS").equals( msg ))
		{
			event.fireLogInfoEvent( msg );
		}
		else 
		{
			logLevel = "[warn]";
			event.fireLogWarnEvent( msg );
		}
		
		LogEvent le = new LogEvent();
		le.message = msg;
		le.detail = "" ;
		le.level = 100;
		event.fireLogBackupEvent( le );

	} // end BackupJob3.reportResult

	public final String buildBasePath( ObcConfig config, String backupSetName ) 
	{
		ConfigurationFile store = config.getConfigStore();
		String host = store.getHost();
		int hostEnd = host.indexOf( ":" );
		if( hostEnd != -1 )
		{
			host = host.substring( 0, hostEnd );
		}
		
		return new StringBuffer().append( backupSetName ).append( File.separator )
		    .append( host ).append( File.separator )
		    .append( store.getId() ).toString();
	}

	private final void logStart()
	{
		if( this.cancelled )
			return;
		event.fireLogStartLocalEvent( "" );
	}
	
	private final void logEnd( String msgKey )
	{
		event.fireLogEndLocalEvent( msgKey );		
	}

	private final void readExtraFiles() throws IOException
	{
		if( cancelled )
		{
			return;
		}

		SftIndexFile job = LocalBackupTree.createRootTree( sourceDir );
		readCollector = new LocalBackupTree( job, event );
	
		readCollector.flush();

		String collectMsg = resources.getMessage( "BS_EXTRA_LOCAL_START_READING_FILES" ); //$NON-NLS-1$
		event.fireLogInfoEvent( collectMsg );
		event.fireLogLocalInfoEvent( collectMsg );
		
		LogEvent le = new LogEvent();
		le.message = collectMsg;
		le.detail = "";
		le.level = -1;
		event.fireLogBackupEvent( le );
		// buildTree returns the tree that replaces the collector.
		readCollector = (LocalBackupTree)readCollector.buildTree( backupSetConfig, basePath );
		
		collectMsg = resources.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", collectMsg, resources.getMessage("BS_COMPLETE" ));
		event.fireLogInfoEvent( collectMsg );
		event.fireLogLocalInfoEvent( collectMsg );
		
		le.message = collectMsg;
		le.detail = "";
		le.level = -1;
		event.fireLogBackupEvent( le );
	} // end BackupJob3.readExtraFiles

	private final void writeReport() throws IOException
	{
		if( cancelled )
		{
			return;
		}
		
		try 
		{
			reportWriter.start();
			// Failures during the check are only printed; the collectors are still closed below.
			reportWriter.check( readCollector, fileCollector );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		fileCollector.close();
		// Nulling both collectors stops runBackup's finally from closing them again.
		fileCollector = null;
		readCollector.close();
		readCollector = null;
		
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	} // end BackupJob3.writeReport

	/**
	 * @return the logCleaner
	 */
	final static LogCleaner getCleaner( BackupJob3 owner )
	{
		return owner.logCleaner;
	}

	/**
	 * @return the event
	 */
	final static BackupSetEvent getEvent( BackupJob3 owner )
	{
		return owner.event;
	}

	/**
	 * @return the reporter
	 */
	final static BackupReporter getReporter( BackupJob3 owner )
	{
		return owner.reporter;
	}

	/**
	 * @param cancelled the cancelled to set
	 */
	final static boolean setCancelled( BackupJob3 owner , boolean cancelled )
	{
		// Returns the value passed in, not the previous one.
		owner.cancelled = cancelled;
		return cancelled;
	}

	/**
	 * @return the logger
	 */
	final static BackupLogger getLogger( BackupJob3 owner )
	{
		return owner.logger;
	}

} // end class BackupJob3
