/*
 * Runs one ShadowProtect image backup of a backup set as the body of a thread. The full
 * constructor resolves the set, the timestamp, the helpers and the source directory, and it
 * registers an event listener. run opens the logs, calls runBackup, then logs the end with the
 * server, reports the final result and closes the logs. runBackup checks for a concurrent run,
 * logs the start with the server, runs pre-commands and spools the image. It then either makes
 * only a local copy, or builds the remote and local file trees in parallel, compares them and
 * dispatches the changes, with an optional local copy on the side; post-commands and cleanup run
 * in a finally. Static accessors read and set private state for a given job; the heartbeat thread,
 * the event listener and the remote downloader are each constructed with this job.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.EventListener;

public class ShadowProtectBackupJob extends BackupTask
{
	/**
	 * Scheduler mode is on when the system property equals "true" in any letter case, or when the
	 * platform flag reports it. In that mode a skipped backup also prints a notice to standard
	 * output.
	 */
	public static final boolean useScheduler = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || PlatformFlags.isSchedulerMode();

	/**
	 * The pipe exists only on Windows, and each sendPipe call checks it for null first.
	 */
	protected static WindowsUtil messagePipe = PlatformFlags.isWindows ? new WindowsUtil() : null;

	/**
	 * The heartbeat thread is started only once, in runBackup, and only after the running-file and
	 * NAS checks have passed.
	 */
	private Thread heartbeatThread = new HeartbeatThread( this );
	/**
	 * The full constructor registers this listener with backupSetEvent as its last step, and
	 * endRun removes it.
	 */
	private EventListener eventListener = new JobEventListener( this );
	private ObcConfig obcConfig;
	private ObcRes obcRes3 = ObcConfig.getRes();
	private BackupSetDispatcher dispatcher;
	private RemoteFileTree remoteTreeBuilder;
	private BaremetalFileBackup localFileTree;
	private Thread remoteTreeThread;
	private BackupSetEvent backupSetEvent;
	private BackupSet backupSetConfig;
	private File sourceDir;
	private String backupTimestamp;
	private BackupResultReporter resultReporter;
	private BackupJobLogger logDialog;
	private BackupLogger logWatcher = null;
	private BackupReporter localSyncJob = null;
	/**
	 * The flag is changed only through setCancelled. runBackup and most step methods check it at
	 * entry and return without doing any work. A cancel therefore takes effect between steps, not
	 * in the middle of one.
	 */
	private boolean cancelled = false;
	private boolean finished = false;
	/**
	 * This is set when another backup still holds the running file. run and endRun then skip their
	 * own end report and completed event, because endSkippedBackup has already sent both.
	 */
	private boolean stillRunningReported = false;
	/**
	 * The flag is set through setRemoteFilesReady. If it is still false after the remote tree
	 * thread has joined, runBackup throws, unless the job was cancelled.
	 */
	private boolean remoteFilesReady = false;
	/**
	 * reportResult raises this to "[erro]" or "[warn]", and endRun sends it with the completed
	 * event.
	 */
	private String finalLogLevel = "[info]";
	private BackupSessionInfo sessionInfo;
	private BackupSetTask2 backupSetHelper;
	private PauseGate stateLock = new PauseGate();
	private PauseGate stopLock = new PauseGate();
	private boolean running = false;
	private LocalBackupTree localFileTreeBuilder;
	private LocalCopyHelper localCopyHelper;
	/**
	 * This is true only when the platform supports local copy and the set's backup setting is
	 * enabled. It is fixed at construction.
	 */
	private boolean localCopyEnabled = false;
	/**
	 * This directory holds the "error" and "warning" marker files that choose the stop message. It
	 * is deleted at the end of runBackup.
	 */
	private File statusDir;
	private String backupTimeText;
	private long backupTimeMillis;
	/**
	 * The queue is shared by resultReporter and dispatcher, which both receive it in the
	 * constructor.
	 */
	private MessageQueue taskQueue = new BoundedQueue( 1 );
	private long nextCheckTime;

	private boolean scheduled = false;
	private String backupSetName;

	/**
	 * The timer is created per job from the destination and the backup time. It is reset to zero
	 * progress before the pre-commands and passed to backupBaremetal.
	 */
	private ShadowProtectImage progressTimer = null;

	protected String errorText = null;

	/**
	 * Only the field initialisers and the empty init run here. The set, the event, the helpers and
	 * the listener registration are left unset.
	 */
	public ShadowProtectBackupJob()
	{
		try
		{
			init();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Behaves the same as the full constructor with scheduled false.
	 */
	public ShadowProtectBackupJob( ObcConfig obcConfig1, String sessionId, String backupTimestamp1, String backupTimeText1, BackupSetEvent backupSetEvent1, String backupSetName1 ) throws BackupException, ShadowProtectException
	{
		this( obcConfig1, sessionId, backupTimestamp1, backupTimeText1, backupSetEvent1, backupSetName1, false );
	}

	public ShadowProtectBackupJob( ObcConfig obcConfig1, String sessionId, String backupTimestamp1, String backupTimeText1, BackupSetEvent backupSetEvent1, String backupSetName1, boolean scheduled1 ) throws BackupException, ShadowProtectException
	{
		super( backupSetEvent1 );

		obcConfig = obcConfig1;
		// The set is looked up by session id in the session info, and every later helper is built
		// from it.
		backupSetConfig = obcConfig.getSessionInfo().getBackupSet( sessionId );
		backupSetEvent = backupSetEvent1;
		backupTimestamp = backupTimestamp1;
		backupTimeText = backupTimeText1;

		Date date = DateUtil.parse( backupTimestamp1, "yyyy-MM-dd-HH-mm-ss" );

		// fall back to the current time if the timestamp cannot be parsed
		backupTimeMillis = date == null ? System.currentTimeMillis() : date.getTime();

		sessionInfo = new BackupSessionInfo();
		backupSetHelper = new BackupSetTask2( backupSetConfig, backupSetEvent1 );

		resultReporter = new BackupResultReporter( backupSetHelper, backupSetEvent1, backupSetConfig, backupTimestamp, taskQueue, sessionInfo, obcConfig, backupSetName1 );

		dispatcher = new BackupSetDispatcher( backupSetEvent1, taskQueue );

		progressTimer = new ShadowProtectImage( backupSetConfig.getBackupDestination(), backupTimeMillis, backupSetConfig );

		new File( progressTimer.getFilePath() );

		// statusDir is the per-timestamp IPC directory of this set, which holds the result marker
		// files.
		statusDir = getIpcBackupSetDir( obcConfig, backupSetConfig, backupTimestamp );

		scheduled = scheduled1;
		// The delta directory is preferred as the root of the file trees; the IPC directory is
		// used instead when the delta directory is not writable.
		sourceDir = backupSetConfig.getDeltaDirectory();
		if ( !backupSetConfig.isWritableDirectory( sourceDir ) )
		{
			sourceDir = backupSetConfig.getIpcDirectory();
		}

		backupSetName = backupSetName1;
		localCopyEnabled = ObcConfig.getPlatform().isLocalCopySupported() && backupSetConfig.getBackupSetting().isEnabled();
		backupSetEvent.addListener( eventListener );
	}

	@Override
	public final void run()
	{
		// run catches any Throwable from runBackup, including Errors, and logs it as an error
		// instead of propagating it. Every path still ends in endRun.
		initLogs();
		try
		{
			runBackup();
		}
		catch ( Throwable e )
		{
			backupSetEvent.fireLogErrorEvent( e.getMessage() );
		}
		finally
		{
			if ( !stillRunningReported )
			{
				doEndBackup();
				// The server end log goes out before the local result report. The stop key is
				// resolved to text here, and reportResult compares that text to choose a level.
				reportResult( obcRes3.getMessage( resultReporter.getStopMessage() ) );
			}
			endRun();
		}
	}

	private final void init()
	{
	}

	private final void runBackup() throws ShadowProtectException, IOException, InterruptedException
	{
		// Privileges are enabled for the set first, and the thread drops to the lowest priority so
		// the backup yields CPU to other work.
		enableBackupPrivilege2( backupSetConfig );
		Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
		// The pipe named after the canonical config directory is told that this set's backup has
		// started; endRun sends the matching finish message.
		if ( messagePipe != null )
			messagePipe.sendPipe( messagePipe.getMessagePipeSlotPath() + File.separator + obcConfig.getCanonicalDir().getCanonicalFile().getName(), obcRes3.formatOneArg( "BS_START_BACKUP", backupSetConfig.getName() ) );

		nextCheckTime = System.currentTimeMillis() + 1000L;

		try
		{
			if ( cancelled )
			{
				return;
			}

			logBackupInfo();

			// As an example, a running file last touched two minutes ago is 120000 ms old, under
			// the 300000 ms window, so it is deleted and checked again. A file touched ten minutes
			// ago is left alone, and the run continues.
			File runningFile = backupSetConfig.getRunningFile();
			if ( runningFile.exists() && runningFile.lastModified() > System.currentTimeMillis() - 300000L ) // modified within the last 5 minutes
			{
				// A recent running file may be stale, so it is removed. If it is back after the
				// wait, another backup is treated as still active.
				runningFile.delete();
				new PauseGate().await( 10000L ); // wait 10 seconds to see whether a running backup recreates the file
				if ( backupSetConfig.getRunningFile().exists() )
				{
					if ( useScheduler )
						System.out.println( "Backup is still running. Scheduled backup skipped." );
					endSkippedBackup();
					// The flag is set before returning so that run's finally block and endRun do
					// not send a second end report.
					stillRunningReported = true;
					backupSetEvent.fireInterruptedByRunning( "" );
					return;
				}
			}

			File errorFile = new File( statusDir, "error" );
			if ( new File( statusDir, "warning" ).exists() )
			{
				resultReporter.stopMessage = "BS_STOP_SUCCESS_WITH_WARNING";
			}
			// The error marker is checked after the warning marker, so an error overrides a
			// warning when both files exist.
			if ( errorFile.exists() )
			{
				resultReporter.stopMessage = "BS_STOP_SUCCESS_WITH_ERROR";
			}

			// On a NAS without the JVM royalty setting, the backup ends here with a warning. This
			// happens before the heartbeat starts, before the server start log and before the
			// pre-commands.
			if ( !obcConfig.getSessionInfo().isJvmRoyaltyEnabled() && PlatformFlags.isNas )
			{
				backupSetEvent.fireLogWarnEvent( obcRes3.getMessage( "NAS_ENABLE_JVM_ROYALTY" ) );
				resultReporter.setStopMessage( "BS_STOP_SUCCESS_WITH_WARNING" );
				return;
			}

			heartbeatThread.start();
			resetProgress();

			logBackupStart();

			// Pre-commands run after the server start log and before spooling.
			runPreCommands( backupSetConfig.getPreCommands() );

			{
				String logMsg = obcRes3.getMessage( "BS_SHADOW_PROTECT_BACKUP_START_SPOOL" );
				backupSetEvent.fireLogInfoEvent( logMsg );

				LogEvent logEvent = new LogEvent();
				logEvent.message = logMsg;
				logEvent.detail = "";
				logEvent.level = -1;
				backupSetEvent.fireLogBackupEvent( logEvent );

				backupSetEvent.fireLogServerInfoEvent( logMsg );
			}

			ShadowProtectSpooler spooler = new ShadowProtectSpooler( obcConfig, backupSetConfig.getSessionId(), backupTimestamp, backupTimeText, backupSetEvent );
			// Spooling runs on this thread. A failure is signalled by a SpoolFailed marker file
			// rather than by an exception.
			spooler.run();

			File ipcDir = new File( backupSetConfig.getIpcDirectory(), backupTimestamp );
			File fsFailed = new File( ipcDir, "SpoolFailed" );
			if ( fsFailed.exists() )
			{
				// The marker is consumed, and the run ends with the error stop message; nothing is
				// uploaded.
				fsFailed.delete();
				resultReporter.setStopMessage( "BS_STOP_SUCCESS_WITH_ERROR" );
				return;
			}

			{
				String logMsg = obcRes3.getMessage( "BS_SHADOW_PROTECT_BACKUP_START_UPLOAD" );
				backupSetEvent.fireLogInfoEvent( logMsg );

				LogEvent logEvent = new LogEvent();
				logEvent.message = logMsg;
				logEvent.detail = "";
				logEvent.level = -1;
				backupSetEvent.fireLogBackupEvent( logEvent );

				backupSetEvent.fireLogServerInfoEvent( logMsg );
			}

			// With local copy enabled and the setting compressed, only the local tree is built and
			// copied, with archive mode true. An unreachable destination ends the run here.
			if ( localCopyEnabled && backupSetConfig.getBackupSetting().isCompressed() ) // Skip offsite backup
			{
				if ( !PathUtil.isAccessible( backupSetConfig.getBackupSetting().getPath() ) )
				{
					String errorMsg = obcRes3.formatOneArg( "BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSetConfig.getBackupSetting().getPath() );
					backupSetEvent.fireLogErrorEvent( errorMsg );
					backupSetEvent.fireLogLocalErrorEvent( errorMsg );
					return;
				}

				Log.debugTag( "UploadShadowProtectCmd", "Skip offsite backup" );

				buildLocalTree();
				beginLocalCopy();
				runLocalCopy( true );
			}
			else
			{
				Log.debugTag( "UploadShadowProtectCmd", "With offsite backup" );

				// The remote tree download runs on its own thread while this thread builds the
				// local tree and makes any local copy.
				startRemoteTreeBuild();
				buildLocalTree();

				if ( localCopyEnabled )
				{
					Log.debugTag( "UploadShadowProtectCmd", "Local Copy Enable" );
					// On this path an unreachable local destination only logs an error, and the
					// upload still goes ahead.
					if ( !PathUtil.isAccessible( backupSetConfig.getBackupSetting().getPath() ) )
					{
						String errorMsg = obcRes3.formatOneArg( "BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSetConfig.getBackupSetting().getPath() );
						backupSetEvent.fireLogErrorEvent( errorMsg );
						backupSetEvent.fireLogLocalErrorEvent( errorMsg );
					}
					else
					{
						beginLocalCopy();
						runLocalCopy( false );
					}
				}

				if ( remoteTreeThread != null )
				{
					// The join ensures the download thread has ended before remoteFilesReady is
					// read.
					remoteTreeThread.join();
				}

				// After a cancel, missing remote files are not treated as an error; the later
				// steps return early anyway.
				if ( !remoteFilesReady && !cancelled )
				{
					String errorMsg = obcRes3.formatTwoArgs( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes3.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" ), obcRes3.getMessage( "BS_FAILED" ) );
					throw new IOException( errorMsg );
				}

				try
				{
					Log.debugTag( "UploadShadowProtectCmd", "BackupSetChangeFile" );

					// begin and finish bracket the tree comparison and the dispatch; finish runs
					// even if either of them throws.
					backupSetHelper.begin();

					completeTreeSync();
					dispatchBackupSet();
				}
				finally
				{
					backupSetHelper.finish();
				}
			}
		}
		finally
		{
			// Post-commands run even after the early returns above, including the cancelled,
			// still-running, NAS and spool-failure cases, although pre-commands did not run in
			// some of those cases.
			runPostCommands( backupSetConfig.getPostCommands() );
			finished = true;

			// The remote tree thread must finish before the trees are released.
			if ( remoteTreeThread != null )
			{
				// A second join is needed because an exception or an early return can skip the
				// first join in the upload branch.
				remoteTreeThread.join();
			}
			if ( localFileTree != null )
			{
				localFileTree.dispose();
			}
			if ( remoteTreeBuilder != null )
			{
				remoteTreeBuilder.close();
			}
			if ( localFileTreeBuilder != null )
			{
				localFileTreeBuilder.dispose();
			}

			// Deleting this directory also removes the error and warning markers that were read at
			// the start.
			if ( statusDir.exists() )
				FileUtil.deleteTree( statusDir );
		}

	}

	/**
	 * Progress is zeroed before the pre-commands run; this is skipped after a cancel.
	 */
	private final void resetProgress()
	{
		if ( cancelled )
		{
			return;
		}

		if ( progressTimer != null )
		{
			progressTimer.setProgress( 0L );
		}
	}

	private final void startRemoteTreeBuild() throws IOException
	{
		// The remote index tree is loaded on this thread before the downloader thread starts. A
		// cancel in between leaves remoteTreeThread null, so both joins are skipped.
		SftIndexFile rootTree = RemoteFileTree.createFileTree( sourceDir );
		remoteTreeBuilder = new RemoteFileTree( rootTree, "ROOT", this.backupSetEvent);
		remoteTreeBuilder.load();

		RemoteFileDownloadTask2 downloader = new RemoteFileDownloadTask2( this );
		if ( cancelled )
			return;

		remoteTreeThread = new Thread( downloader, "Remote Tree Builder" );

		remoteTreeThread.start();
	}

	/**
	 * The built tree is replaced by the tree that backupBaremetal returns, which is the one later
	 * compared and disposed.
	 */
	private final void buildLocalTree() throws IOException
	{
		if ( cancelled )
			return;

		SftIndexFile top = LocalFileTree.createRootTree( sourceDir );
		localFileTree = new BaremetalFileBackup( top, obcConfig, backupSetConfig, backupSetEvent);
		localFileTree.build();

		localFileTree = localFileTree.backupBaremetal( backupSetConfig, backupTimeMillis, progressTimer );
	}

	private final void completeTreeSync() throws IOException
	{
		if ( cancelled )
			return;

		// The remote and local trees are compared first, and only then are both cleared.
		backupSetHelper.compareTrees( remoteTreeBuilder, localFileTree );
		localFileTree.cleanUp();
		remoteTreeBuilder.clearTree();

		// These calls only ask the JVM to reclaim the cleared trees and run finalizers before
		// dispatch; the JVM may ignore them.
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	private final void dispatchBackupSet() throws InterruptedException
	{
		if ( cancelled )
			return;

		// The dispatcher runs on its own thread while resultReporter runs on this one, and they
		// share taskQueue.
		Thread dispatchThread = new Thread( dispatcher, new StringBuffer().append( "ShadowProtect BackupSet Dispatcher: '" ).append( backupSetConfig.getName() ).append( "'" ).toString() );

		dispatchThread.start();

		// The half-second pause gives the dispatcher thread time to start before the reporter
		// runs. The join waits for the dispatcher thread to end.
		Thread.sleep( 500L );

		resultReporter.run();

		dispatchThread.join();
	}

	private final void initLogs()
	{
		// running stays true from here until endRun. The second logger exists only when local copy
		// is enabled, and endRun stops both loggers.
		running = true;
		logDialog = new BackupJobLogger( backupSetConfig.getSessionId(), backupTimestamp, obcConfig );

		logDialog.startLogging();

		if ( localCopyEnabled )
		{
			logWatcher = new BackupLogger( backupSetConfig.getSessionId(), backupTimestamp, obcConfig );

			logWatcher.start();
		}
	}

	/**
	 * The steps run in a fixed order: stop the loggers, send the finish message on the pipe, fire
	 * the completed event unless it was already sent, then unregister the listener. An IOException
	 * from the pipe is only printed and does not block the completed event.
	 */
	private final void endRun()
	{
		running = false;

		if ( logDialog != null )
			logDialog.stop();

		if ( logWatcher != null )
			logWatcher.stop();

		try
		{
			if ( messagePipe != null )
				messagePipe.sendPipe( messagePipe.getMessagePipeSlotPath() + File.separator + obcConfig.getCanonicalDir().getCanonicalFile().getName(), obcRes3.formatOneArg( "BS_FINISH_BACKUP", backupSetConfig.getName() ) );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		if ( !stillRunningReported )
			backupSetEvent.fireCompletedEvent( finalLogLevel );

		backupSetEvent.removeListener( eventListener );
	}

	private final void logBackupInfo()
	{
		String componentInfo = new StringBuffer().append( PlatformFlags.appName ).append( " (" ).append( PlatformFlags.getBuildInfo() ).append( ")" ).toString();
		String messageKey = ObcConfig.getPlatform().getStartMessageKey();

		// The platform's start message key is filled with the application name, the build info and
		// a fixed version text.
		String logMsg = obcRes3.formatTwoArgs( messageKey, componentInfo, "5.5.3.3" );
		backupSetEvent.fireLogInfoEvent( logMsg );

		LogEvent logEvent = new LogEvent();
		logEvent.message = logMsg;
		logEvent.detail = "";
		logEvent.level = -1;
		backupSetEvent.fireLogBackupEvent( logEvent );

		backupSetEvent.fireLogServerInfoEvent( logMsg );

		// Start events are fired for both the server-facing and the local logs.
		backupSetEvent.fireStartBackupEvent( "" );
		backupSetEvent.fireLogStartLocalEvent( "" );
	}

	private final void logBackupStart()
	{
		if ( cancelled )
		{
			return;
		}

		try
		{
			// The start is registered with the server using the config store's id and password.
			// Success requires the first response line to equal the OK reply exactly.
			ConfigurationFile configStore = obcConfig.getConfigStore();
			String obsId = configStore.getId();
			String password = configStore.getPassword();
			StartBackupLogEntry logEntry = new StartBackupLogEntry( obsId, password, backupSetConfig.getSessionId(), backupTimestamp, sessionInfo.getToken(), obcConfig );

			InputStream response = logEntry.openResponse();
			BufferedReader reader = new BufferedReader( new InputStreamReader( response ) );
			String line;
			try
			{
				line = reader.readLine();
			}
			finally
			{
				// Closing the reader also closes the response stream, and this happens even when
				// readLine throws.
				reader.close();
			}

			// A null first line, any other line or any exception becomes an interrupted-by-system
			// event with that message. The backup itself carries on.
			if ( !"<Reply><OK/></Reply>".equals( line ) )
				throw new Exception( line );
		}
		catch ( Exception e )
		{
			String errorMsg = obcRes3.formatOneArg( "BS_LOG_START_ERROR", e.getMessage() );
			backupSetEvent.fireInterruptedBySystemEvent( errorMsg );
		}
	}

	private final void doEndBackup()
	{
		// Unlike logBackupStart, the credentials here come from the session info's login id and
		// password, and the reason sent is the stop message key.
		ServerSettings sessionInfo = obcConfig.getSessionInfo();
		String obsId = sessionInfo.getLoginId();
		String password = sessionInfo.getLoginPassword();
		String reason = resultReporter.getStopMessage();

		String sessionId = backupSetConfig.getSessionId();

		try
		{
			// If the end log fails, the last backup time and the output file are skipped and only
			// an error is logged; the local end event below still fires.
			new EndBackupLog3( obsId, password, sessionId, backupTimestamp, this.sessionInfo.getToken(), reason, obcConfig ).submit( backupSetEvent );

			backupSetConfig.setLastBackupTime( System.currentTimeMillis() );

			prepareOutputFile( obcConfig );
		}
		catch ( Exception e )
		{
			String logMsg = new StringBuffer()
				.append( "[UploadShadowProtectCmd.doEndBackup]: Error logging end to server. Exception = '" )
				.append( e.getMessage() )
				.append( "'" ).toString();
			backupSetEvent.fireLogErrorEvent( e.getMessage() );
		}

		backupSetEvent.fireLogEndLocalEvent( reason );
	}

	private final void reportResult( String result )
	{
		// The level is chosen by exact comparison with resolved text. The error text gives
		// "[erro]", the success text keeps "[info]", and anything else, such as the warning or
		// still-running text, gives "[warn]".
		if ( obcRes3.getMessage( "BS_STOP_SUCCESS_WITH_ERROR" ).equals( result ) )
		{
			finalLogLevel = "[erro]";
			backupSetEvent.fireLogErrorEvent( result );
		}
		else if ( obcRes3.getMessage( "BS_STOP_SUCCESS" ).equals( result ) )
		{
			backupSetEvent.fireLogInfoEvent( result );
		}
		else
		{
			finalLogLevel = "[warn]";
			backupSetEvent.fireLogWarnEvent( result );
		}

		LogEvent logEvent = new LogEvent();
		logEvent.message = result;
		logEvent.detail = "";
		// The final result goes to the backup log at level 100; step messages use -1.
		logEvent.level = 100;
		backupSetEvent.fireLogBackupEvent( logEvent );
	}

	/**
	 * This reports a run skipped because another backup holds the running file. It follows
	 * doEndBackup with the BS_STILL_RUNNING reason, then reports a warning and marks the job
	 * finished.
	 */
	private final void endSkippedBackup()
	{
		ServerSettings sessionInfo = obcConfig.getSessionInfo();
		String obsId = sessionInfo.getLoginId();
		String password = sessionInfo.getLoginPassword();
		String reason = "BS_STILL_RUNNING";

		String sessionId = backupSetConfig.getSessionId();

		try
		{
			new EndBackupLog3( obsId, password, sessionId, backupTimestamp, this.sessionInfo.getToken(), reason, obcConfig ).submit( backupSetEvent );

			backupSetConfig.setLastBackupTime( System.currentTimeMillis() );

			prepareOutputFile( obcConfig );
		}
		catch ( Exception e )
		{
			String logMsg = new StringBuffer()
				.append( "[SpoolShadowProtectCmd.doEndBackup]: Error logging end to server. Exception = '" )
				.append( e.getMessage() )
				.append( "'" ).toString();
			backupSetEvent.fireLogErrorEvent( e.getMessage() );
		}

		backupSetEvent.fireLogEndLocalEvent( reason );

		reportResult( obcRes3.getMessage( reason ) );

		finished = true;

		File errorFile = new File( statusDir, "error" );
		File warningFile;
		// The status directory is cleared only when a warning or error marker exists in it.
		if ( ( warningFile = new File( statusDir, "warning" ) ).exists() )
		{
			warningFile.delete();
			if ( statusDir.exists() )
				FileUtil.deleteTree( statusDir );
		}
		if ( errorFile.exists() )
		{
			errorFile.delete();
			if ( statusDir.exists() )
				FileUtil.deleteTree( statusDir );
		}

		// The completed event is sent here with "[warn]" because endRun skips it once
		// stillRunningReported is set.
		backupSetEvent.fireCompletedEvent( "[warn]" );
	}

	private final void beginLocalCopy() throws IOException
	{
		if ( cancelled )
		{
			return;
		}

		String logMsg = obcRes3.getMessage( "BS_EXTRA_LOCAL_BEGIN" );
		backupSetEvent.fireLogInfoEvent( logMsg );

		LogEvent logEvent = new LogEvent();
		logEvent.message = logMsg;
		logEvent.detail = "";
		logEvent.level = -1;
		backupSetEvent.fireLogBackupEvent( logEvent );

		backupSetEvent.fireLogLocalInfoEvent( logMsg );
		backupSetEvent.fireLogServerInfoEvent( logMsg );

		// The local backup tree is built from sourceDir and then replaced with the tree built
		// against the set's backup directory. Each stage is announced on the info, local-info,
		// backup-log and server-info channels.
		SftIndexFile top = LocalBackupTree.createRootTree( sourceDir );
		localFileTreeBuilder = new LocalBackupTree( top, backupSetEvent );
		localFileTreeBuilder.build();

		logMsg = obcRes3.getMessage( "BS_EXTRA_LOCAL_START_READING_FILES" );
		backupSetEvent.fireLogInfoEvent( logMsg );
		backupSetEvent.fireLogLocalInfoEvent( logMsg );

		logEvent.message = logMsg;
		logEvent.detail = "";
		logEvent.level = -1;
		backupSetEvent.fireLogBackupEvent( logEvent );

		backupSetEvent.fireLogServerInfoEvent( logMsg );

		String destDir = backupSetConfig.getBackupSetDirectory( obcConfig );
		localFileTreeBuilder = (LocalBackupTree) localFileTreeBuilder.buildTree( backupSetConfig, destDir );

		// The closing message joins the reading message and the completion word through
		// BS_GENERAL_MSG.
		logMsg = obcRes3.formatTwoArgs( "BS_GENERAL_MSG", logMsg, obcRes3.getMessage( "BS_COMPLETE" ) );
		backupSetEvent.fireLogInfoEvent( logMsg );
		backupSetEvent.fireLogLocalInfoEvent( logMsg );
		logEvent.message = logMsg;
		logEvent.detail = "";
		logEvent.level = -1;
		backupSetEvent.fireLogBackupEvent( logEvent );

		backupSetEvent.fireLogServerInfoEvent( logMsg );
	}

	private final void runLocalCopy( boolean isArchiveEnabled ) throws IOException
	{
		if ( cancelled )
		{
			return;
		}

		// Encryption comes from the backup setting. isArchiveEnabled is true only on the
		// local-only path.
		localCopyHelper = new LocalCopyHelper( backupSetConfig, backupSetEvent, backupSetConfig.getBackupSetting().isEncrypted(), localCopyEnabled );
		localCopyHelper.begin();

		try
		{
			// The local backup tree is compared with the baremetal tree to plan the copy.
			// finishLocalCopy then performs the copy, and the destination is verified before the
			// end message; finish runs even on failure.
			localCopyHelper.compareTrees( localFileTreeBuilder, localFileTree );

			localFileTreeBuilder.cleanUp();

			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();

			finishLocalCopy( isArchiveEnabled );

			String destDir = backupSetConfig.getBackupSetDirectory( obcConfig );
			PostBackupVerifier verifier = new PostBackupVerifier( obcConfig, backupSetConfig, new File( destDir ), backupSetEvent );
			verifier.verify();

			String logMsg = obcRes3.getMessage( "BS_EXTRA_LOCAL_END" );
			backupSetEvent.fireLogInfoEvent( logMsg );
			backupSetEvent.fireLogLocalInfoEvent( logMsg );

			LogEvent logEvent = new LogEvent();
			logEvent.message = logMsg;
			logEvent.detail = "";
			logEvent.level = -1;
			backupSetEvent.fireLogBackupEvent( logEvent );

			backupSetEvent.fireLogServerInfoEvent( logMsg );
		}
		finally
		{
			localCopyHelper.finish();
		}
	}

	private final void finishLocalCopy( boolean isArchiveEnabled ) throws IOException
	{
		// Any folder named by the session id directly under the local destination path is removed
		// before copying.
		File bandFolder = new File( backupSetConfig.getBackupSetting().getPath(), backupSetConfig.getSessionId() );

		if ( FileUtil.exists( bandFolder ) )
			FileUtil.deleteTree( bandFolder );

		String destDir = backupSetConfig.getBackupSetDirectory( obcConfig );
		File destDirFile = new File( destDir );

		int totalMoveFiles = localCopyHelper.getMoveFileCount();
		int totalCreateDirs = localCopyHelper.getCreateDirCount();
		int totalDeleteFiles = localCopyHelper.getDeleteFileCount();
		int totalDeleteDirs = localCopyHelper.getDeleteDirCount();

		long waitTime = 1500;

		// Each planned operation adds 1500 ms to the base wait. For example, 10 moves, 2 new
		// directories, 3 file deletions and 1 directory deletion give base + 16 × 1500 = base +
		// 24000 ms. The long factor keeps the product from overflowing int.
		long timeoutValue = localCopyHelper.getBaseWaitTime() + ( totalMoveFiles + totalCreateDirs + totalDeleteFiles + totalDeleteDirs ) * waitTime;

		if ( !FileUtil.exists( destDirFile ) )
			FileUtil.makeDirectoriesRecursive( destDirFile, true );

		ConfigurationFile configStore = obcConfig.getConfigStore();
		String obsId = configStore.getId();
		String password = configStore.getPassword();

		// The server configuration is loaded to get the copy-permission and copy-moved-files flags
		// for the copy.
		GetServerConfigTask c = new GetServerConfigTask( obsId, password, obcConfig );
		c.loadConfig();

		try
		{
			localSyncJob = new BackupReporter( obcConfig, backupSetConfig, backupTimestamp, destDir, backupSetEvent, c.isCopyPermission(), c.isCopyMovedFiles(), backupSetName, true );

			localSyncJob.copyFiles( localCopyHelper, isArchiveEnabled );

			File backupFile = BackupFileSystem.getBackupFile( destDir, backupSetConfig.getSessionId(), backupTimestamp );

			if ( !FileUtil.exists( backupFile ) )
				FileUtil.makeDirectoriesRecursive( backupFile, true );

			// The set is marked in the destination only after the copy has run and the backup file
			// directory exists.
			BackupMarker.mark( backupSetConfig, destDir );
		}
		finally
		{
			// The reporter is closed even when the copy throws; it stays null if its constructor
			// threw.
			if ( localSyncJob != null )
				localSyncJob.close();
		}

	}

	/**
	 * These static accessors give code that holds a job access to its private state without
	 * instance methods. The two setters return the value they assign.
	 */
	static final BackupSet getBackupSetConfig( ShadowProtectBackupJob backupTask )
	{
		return backupTask.backupSetConfig;
	}

	static final BackupSetEvent getBackupSetEvent( ShadowProtectBackupJob backupTask )
	{
		return backupTask.backupSetEvent;
	}

	static final boolean isCancelled( ShadowProtectBackupJob backupTask )
	{
		return backupTask.cancelled;
	}

	static final PauseGate getStateLock( ShadowProtectBackupJob backupTask )
	{
		return backupTask.stateLock;
	}

	static final boolean isFinished( ShadowProtectBackupJob backupTask )
	{
		return backupTask.finished;
	}

	static final boolean isRunning( ShadowProtectBackupJob backupTask )
	{
		return backupTask.running;
	}

	static final BackupJobLogger getLogDialog( ShadowProtectBackupJob backupTask )
	{
		return backupTask.logDialog;
	}

	static final BackupResultReporter getResultReporter( ShadowProtectBackupJob backupTask )
	{
		return backupTask.resultReporter;
	}

	static final ObcConfig getUserContext( ShadowProtectBackupJob backupTask )
	{
		return backupTask.obcConfig;
	}

	static final String getBackupTimestamp( ShadowProtectBackupJob backupTask )
	{
		return backupTask.backupTimestamp;
	}

	static final PauseGate getStopLock( ShadowProtectBackupJob backupTask )
	{
		return backupTask.stopLock;
	}

	static final ObcRes getObcRes( ShadowProtectBackupJob backupTask )
	{
		return backupTask.obcRes3;
	}

	/**
	 * Only the flag is set here; steps that are already running notice it at their next check.
	 */
	static final boolean setCancelled( ShadowProtectBackupJob backupTask, boolean newState )
	{
		return backupTask.cancelled = newState;
	}

	static final BackupLogger getLogWatcher( ShadowProtectBackupJob backupTask )
	{
		return backupTask.logWatcher;
	}

	static final BackupSessionInfo getSessionInfo( ShadowProtectBackupJob backupTask )
	{
		return backupTask.sessionInfo;
	}

	static final RemoteFileTree getRemoteTreeBuilder( ShadowProtectBackupJob backupTask )
	{
		return backupTask.remoteTreeBuilder;
	}

	/**
	 * This must be set true before the remote tree thread ends, or runBackup throws an IOException
	 * unless the job was cancelled.
	 */
	static final boolean setRemoteFilesReady( ShadowProtectBackupJob backupTask, boolean newState )
	{
		return backupTask.remoteFilesReady = newState;
	}
}
