/*
 * Abstract base for backup runners: subclasses implement run() and call the inherited helpers for
 * shared chores. Instance helpers run user pre- and post-commands, write backup set list files,
 * save the profile file, append text to files and run ntbackup. They report through the optional
 * BackupSetEvent field. Static helpers start wbadmin and the ShadowProtectCommand line through
 * ProcessRunner. Process runs attach an OutputLogListener to a ProcessMonitor and detach it in
 * finally, and on 64-bit Windows file system redirection is turned off for the run and back on
 * afterwards.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.DriveInfo;
import com.ixdaria.afc.util.FileTools;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringTools;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.Command;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import com.ixdaria.vmbackup.ProcessMonitor;

/**
 * Subclasses must supply run(). The event field set by the two-argument constructor is what lets
 * the instance helpers report progress, and those that test it skip their logging when it is null.
 */
public abstract class BaseBackupTask implements Runnable
{
	/**
	 * Milliseconds in one hour (3,600,000), used to turn the hour interval written to
	 * OfflineBset.ini into milliseconds.
	 */
	private final long				hourMillis					= 60l * 60l * 1000l;

	/**
	 * Taken from AppContext's static accessor when the object is built, so it does not depend on
	 * the context passed to the constructor.
	 */
	protected ObcRes				resource					= AppContext.getResource();
	protected AppContext			context						= null;
	/**
	 * Platform helpers copied from the context by the constructor; all three stay null when the
	 * context is null.
	 */
	protected MacUtil				macUtil						= null;
	protected NixUtil				nixUtil						= null;
	protected WindowsUtil			windowsUtil					= null;

	/**
	 * Receives all log events of the instance helpers; it is null unless the two-argument
	 * constructor is used.
	 */
	protected BackupSetEvent		event						= null;

	abstract public void run();

	public BaseBackupTask( AppContext context )
	{
		this.context = context;

		macUtil = context != null ? context.getMacUtil() : null;
		nixUtil = context != null ? context.getNixUtil() : null;
		windowsUtil = context != null ? context.getWindowsUtil() : null;
	}

	/**
	 * Delegates first so the context and platform helpers are set exactly as in the one-argument
	 * constructor, then stores the event.
	 */
	public BaseBackupTask( AppContext context, BackupSetEvent event )
	{
		this( context );

		this.event = event;
	}

	/**
	 * Enable backup privileges on Windows if Platform type is Windows
	 */
	public void enableBackupPrivilegeIfNeeded( BackupSet bset )
	{
		// Tests the static Windows flag and enables the privilege through a new WindowsUtil
		// instance rather than the windowsUtil field, so it also works for a task built without a
		// context.
		if ( WindowsUtil.isWindows )
		{
			new WindowsUtil().enableBackupPrivilege();
		}
	}

	/**
	 * @return a formatted time string using current machine locale
	 */
	public static String getTimestampString()
	{
		// Reads the fields from a Calendar in the default time zone. MONTH is zero-based, hence
		// the +1, and each field below ten gets a leading zero, so a month of 3 and a minute of 7
		// are written as 03 and 07. The result has the same yyyy-MM-dd-HH-mm-ss shape as
		// getTimestamp().
		Calendar cal = Calendar.getInstance();

		int year = cal.get( Calendar.YEAR );
		int month = cal.get( Calendar.MONTH ) + 1;
		int dayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
		int hourOfDay = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		int second = cal.get( Calendar.SECOND );

		StringBuffer sb = new StringBuffer();
		sb.append( Integer.toString( year ) ).append( "-" );
		sb.append( month < 10 ? "0" : "" );
		sb.append( Integer.toString( month ) ).append( "-" );
		sb.append( dayOfMonth < 10 ? "0" : "" );
		sb.append( Integer.toString( dayOfMonth ) ).append( "-" );
		sb.append( hourOfDay < 10 ? "0" : "" );
		sb.append( Integer.toString( hourOfDay ) ).append( "-" );
		sb.append( minute < 10 ? "0" : "" );
		sb.append( Integer.toString( minute ) ).append( "-" );
		sb.append( second < 10 ? "0" : "" );
		sb.append( Integer.toString( second ) );

		return sb.toString();
	}

	public static String getTimestamp()
	{
		// Same layout as getTimestampString(), produced by DateFormatter from the current time.
		return DateFormatter.format( Calendar.getInstance().getTime(), "yyyy-MM-dd-HH-mm-ss" );
	}

	/**
	 * Run pre-commands
	 */
	protected void runPreCommands( ArrayList commands )
	{
		// The variable holds a start message, not a time. Each marker goes to the info, local
		// info, backup log and server info channels, the backup entry always with code -1.
		String timestamp = resource.getMessage( "BS_PRECMD_START" );
		if ( event != null )
		{
			event.fireLogInfoEvent( timestamp );
			event.fireLogLocalInfoEvent( timestamp );
			BackupLogEntry log = new BackupLogEntry();
			log.message = timestamp;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerInfoEvent( timestamp );
		}

		// runCommands catches each command's Exception, so the stop marker below is still logged
		// after a failed command.
		runCommands( commands );

		timestamp = resource.getMessage( "BS_PRECMD_STOP" );
		if ( event != null )
		{
			event.fireLogInfoEvent( timestamp );
			event.fireLogLocalInfoEvent( timestamp );

			BackupLogEntry log = new BackupLogEntry();
			log.message = timestamp;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerInfoEvent( timestamp );
		}
	}

	/**
	 * Run post-commands
	 */
	protected void runPostCommands( ArrayList commands )
	{
		// Mirrors runPreCommands with the post-command messages; the stop marker is logged even
		// when a command fails, because runCommands catches each command's Exception.
		String timestamp = resource.getMessage( "BS_POSTCMD_START" );
		if ( event != null )
		{
			event.fireLogInfoEvent( timestamp );
			event.fireLogLocalInfoEvent( timestamp );

			BackupLogEntry log = new BackupLogEntry();
			log.message = timestamp;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerInfoEvent( timestamp );
		}

		runCommands( commands );

		timestamp = resource.getMessage( "BS_POSTCMD_STOP" );
		if ( event != null )
		{
			event.fireLogInfoEvent( timestamp );
			event.fireLogLocalInfoEvent( timestamp );

			BackupLogEntry log = new BackupLogEntry();
			log.message = timestamp;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerInfoEvent( timestamp );
		}
	}

	private void runCommands( ArrayList commands )
	{
		// Error text takes the form [name][command line] message, filled in by MessageFormat.
		final String ERROR = "[{0}][{1}] {2}";

		// The null test in the loop condition makes a null list run nothing. Each Command supplies
		// its argument as the name, its action as the command line and its target as the working
		// directory.
		for ( int i = 0; commands != null && i < commands.size(); i++ )
		{
			Command command = (Command)commands.get( i );
			final String name = command.getArgument();
			final String commandLine = command.getAction();
			final String workDir = command.getTarget();

			try
			{
				// A failure in one command is logged as an error event and the loop moves on, so
				// later commands still run.
				runCommand( name, commandLine, workDir );
			}
			catch ( Exception e )
			{
				String value = MessageFormat.format( ERROR, new Object[] { name, commandLine, e.getMessage() } );
				if ( event != null )
				{
					event.fireLogErrorEvent( new Exception( value ) );
				}
			}
		}
	}

	/**
	 * Run a single command line
	 */
	private void runCommand( String name, String command, String workDir ) throws IOException, InterruptedException
	{
		// Announces the command as [name] command line on the info and server info channels before
		// starting it.
		final String PATTERN = "[{0}] {1}";
		String message = MessageFormat.format( PATTERN, new Object[] { name, command } );
		if ( event != null )
		{
			event.fireLogInfoEvent( message );
		}
		if ( event != null )
		{
			event.fireLogServerInfoEvent( message );
		}

		// The listener receives the process output through the ProcessMonitor and is removed in
		// finally, so the monitor does not keep it after an error.
		CommandLogListener logListener = new CommandLogListener( this, name );
		ProcessMonitor notifier = new ProcessMonitor();
		notifier.addListener( logListener );
		// A null target makes new File throw NullPointerException inside this try; it propagates
		// to runCommands, which logs it as that command's error.
		try
		{
			// run without a working directory when the given one does not exist
			File fileWorkDir = new File( workDir );
			if ( !fileWorkDir.exists() )
			{
				fileWorkDir = null;
			}
			// The exit code returned by ProcessRunner.run is not used, so only a thrown exception
			// is reported as a failure.
			ProcessRunner.run( command, null, fileWorkDir, notifier );
		}
		finally
		{
			notifier.removeListener( logListener );
		}
	}

	/**
	 * Write the session id and label of every backup set to the backup set list file
	 */
	protected void writeBsetList( AppContext context ) throws IOException
	{
		// When the list is null nothing is written and the file is left as it is. Otherwise the
		// file is truncated and rewritten with one sessionId=label line per set, in list order,
		// and an IOException reaches the caller.
		ArrayList bsetList = context.getBackupSetList().getBackupSets();
		if ( bsetList != null )
		{
			File file = context.getBsetListFile();
			BufferedWriter w = new BufferedWriter( new FileWriter( file ) );
			try
			{
				for ( int i = 0; i < bsetList.size(); i++ )
				{
					BackupSet bset = (BackupSet)bsetList.get( i );
					String sessionId = bset.getSessionId();

					String label = bset.getLabel();
					bset.getCreatedTime();
					bset.getLastBackupTime();

					w.write( sessionId );
					w.write( "=" );
					w.write( label );
					w.newLine();
				}
			}
			finally
			{
				// Closing in finally flushes the buffer and releases the file even when a write
				// fails.
				w.close();
			}
		}
	}

	/**
	 * Write the backup sets with a local source to the file "LogoutBset.ini" next to the configuration file.
	 */
	protected void writeLogoutBsetFile( AppContext context )
	{
		// Both .ini files live in the folder that holds the configuration file.
		String dir = context.getConfigurationFile().getFile().getParentFile().getAbsolutePath();
		File logoutBsetFile = new File( dir, "LogoutBset.ini" );
		try
		{
			if ( !logoutBsetFile.exists() )
			{
				logoutBsetFile.createNewFile();
			}

			/**
			 * if logout handling is required, write 'id,temp dir,label' of each backup set with a local source to file, else delete file.
			 */
			if ( context.getBackupSetList().isLogoutRequired() )
			{
				ArrayList bsetList = context.getBackupSetList().getBackupSets();
				// FileWriter without append truncates, so each call replaces the whole list. A
				// line reads id,temp dir,label, and sets without a local source are left out.
				BufferedWriter w = new BufferedWriter( new FileWriter( logoutBsetFile ) );
				try
				{
					for ( int i = 0; i < bsetList.size(); i++ )
					{
						BackupSet bset = (BackupSet)bsetList.get( i );
						if ( bset.isSourceLocal() )
						{
							String id = bset.getSessionId();
							String label = bset.getLabel();
							String snapshotFile = bset.getTempDir();

							w.write( id );
							w.write( "," );
							w.write( snapshotFile );
							w.write( "," );
							w.write( label );
							w.newLine();
						}
					}
				}
				finally
				{
					w.close();
				}
			}
			else
			{
				FileTools.delete( logoutBsetFile );
			}
		}
		catch ( Exception e )
		{
			// Any failure, including one from creating or deleting the file, is sent as an error
			// event with the exception message instead of being thrown.
			event.fireLogErrorEvent( e.getMessage() );
		}
	}

	/**
	 * Write the backup sets with a local destination to the file "OfflineBset.ini" next to the configuration file.
	 */
	protected void writeOfflineBsetFile( AppContext context )
	{

		String dir = context.getConfigurationFile().getFile().getParentFile().getAbsolutePath();
		File offlineBsetFile = new File( dir, "OfflineBset.ini" );
		try
		{
			if ( !offlineBsetFile.exists() )
			{
				offlineBsetFile.createNewFile();
			}

			/**
			 * if offline handling is required, write "id,temp dir,interval,last time,formatted last time,selected,flag,label" of each
			 * backup set with a local destination to file, else delete file
			 */
			if ( context.getBackupSetList().isOfflineRequired() )
			{
				ArrayList bsetList = context.getBackupSetList().getBackupSets();
				BufferedWriter w = new BufferedWriter( new FileWriter( offlineBsetFile ) );
				try
				{
					for ( int i = 0; i < bsetList.size(); i++ )
					{
						BackupSet bset = (BackupSet)bsetList.get( i );
						if ( bset.isDestLocal() )
						{
							String id = bset.getSessionId();
							String label = bset.getLabel();
							String snapshotFile = bset.getTempDir();

							// The last-time column holds the set's created time in milliseconds. A
							// value of zero or less is shown as " - " in the formatted column
							// instead of a date.
							long lastSuccessful = bset.getCreatedTime();
							// The interval in hours is priority * 24 + maxRetries; priority 1 and
							// maxRetries 6 give 30 hours, written as 30 * 3,600,000 = 108,000,000
							// ms.
							long intervalInHour = ( bset.getPriority() * 24 + bset.getMaxRetries() );
							long interval = intervalInHour * hourMillis;
							w.write( id );
							w.write( "," );
							w.write( snapshotFile );
							w.write( "," );
							w.write( Long.toString( interval ) );
							w.write( "," );
							w.write( Long.toString( lastSuccessful ) );
							w.write( "," );
							if ( lastSuccessful <= 0 )
							{
								w.write( " - " );
							}
							else
							{
								w.write( DateFormatter.format( new Date( lastSuccessful ), "yyyy-MM-dd HH:mm" ) );
							}
							w.write( "," );
							// Y when the configuration file has an entry named by this session id,
							// otherwise N.
							boolean selected = context.getConfigurationFile().hasBackupSetName( id );
							w.write( selected ? "Y" : "N" );
							w.write( "," );
							// Y or N from isExcludePatternIsLocal; the label is written last so
							// each line keeps this column order.
							w.write( bset.isExcludePatternIsLocal() ? "Y" : "N" );
							w.write( "," );
							w.write( label );
							w.newLine();
						}
					}
				}
				finally
				{
					w.close();
				}
			}
			else
			{
				FileTools.delete( offlineBsetFile );
			}
		}
		catch ( Exception e )
		{
			event.fireLogErrorEvent( e.getMessage() );
		}
	}

	/**
	 * Uses event unchecked, so it must not be null. Returns -1 for a rejected set, a refused drive
	 * type, a non-empty image folder or an IOException. It returns -3 on interruption and
	 * otherwise wbadmin's exit code. A rejected set returns before anything reaches the event.
	 */
	public static int runSystemStateBackup( final BackupSet bset, String id, final String file, final AppContext context,
											String spoolDir, String success, final ObcRes resource, final BackupSetEvent event )
	{
		if ( !SysStateSupport.isSystemBackupName( bset.getBackupType() ) )
		{
			AppLog.logError( "No select MS Server 2008 Backup / MS 2008 sysstate", "" );
			return -1;
		}

		BackupLogEntry log = new BackupLogEntry();
		String timestamp = resource.getMessage( "BS_SYS_STATE_BACKUP_START", id );
		event.fireLogInfoEvent( timestamp );
		log.message = timestamp;
		log.detail = "";
		log.code = -1;
		event.fireLogBackupEvent( log );

		event.fireLogServerInfoEvent( timestamp );
		event.fireLogLocalInfoEvent( timestamp );

		// The type is looked up for the drive part of the target path. On refusal markSpoolFailed
		// receives the success argument.
		int driveType = DriveInfo.getDriveType( DriveInfo.getDriveName( file ) );
		// destination drive type not supported
		if ( driveType == 5 )
		{
			String warnMsg = resource.getMessage( "BS_SYSSTATE_DESTDRIVE_TYPE_NOT_SUPPORTED", file );
			event.fireLogWarnEvent( warnMsg );
			log.message = warnMsg;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerWarnEvent( warnMsg );
			event.fireLogLocalWarnEvent( warnMsg );

			ShadowProtectFailureHandler.markSpoolFailed( bset, resource, event, success );

			return -1;
		}

		final String[] cmd = new String[] { "wbadmin", "start", "systemstatebackup", "-backuptarget:" + file, "-quiet" };
		int retCode = 0;

		// A non-empty image folder ends the run with -1 before redirection is touched or wbadmin
		// is started.
		if ( !SysStateSupport.isImageFolderEmpty( bset, event ) )
		{
			return -1;
		}

		WindowsUtil windowsUtil = new WindowsUtil();
		boolean redirectDisabled = false;
		boolean win64 = windowsUtil.is64bitWindows();
		// On 64-bit Windows redirection is switched off for the run. The finally block re-enables
		// it only when this call reported that it was disabled.
		if ( win64 )
		{
			redirectDisabled = windowsUtil.win64FsRedirection( false );
		}

		OutputLogListener listener = new OutputLogListener( event, resource, "BS_SYSSTATE_BACKUP_OUTPUT", timestamp );
		ProcessMonitor notifier = new ProcessMonitor();
		try
		{
			notifier.addListener( listener );
			retCode = ProcessRunner.run( cmd, null, context.getHomeDir(), notifier );

		}
		catch ( IOException ie )
		{
			String msg = resource.getMessage( "BS_SYSSTATE_BACKUP_OUTPUT", ie.getMessage() );
			event.fireLogErrorEvent( msg );
			event.fireLogLocalErrorEvent( msg );

			retCode = -1;
		}
		catch ( InterruptedException ie )
		{
			// Interruption yields -3 without a log message, which lets the caller tell it apart
			// from the -1 failures.
			retCode = -3;
		}
		finally
		{
			if ( redirectDisabled )
			{
				windowsUtil.win64FsRedirection( true );
			}
			notifier.removeListener( listener );
		}

		return retCode;
	}

	/**
	 * Same checks, redirection handling and return codes as runSystemStateBackup, but the
	 * arguments come from MsWinBackupCommand built over the included paths; bkupDataIncl appears
	 * only in the start message.
	 */
	public static int runMsWinSystemBackup( final BackupSet bset, String bkupDataIncl, final String file, final AppContext context,
											String spoolDir, String success, final ObcRes resource, final BackupSetEvent event )
	{
		if ( !SysStateSupport.isSystemBackupName( bset.getBackupType() ) )
		{
			AppLog.logError( "No select MS Server System Backup", "" );
			return -1;
		}

		BackupLogEntry log = new BackupLogEntry();
		String timestamp = resource.getMessage( "BS_MSWIN_SYSTEM_BACKUP_START", bkupDataIncl );
		event.fireLogInfoEvent( timestamp );
		log.message = timestamp;
		log.detail = "";
		log.code = -1;
		event.fireLogBackupEvent( log );

		event.fireLogServerInfoEvent( timestamp );
		event.fireLogLocalInfoEvent( timestamp );

		int driveType = DriveInfo.getDriveType( DriveInfo.getDriveName( file ) );
		// destination drive type not supported
		if ( driveType == 5 )
		{
			String warnMsg = resource.getMessage( "BS_MSWIN_SYSTEM_DESTDRIVE_TYPE_NOT_SUPPORTED", file );
			event.fireLogWarnEvent( warnMsg );
			log.message = warnMsg;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerWarnEvent( warnMsg );
			event.fireLogLocalWarnEvent( warnMsg );

			ShadowProtectFailureHandler.markSpoolFailed( bset, resource, event, success );

			return -1;
		}

		// Works on a copy of the included paths, so the set's own list is not changed by the loop.
		ArrayList includedPaths = new ArrayList( bset.getIncludedPaths() );

		StringBuffer sbuf = new StringBuffer();
		boolean allCritical = false;
		String p;
		// A UNC path, one starting with two backslashes, gains a trailing separator and any other
		// path loses one. With the Windows backslash separator, "D:\" and "\\srv\share" become
		// "D:,\\srv\share\". The comma is added after the marker test, so a skipped marker leaves
		// no stray comma.
		for ( int i = 0; i < includedPaths.size(); i++ )
		{
			// "[-allCritical]" selects all critical volumes instead of a path
			p = (String)includedPaths.get( i );
			if ( "[-allCritical]".equals( p ) )
			{
				allCritical = true;
				continue;
			}

			if ( sbuf.length() > 0 )
			{
				sbuf.append( "," );
			}

			if ( p.startsWith( "\\\\" ) )
			{
				if ( !p.endsWith( File.separator ) )
				{
					p = p + File.separator;
				}
			}
			else if ( p.endsWith( File.separator ) )
			{
				p = p.substring( 0, p.length() - 1 );
			}
			sbuf.append( p );
		}
		String expr = sbuf.toString();
		int retCode = 0;

		if ( !SysStateSupport.isImageFolderEmpty( bset, event ) )
		{
			return -1;
		}

		MsWinBackupCommand bkupCmd = new MsWinBackupCommand( spoolDir, expr, file, event );
		// allCritical is true when the marker appeared anywhere in the list. buildArguments runs
		// before bkupCmd.args is handed to ProcessRunner below.
		bkupCmd.buildArguments( allCritical );

		WindowsUtil windowsUtil = new WindowsUtil();
		boolean redirectDisabled = false;
		boolean win64 = windowsUtil.is64bitWindows();
		if ( win64 )
		{
			redirectDisabled = windowsUtil.win64FsRedirection( false );
		}

		OutputLogListener listener = new OutputLogListener( event, resource, "BS_MSWIN_SYSTEM_BACKUP_OUTPUT", timestamp );
		ProcessMonitor notifier = new ProcessMonitor();
		try
		{
			notifier.addListener( listener );
			retCode = ProcessRunner.run( bkupCmd.args, null, context.getHomeDir(), notifier );
		}
		catch ( IOException ie )
		{
			String msg = resource.getMessage( "BS_MSWIN_SYSTEM_BACKUP_OUTPUT", ie.getMessage() );
			event.fireLogErrorEvent( msg );
			event.fireLogLocalErrorEvent( msg );

			retCode = -1;
		}
		catch ( InterruptedException ie )
		{
			retCode = -3;
		}
		finally
		{
			if ( redirectDisabled )
			{
				windowsUtil.win64FsRedirection( true );
			}
			notifier.removeListener( listener );
		}

		return retCode;
	}

	/**
	 * Uses the same redirection handling as the backups. No output listener is attached, the exit
	 * code is ignored and any exception is only printed, so the caller gets no result.
	 */
	public static void stopWbadminJob( AppContext context, ObcRes resource, BackupSetEvent event )
	{
		// Run the command to stop wbadmin job
		final String[] cmd = { "wbadmin", "STOP", "JOB", "-QUIET" };
		WindowsUtil windowsUtil = new WindowsUtil();
		boolean redirectDisabled = false;
		boolean win64 = windowsUtil.is64bitWindows();
		if ( win64 )
		{
			redirectDisabled = windowsUtil.win64FsRedirection( false );
		}

		try
		{
			ProcessRunner.run( cmd, null, context.getHomeDir() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if ( redirectDisabled )
			{
				windowsUtil.win64FsRedirection( true );
			}
		}
	}

	/**
	 * ShadowProtect backup
	 */
	public static int runShadowProtectBackup( BackupSet bset, String id, String tempDir, String spoolDir2, final AppContext context,
												String success, String spoolDir, final ObcRes resource, final BackupSetEvent event )
	{
		// Only this exact type string is accepted; anything else returns -1 with just an AppLog
		// error. The success argument picks the type label: DATABASE, DIFFERENTIAL and LOG map to
		// the FULL, DIFF and INCR messages, and anything else stays "unknown".
		if ( !"ShadowProtect Bare Metal".equals( bset.getBackupType() ) )
		{
			AppLog.logError( "No select ShadowProtect", "" );
			// ignore if shadow protect is not selected
			return -1;
		}

		String type = "unknown";
		if ( "DATABASE".equals( success ) )
		{
			type = resource.getMessage( "BS_SHADOW_PROTECT_TYPE_FULL" );
		}
		else if ( "DIFFERENTIAL".equals( success ) )
		{
			type = resource.getMessage( "BS_SHADOW_PROTECT_TYPE_DIFF" );
		}
		else if ( "LOG".equals( success ) )
		{
			type = resource.getMessage( "BS_SHADOW_PROTECT_TYPE_INCR" );
		}

		String timestamp = resource.getMessage( "BS_SHADOW_PROTECT_BACKUP_START_WITH_TYPE", type );
		event.fireLogInfoEvent( timestamp );
		BackupLogEntry log = new BackupLogEntry();
		log.message = timestamp;
		log.detail = "";
		log.code = -1;
		event.fireLogBackupEvent( log );

		event.fireLogServerInfoEvent( timestamp );
		event.fireLogLocalInfoEvent( timestamp );

		// failCode stays -1 unless the temp folder check below matches. Then failCode 3 and
		// extraInfo are handed to every ShadowProtectCommand built in the drive loop.
		int failCode = -1;
		String extraInfo = null;

		// 1. check whether the temp dir lies on one of the source drives
		String tempDrive = null;

		tempDrive = new File( tempDir ).getAbsolutePath().trim();

		String localDrive = null;
		for ( int i = 0; i < bset.getIncludedPaths().size(); i++ )
		{
			localDrive = (String)bset.getIncludedPaths().get( i );
			if ( localDrive.endsWith( File.separator ) )
			{
				localDrive = localDrive.substring( 0, localDrive.length() - 1 );
			}

			if ( !"DATABASE".equals( success ) ) // skipped for full backup
			{
				// A case-insensitive prefix test, so with source "C:\" trimmed to "C:" a temp dir
				// of "c:\tmp" matches. The loop stops at the first match, and for DATABASE no
				// check is made at all.
				if ( tempDrive.toUpperCase().startsWith( localDrive.toUpperCase() ) )
				{
					String warnMsg = resource.getMessage( "BS_SHADOW_PROTECT_TMP_HIT_SRCDRIVE", localDrive, tempDrive );
					event.fireLogWarnEvent( warnMsg );
					event.fireLogLocalWarnEvent( warnMsg );

					failCode = 3;
					extraInfo =
								"tmp dir hit one of srcDrive(s), the srcDrive:" + localDrive + ", tmpDir:" + tempDrive;
					break;
				}
			}
		}

		// 2. remove backup files left in the temp dir
		if ( failCode != -1 )
		{
			// Leftover files are removed only after the check matched, and only entries
			// TempFileChecker reports as backup files; other files stay.
			File tmpFile = new File( tempDir );
			File txtFiles[];
			if ( tmpFile.exists() )
			{
				txtFiles = tmpFile.listFiles();
				for ( int j = 0; j < txtFiles.length; j++ )
				{
					if ( TempFileChecker.isBackupFile( txtFiles[ j ] ) )
					{
						FileTools.deleteAll( txtFiles[ j ] );
					}
				}
			}
		}

		// Create volume shadow names for the source drives
		ShadowCopy shadowObject = null;
		// When shadow copy is supported, shadow names are requested for all source drives in one
		// call. A ShadowExpt sets shadowObject to null, and every command is then built with null.
		if ( Platform.shadowCopySupported )
		{
			shadowObject = new ShadowCopy( event );
			try
			{
				ArrayList includeList = new ArrayList();
				for ( int i = 0; i < bset.getIncludedPaths().size(); i++ )
				{
					String driveName = (String)bset.getIncludedPaths().get( i );
					if ( driveName.endsWith( File.separator ) )
					{
						driveName = driveName.substring( 0, driveName.length() - 1 );
					}
					includeList.add( driveName );
				}
				shadowObject.getVolumeShadowName( includeList, false, false );
			}
			catch ( ShadowExpt se )
			{
				shadowObject = null;
			}
		}

		int retCode = 0;
		/**
		 * One spool file is generated for each source drive.
		 */
		File file = null;
		ShadowProtectCommand command = null;
		// Each included path gets its own spool file inside tempDir, named by the drive without
		// its trailing separator and colon followed by spoolDir2, so "C:\" yields "C" plus
		// spoolDir2. An existing file is deleted and a missing parent folder is created first.
		for ( int i = 0; i < bset.getIncludedPaths().size(); i++ )
		{
			localDrive = (String)bset.getIncludedPaths().get( i );
			if ( localDrive.endsWith( File.separator ) )
			{
				localDrive = localDrive.substring( 0, localDrive.length() - 1 );
			}

			String drive = localDrive;
			if ( drive.endsWith( ":" ) )
			{
				drive = drive.substring( 0, drive.length() - 1 );
			}

			file = new File( tempDir, drive + spoolDir2 );
			if ( file.exists() )
			{
				file.delete();
			}

			File tmpFile = file.getParentFile();
			if ( !tmpFile.exists() )
			{
				FileTools.makeDirs( tmpFile, true );
			}

			command = new ShadowProtectCommand( bset,
												success,
												localDrive,
												tmpFile,
												file,
												event,
												shadowObject,
												failCode,
												extraInfo );

			// The command is analyzed and then built, and commandLine is read only after both
			// calls.
			command.analyze();
			command.buildCommand();

			OutputLogListener listener = new OutputLogListener( event, resource, "BS_SHADOW_PROTECT_BACKUP_OUTPUT", timestamp );
			ProcessMonitor notifier = new ProcessMonitor();

			try
			{
				notifier.addListener( listener );
				// Exit codes are OR-ed, so retCode is nonzero once any drive fails: codes 2 then 1
				// give 3, and any -1 sets every bit, leaving -1 for good. Later drives still run
				// after a failure.
				retCode |= ProcessRunner.run( command.commandLine, null, context.getHomeDir(), notifier );
			}
			catch ( IOException ie )
			{
				String msg = resource.getMessage( "BS_SHADOW_PROTECT_BACKUP_OUTPUT", ie.getMessage() );
				event.fireLogErrorEvent( msg );
				event.fireLogLocalErrorEvent( msg );

				retCode |= -1;
			}
			catch ( InterruptedException ie )
			{
				String msg = resource.getMessage( "BS_SHADOW_PROTECT_BACKUP_OUTPUT", ie.getMessage() );
				event.fireLogErrorEvent( msg );
				event.fireLogLocalErrorEvent( msg );

				retCode |= -1;
			}
			finally
			{
				notifier.removeListener( listener );
			}
		}

		// Release the shadow copy
		if ( shadowObject != null )
		{
			try
			{
				// The shadow copy is released once after all drives, and an exception from the
				// release is ignored so it cannot change retCode.
				shadowObject.SetBackupfinish( true );
			}
			catch ( Exception e )
			{

			}
		}

		// Only a zero result logs the end marker; any other result marks the spool as failed,
		// passing spoolDir to markSpoolFailed.
		if ( retCode == 0 )
		{
			timestamp = resource.getMessage( "BS_SHADOW_PROTECT_BACKUP_END" );
			event.fireLogInfoEvent( timestamp );
			log.message = timestamp;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );
			event.fireLogServerInfoEvent( timestamp );
			event.fireLogLocalInfoEvent( timestamp );

		}
		else
		{
			ShadowProtectFailureHandler.markSpoolFailed( bset, resource, event, spoolDir );
		}

		return retCode;
	}

	/**
	 * Use "ntbackup" utility to archive system state to file
	 */
	protected void runNtbackupSystemState( BackupSet bset, String id, String file, AppContext context )
	{
		// Proceeds when the type is "System State" or the set includes everything; otherwise it
		// returns after an AppLog error. The event field is used unchecked here, so the task must
		// have been built with an event.
		if ( !"System State".equals( bset.getBackupType() ) && !bset.isIncludeAll() )
		{
			AppLog.logError( "No select SystemState", "" );
			return;
		}
		String timestamp = resource.getMessage( "BS_SYS_STATE_BACKUP_START", id );
		event.fireLogInfoEvent( timestamp );
		BackupLogEntry log = new BackupLogEntry();
		log.message = timestamp;
		log.detail = "";
		log.code = -1;
		event.fireLogBackupEvent( log );

		event.fireLogServerInfoEvent( timestamp );
		event.fireLogLocalInfoEvent( timestamp );
		// When none of isWindows, isNix and isMac holds, a warning goes to every channel and no
		// backup is run.
		if ( !Platform.isWindows && !Platform.isNix && !Platform.isMac )
		{
			String warnMsg = resource.getMessage( "BS_NO_SYS_STATE_PLATFORM" );
			event.fireLogWarnEvent( warnMsg );
			log.message = warnMsg;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerWarnEvent( warnMsg );
			event.fireLogLocalWarnEvent( warnMsg );

			return;
		}

		// remove any previous output file
		File fileObj = new File( file );
		if ( fileObj.exists() )
		{
			fileObj.delete();
		}
		// A missing parent folder is created so ntbackup has a place to write the file.
		File tmpFile = fileObj.getParentFile();
		if ( !tmpFile.exists() )
		{
			FileTools.makeDirs( tmpFile, true );
		}

		final String[] cmd = new String[] { "ntbackup", "backup", "systemstate", "/F", file };
		OutputLogListener listener = new OutputLogListener( event, resource, "BS_SYS_STATE_BACKUP_OUTPUT", timestamp );
		ProcessMonitor notifier = new ProcessMonitor();

		try
		{
			notifier.addListener( listener );
			// The exit code is ignored. Instead an output smaller than 1 MiB (1,048,576 bytes)
			// raises a warning, and that includes a missing file, whose length is 0.
			ProcessRunner.run( cmd, null, context.getHomeDir(), notifier );

			if ( fileObj.length() < 1024 * 1024 )
			{
				String failure = resource.getMessage( "BS_SYS_STATE_BACKUP_INTERNAL_ERROR_OUTPUT", id );
				event.fireLogWarnEvent( failure );
				event.fireLogLocalWarnEvent( failure );
			}
		}
		catch ( IOException ie )
		{
			String msg = resource.getMessage( "BS_SYS_STATE_BACKUP_OUTPUT", ie.getMessage() );
			event.fireLogErrorEvent( msg );
			event.fireLogLocalErrorEvent( msg );

			// Returning from a catch still runs finally, so the end marker is logged after an
			// error too.
			return;
		}
		catch ( InterruptedException ie )
		{
			String msg = resource.getMessage( "BS_SYS_STATE_BACKUP_OUTPUT", ie.getMessage() );
			event.fireLogErrorEvent( msg );
			event.fireLogLocalErrorEvent( msg );

			return;
		}
		finally
		{
			notifier.removeListener( listener );

			timestamp = resource.getMessage( "BS_SYS_STATE_BACKUP_END" );
			event.fireLogInfoEvent( timestamp );
			log.message = timestamp;
			log.detail = "";
			log.code = -1;
			event.fireLogBackupEvent( log );

			event.fireLogServerInfoEvent( timestamp );
			event.fireLogLocalInfoEvent( timestamp );
		}
	}

	/**
	 * Create the output folder and save the backup set list to the output file
	 */
	protected void prepareOutputFile( AppContext context ) throws IOException
	{
		// A missing parent folder is created first when the file names one. An IOException from
		// saving the list reaches the caller.
		File file = context.getProfileSysFile();

		File dir = file.getParentFile();
		if ( dir != null && !dir.exists() )
		{
			FileTools.makeDirs( dir, true );
		}

		context.getBackupSetList().saveFile( file );
	}

	/**
	 * Return the file with the given name in the backup set's IPC folder
	 */
	protected File getDestinationFile( AppContext context, BackupSet bset, String filename )
	{
		// The result depends only on the set's IPC folder and the name; nothing is created or
		// checked.
		File folder = bset.getIpcDir();
		return new File( folder, filename );
	}

	/**
	 * Append the contents to the destination file
	 */
	protected synchronized void appendToFile( File folder, String filename, String contents )
	{
		// The method is synchronized on this task, so two appends through the same task cannot
		// interleave; separate task objects do not block each other.
		if ( !folder.exists() )
		{
			FileTools.makeDirs( folder, true );
		}
		File file = new File( folder, filename );

		long timeout = 60000;
		long start = System.currentTimeMillis();
		// Waits about 60 seconds for the file to exist, calling createNewFile and then sleeping 10
		// seconds on each pass; a failed create is printed and retried. After the timeout the
		// append below is attempted anyway.
		while ( !file.exists() && ( System.currentTimeMillis() - start ) <= timeout )
		{
			try
			{
				file.createNewFile();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}

			Sleeper sleeper = new Sleeper();
			sleeper.sleep( 10 * 1000 );
		}

		try
		{
			// Opens in append mode and writes the contents as UTF-8 bytes. The modified time is
			// then set explicitly, and any failure is printed and also sent as a server error
			// event when an event is present.
			OutputStream outStream = new FileOutputStream( file, true );
			try
			{
				outStream.write( contents.getBytes( "UTF8" ) );
			}
			finally
			{
				outStream.close();
			}
			file.setLastModified( System.currentTimeMillis() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			if ( event != null )
			{
				event.fireLogServerErrorEvent( e.getMessage() );
			}
		}
	}

	/**
	 * Enable restore privileges on Windows if Platform type is Windows
	 */
	protected void enableRestorePrivilegeIfNeeded()
	{
		// context is read only after the Windows flag test passes, and on Windows it must not be
		// null.
		if ( WindowsUtil.isWindows && context.isRestorePrivilegeEnabled() )
		{
			new WindowsUtil().enableRestorePrivilege();
		}
	}

	/**
	 * Delete the running file of a running temp folder
	 */
	protected static boolean deleteTempFolder( final TempFolder tempFolder, final Callback callback )
	{
		// Acts only on a non-null, running folder and returns false otherwise. Any Throwable from
		// reading or reporting the status is swallowed, so the deletion still happens.
		if ( tempFolder != null && tempFolder.isRunning() )
		{
			try
			{
				callback.onStatus( tempFolder.readRunningStatus() );
			}
			catch ( Throwable t )
			{
			}

			File folder = tempFolder.getRunningFile();
			FileTools.deleteAll( folder );

			Sleeper sleeper = new Sleeper();
			// The removal check runs 10 seconds after the delete call, and its result is returned
			// as is.
			sleeper.sleep( 10 * 1000 );

			boolean flag = FileTools.isRemoved( folder );
			if ( !flag )
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reduce a UNC path to its \\server\share part
	 */
	protected String normalizeUncPath( String s )
	{
		String value = s;
		// Only paths starting with two backslashes are changed. Splitting on a backslash must
		// yield at least four items, and items 2 and 3 are joined after a leading double backslash
		// with File.separator; fewer items return the input unchanged.
		if ( s.startsWith( "\\\\" ) )
		{
			String[] items = StringTools.split( s, "\\" );
			if ( items.length >= 4 )
			{
				value = "\\\\" + items[ 2 ] + File.separator + items[ 3 ];
			}
		}

		return value;
	}

}
