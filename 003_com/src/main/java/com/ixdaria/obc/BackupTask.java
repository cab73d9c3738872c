/*
 * Serves as the shared base for runnable backup jobs: a subclass supplies run(), and these helpers
 * run user pre- and post-commands, write the per-user backup-set list files, launch Windows
 * imaging and system-state tools, and build IPC file paths. The command and list-file helpers
 * check the BackupSetEvent field for null before firing log events. The static Windows runners
 * take their own messages and event and call them with no null checks. Each external process run
 * attaches a log listener to a fresh BackupEventDispatcher2 and detaches it in a finally block.
 * The wbadmin helpers also switch off 64-bit file-system redirection around the process call and
 * restore it afterwards.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Subclasses implement run() and are built from a BackupContext, whose platform utilities are
 * cached in the protected fields so subclass code can reach them directly.
 */
public abstract class BackupTask
    implements Runnable
{
    /**
     * Read once when the class loads; it is null when the property is not set.
     */
    public static final String debugProperty = System.getProperty( "com.ixdaria.obc.core.rpc.SendRequestHandler.debug" );

    /**
     * True only for the text "true" in any letter case; an unset property gives false, because
     * equalsIgnoreCase on the literal returns false for null.
     */
    public static final boolean debugEnabled = "true".equalsIgnoreCase( debugProperty );

    /**
     * 3,600,000 ms, which is 60 minutes.
     */
    private final long timeoutMillis = 3600000L;

    /**
     * Message lookup taken from BackupContext at construction; every log text in this class is
     * fetched from it by key.
     */
    protected ObcRes messages = BackupContext.getObcRes();

    /**
     * Stays null when the one-argument constructor is used, so the guarded helpers then run
     * without emitting any log events.
     */
    protected BackupSetEvent event = null;

    protected BackupContext context = null;

    /**
     * These three platform helpers are copied from the context at construction and all stay null
     * when the context is null.
     */
    protected WindowsUtil windowsUtil = null;

    protected MacUtil macUtil = null;

    protected NixUtil nixUtil = null;

    public abstract void run();

    /**
     * Passes a null event, so log output from the guarded helpers is suppressed for this instance.
     */
    public BackupTask( BackupContext context )
    {
        this( context, null );
    }

    /**
     * A null context is tolerated here, but the context-based helpers below dereference the
     * context they are given.
     */
    public BackupTask( BackupContext context, BackupSetEvent event )
    {
        this.event = event;
        this.context = context;
        this.windowsUtil = ( this.context == null ? null : this.context.getWindowsUtil() );
        this.macUtil = ( this.context == null ? null : this.context.getMacUtil() );
        this.nixUtil = ( this.context == null ? null : this.context.getNixUtil() );
    }

    /**
     * Does something only on NT-family Windows, where it asks a new WindowsUtil to enable the
     * backup privilege; on any other system the call has no effect.
     */
    public final void enableBackupPrivilege2( BackupSet backupSet )
    {
        // only on Windows NT or later
        if ( SystemEnvironment.IS_WINDOWS_NT_OR_LATER )
        {
            WindowsUtil util = new WindowsUtil();
            util.enableBackupPrivilege();
        }
    }

    public static final String currentTimestamp()
    {
        // Uses the current local time and hyphen separators only, from year down to second, so
        // equal-length stamps sort chronologically as plain text.
        return ( DateUtil.format( Calendar.getInstance().getTime(), "yyyy-MM-dd-HH-mm-ss" ) );
    }

    /**
     * Wraps the command run with a start and a stop message. Each message goes to four channels:
     * general info, local info, a backup-log row with an empty value and index -1, and server
     * info. With a null event the commands still run, just silently.
     */
    protected final void runPreCommands( ArrayList commands )
    {
        String startMsg = messages.getMessage( "BS_PRECMD_START" );
        if ( event != null )
        {
            event.fireLogInfoEvent( startMsg );
            event.fireLogLocalInfoEvent( startMsg );
            // A new entry is built for each message, so the start and stop rows are separate
            // objects.
            KeyValueEntry entry = new KeyValueEntry();
            entry.key = startMsg;
            entry.value = "";
            entry.index = -1;
            event.fireLogBackupEvent( entry );
            event.fireLogServerInfoEvent( startMsg );
        }

        // A failure inside a single command is logged within runCommands and does not end the
        // loop, so the stop message still follows such failures.
        runCommands( commands );

        String stopMsg = messages.getMessage( "BS_PRECMD_STOP" );
        if ( event != null )
        {
            event.fireLogInfoEvent( stopMsg );
            event.fireLogLocalInfoEvent( stopMsg );
            KeyValueEntry entry = new KeyValueEntry();
            entry.key = stopMsg;
            entry.value = "";
            entry.index = -1;
            event.fireLogBackupEvent( entry );
            event.fireLogServerInfoEvent( stopMsg );
        }
    }

    /**
     * Follows the same start, run, stop sequence as runPreCommands, using the post-command message
     * keys.
     */
    protected final void runPostCommands( ArrayList commands )
    {
        String startMsg = messages.getMessage( "BS_POSTCMD_START" );
        if ( event != null )
        {
            event.fireLogInfoEvent( startMsg );
            event.fireLogLocalInfoEvent( startMsg );
            KeyValueEntry entry = new KeyValueEntry();
            entry.key = startMsg;
            entry.value = "";
            entry.index = -1;
            event.fireLogBackupEvent( entry );
            event.fireLogServerInfoEvent( startMsg );
        }

        runCommands( commands );

        String stopMsg = messages.getMessage( "BS_POSTCMD_STOP" );
        if ( event != null )
        {
            event.fireLogInfoEvent( stopMsg );
            event.fireLogLocalInfoEvent( stopMsg );
            KeyValueEntry entry = new KeyValueEntry();
            entry.key = stopMsg;
            entry.value = "";
            entry.index = -1;
            event.fireLogBackupEvent( entry );
            event.fireLogServerInfoEvent( stopMsg );
        }
    }

    /**
     * Runs the commands in list order, one at a time. The cast to Command sits outside the try
     * block, so a non-Command element ends the whole loop with an exception instead of being
     * skipped.
     */
    private final void runCommands( ArrayList commands )
    {
        String template = "[{0}][{1}] {2}";
        String arg;
        String action;
        String work_dir;

        // Checking commands for null in the loop condition makes a null list behave like an empty
        // one.
        for ( int i = 0; commands != null && i < commands.size(); i++ )
        {
            Command command = (Command)commands.get( i );
            arg = command.getArgument();
            action = command.getAction();
            // The command's target serves as its working directory.
            work_dir = command.getTarget();
            try
            {
                runCommand( arg, action, work_dir );
            }
            catch ( Exception e )
            {
                // For example, argument "db", action "stop.bat" and error text "not found" produce
                // "[db][stop.bat] not found". A null error text is formatted as the word null.
                String message = MessageFormat.format( template, arg, action, e.getMessage() );
                if ( event != null )
                {
                    event.fireLogErrorEvent( new Exception( message ) );
                }
                continue;
            }
        }
    }

    /**
     * Announces the command and then runs the action string as a command line. Output is routed
     * through a PrefixedLogListener keyed by the argument. IOException and InterruptedException
     * pass up to runCommands, which logs them and moves on to the next command.
     */
    private final void runCommand( String argument, String action, String work_dir )
        throws IOException,
        InterruptedException
    {
        String template = "[{0}] {1}";
        // For example, argument "db" and action "stop.bat" give "[db] stop.bat".
        String message = MessageFormat.format( template, argument, action );
        if ( event != null )
        {
            event.fireLogInfoEvent( message );
        }
        if ( event != null )
        {
            event.fireLogServerInfoEvent( message );
        }
        PrefixedLogListener listener = new PrefixedLogListener( this, argument );
        BackupEventDispatcher2 dispatcher = new BackupEventDispatcher2();
        dispatcher.addListener( listener );
        try
        {
            // A null target makes the File constructor throw NullPointerException; runCommands
            // then logs it like any other command failure.
            File working_dir = new File( work_dir );
            if ( !working_dir.exists() )
            {
                // Only an existing directory is handed to ProcessRunner; a missing one is passed
                // as null.
                working_dir = null;
            }
            ProcessRunner.runCommandLine( action, null, working_dir, dispatcher );
        }
        finally
        {
            // The listener is removed even when the process fails to start, so each dispatcher
            // holds it only for this one run.
            dispatcher.removeListener( listener );
        }
    }

    /**
     * Rewrites the backup-set list file with one id=name line per set, in profile order. A null
     * list returns before the file is opened, which leaves any earlier file untouched. An empty
     * list truncates the file to empty. IOException passes to the caller, and the writer is closed
     * in the finally block.
     */
    protected final void writeBackupSetList( BackupContext context )
        throws IOException
    {
        ArrayList backupSetList = context.getUserProfile().getBackupSetList();
        if ( backupSetList == null )
        {
            return;
        }
        File backupSetFile = context.getBackupSetListFile();
        BufferedWriter writer = new BufferedWriter( new FileWriter( backupSetFile ) );
        try
        {
            for ( int i = 0; i < backupSetList.size(); i++ )
            {
                BackupSet backupSet = (BackupSet)backupSetList.get( i );
                writer.write( backupSet.getId() );
                writer.write( "=" );
                writer.write( backupSet.getName() );
                writer.newLine();
            }
        }
        finally
        {
            writer.close();
        }
    }

    // write the logout bset to "LogoutBset.ini"
    protected final void writeLogoutBsetFile( BackupContext context )
    {
        // The ini file sits in the parent directory of the user's config file. This lookup is
        // outside the try block, so a null anywhere in the chain reaches the caller instead of
        // being logged.
        String userhome = context.getUserConfig().getConfigFile().getParentFile().getAbsolutePath();
        File logoutbsetFile = new File( userhome, "LogoutBset.ini" );
        try
        {
            // The file is created even when it is about to be deleted below. Creation and write
            // errors are caught at the end and reported, never rethrown.
            if ( !logoutbsetFile.exists() )
            {
                logoutbsetFile.createNewFile();
            }
            if ( context.getUserProfile().hasLogoutBackup() ) // only write for user with logout backup
            {
                ArrayList backupSetList = context.getUserProfile().getBackupSetList();
                // FileWriter truncates the file, so it ends up holding one id,type,name line per
                // logout-enabled set in list order. If no set is enabled, the file is left empty.
                BufferedWriter writer = new BufferedWriter( new FileWriter( logoutbsetFile ) );

                try
                {
                    for ( int i = 0; i < backupSetList.size(); i++ )
                    {
                        BackupSet curbset = (BackupSet)backupSetList.get( i );
                        if ( curbset.isLogoutBackup() )
                        {
                            String bsid = curbset.getId();
                            String bsname = curbset.getName();
                            String bstype = curbset.getType();
                            writer.write( bsid );
                            writer.write( "," );
                            writer.write( bstype );
                            writer.write( "," );
                            writer.write( bsname );
                            writer.newLine();
                        }
                    }

                }
                finally
                {
                    writer.close();
                }
            }
            else
            {
                // A user with no logout backup has the file removed, which undoes the creation
                // above when the file was new.
                FileUtil.delete( logoutbsetFile );
            }
        }
        catch ( Exception e )
        {
            // Only the exception's message is reported; with a null event the error is dropped
            // entirely.
            if ( event != null )
            {
                event.fireLogErrorEvent( e.getMessage() );
            }
        }
    }

    // write the offline bset to "OfflineBset.ini"
    protected final void writeOfflineBsetFile( BackupContext context )
    {
        // Uses the same location rule and the same create, then write or delete flow as the logout
        // file, but with eight comma-separated fields per offline-enabled set.
        String userhome = context.getUserConfig().getConfigFile().getParentFile().getAbsolutePath();
        File offlinebsetFile = new File( userhome, "OfflineBset.ini" );
        try
        {
            if ( !offlinebsetFile.exists() )
            {
                offlinebsetFile.createNewFile();
            }

            if ( context.getUserProfile().hasOfflineBackup() ) // only write for user with offline backup
            {
                ArrayList backupSetList = context.getUserProfile().getBackupSetList();
                BufferedWriter writer = new BufferedWriter( new FileWriter( offlinebsetFile ) );

                try
                {
                    for ( int i = 0; i < backupSetList.size(); i++ )
                    {
                        BackupSet curbset = (BackupSet)backupSetList.get( i );
                        if ( curbset.isOfflineBackup() )
                        {
                            String bsid = curbset.getId();
                            String bsname = curbset.getName();
                            String bstype = curbset.getType();
                            long last_backup_start_time = curbset.getLastBackupStartTime();
                            // The offline period is converted to milliseconds. For example, 2 days
                            // and 5 hours gives (2 * 24 + 5) = 53 hours, and 53 * 3,600,000 =
                            // 190,800,000 ms.
                            long offlinetime = ( 1000L * 60 * 60 ) * ( curbset.getOfflineDays() * 24 + curbset.getOfflineHours() );

                            writer.write( bsid );
                            writer.write( "," );
                            writer.write( bstype );
                            writer.write( "," );
                            writer.write( Long.toString( offlinetime ) ); // in milliseconds
                            writer.write( "," );
                            writer.write( Long.toString( last_backup_start_time ) ); // in milliseconds
                            writer.write( "," );
                            // The raw start-time field above still holds 0; only this
                            // human-readable column changes for a set that has never run.
                            if ( last_backup_start_time == 0 )
                            {
                                writer.write( " - " ); // if not run , show '-'
                            }
                            else
                            {
                                // Human-readable copy of the same start time, to the minute.
                                writer.write( DateUtil.format( new Date( last_backup_start_time ), "yyyy-MM-dd HH:mm" ) );
                            }
                            writer.write( "," );
                            // Reports whether the user config holds an entry for this set id.
                            writer.write( ( context.getUserConfig().containsBackupSet( bsid ) ? "Y" : "N" ) ); // Y - Yes , N - No
                            writer.write( "," );
                            writer.write( ( curbset.isOfflineNotificationEnabled() ? "Y" : "N" ) );
                            writer.write( "," );
                            // The name is written last, so a comma inside it cannot shift the
                            // seven fields that come before it.
                            writer.write( bsname );
                            writer.newLine();
                        }
                    }

                }
                finally
                {
                    writer.close();
                }
            }
            else
            {
                FileUtil.delete( offlinebsetFile );
            }
        }
        catch ( Exception e )
        {
            if ( event != null )
            {
                event.fireLogErrorEvent( e.getMessage() );
            }
        }
    }

    // returns -3 if the backup process is interrupted
    public static final int runWbadminSystemState( BackupSet backupSet, String sysfilename, String destination_dir,
                                                   BackupContext context, String errorcode, String remark,
                                                   ObcRes messages, BackupSetEvent event )
    {
        // Returns -1 with only a debug line, and fires no events, when MswinSystemBackup does not
        // accept the sub-type as a system-state one.
        if ( !MswinSystemBackup.isSystemBackupSetName( backupSet.getSubType() ) )
        {
            IdMapping.debug( "No select MS Server 2008 Backup / MS 2008 sysstate", "" );
            return -1;
        }
        // Stays -1 for every early exit and for an IOException from the process. Otherwise it
        // takes the process result, or -3 on interruption.
        int retcode = -1;
        KeyValueEntry backupEvent = new KeyValueEntry();

        // print wbadmin system state backup start message
        String BACKUP_BEGIN_MESSAGE = messages.getMessage( "BS_SYS_STATE_BACKUP_START", sysfilename );
        // messages and event are used with no null checks in this method, so callers must pass
        // both.
        event.fireLogInfoEvent( BACKUP_BEGIN_MESSAGE );
        backupEvent.key = BACKUP_BEGIN_MESSAGE;
        backupEvent.value = "";
        backupEvent.index = -1;
        event.fireLogBackupEvent( backupEvent );
        event.fireLogServerInfoEvent( BACKUP_BEGIN_MESSAGE );
        event.fireLogLocalInfoEvent( BACKUP_BEGIN_MESSAGE );

        // reject an unsupported destination drive type
        String unc = DriveUtil.getUNC( destination_dir );
        int driveType = DriveUtil.getDriveType( unc );
        // Drive type 5 is refused: the set is marked failed in the spool and -1 is returned before
        // wbadmin runs.
        if ( driveType == 5 )
        {
            String msg = messages.getMessage( "BS_SYSSTATE_DESTDRIVE_TYPE_NOT_SUPPORTED", unc );

            event.fireLogWarnEvent( msg );
            backupEvent.key = msg;
            backupEvent.value = "";
            backupEvent.index = -1;
            event.fireLogBackupEvent( backupEvent );
            event.fireLogServerWarnEvent( msg );
            event.fireLogLocalWarnEvent( msg );

            BackupJobRunnable.markSpoolFailed( backupSet, messages, event, remark );

            return retcode;
        }

        // The command is wbadmin start systemstatebackup -backuptarget:<unc> -quiet, with each
        // token as its own array element.
        String[] arguments = new String[5];
        arguments[0] = "wbadmin";
        arguments[1] = "start";
        arguments[2] = "systemstatebackup";
        arguments[3] = "-backuptarget:" + unc;
        arguments[4] = "-quiet";

        // A destination that is not reported empty ends the run with -1; this method fires no
        // event for that case.
        boolean isdestinationwasempty = MswinSystemBackup.isDestinationEmpty( backupSet, event );

        if ( !isdestinationwasempty )
        {
            return retcode;
        }
        // On 64-bit Windows, file-system redirection is switched off for the process run. It is
        // switched back on in the finally block only when this call returned true.
        WindowsUtil win = new WindowsUtil();
        boolean is64bit = win.is64bitWindows();
        boolean isFsRedirected = false;
        if ( is64bit )
        {
            isFsRedirected = win.win64FsRedirection( false );
        }
        // Process output is reported under the BS_SYSSTATE_BACKUP_OUTPUT message key.
        BackupSetMessageLogger listener =
            new BackupSetMessageLogger( event, messages, "BS_SYSSTATE_BACKUP_OUTPUT" );

        BackupEventDispatcher2 dispatcher = new BackupEventDispatcher2();
        try
        {
            dispatcher.addListener( listener );
            // The working directory is the context's home directory, and the returned value
            // becomes this method's result.
            retcode = ProcessRunner.runAndWait( arguments, null, context.getHomeDir(), dispatcher );
        }
        catch ( IOException e )
        {

            String msg = messages.getMessage( "BS_SYSSTATE_BACKUP_OUTPUT", e.getMessage() );
            event.fireLogErrorEvent( msg );
            event.fireLogLocalErrorEvent( msg );
        }
        catch ( InterruptedException e )
        {
            // -3 tells the caller the run was interrupted; no event is fired for it.
            retcode = -3;
        }
        finally
        {
            if ( isFsRedirected )
            {
                win.win64FsRedirection( true );
            }
            // The listener is detached after redirection has been restored, whether the run
            // succeeded, failed or was interrupted.
            dispatcher.removeListener( listener );
        }
        return retcode;
    }

    /**
     * Follows the same flow as runWbadminSystemState, but for a full system backup. It validates
     * and joins the source list, and WbadminBackupCommand builds the wbadmin arguments. It returns
     * -1 for a wrong sub-type, a refused drive, a missing system drive, a non-empty destination or
     * an IOException; -3 when interrupted; and otherwise the process result.
     */
    public static final int runMsWinSystemBackup( BackupSet backupSet, String sysfilename,
                                                  String destination_dir, BackupContext context,
                                                  String errorcode, String remark, ObcRes messages,
                                                  BackupSetEvent event )
    {
        if ( !MswinSystemBackup.isSystemBackupName( backupSet.getSubType() ) )
        {
            IdMapping.debug( "No select MS Server System Backup", "" );
            return -1;
        }
        int retcode = -1;
        KeyValueEntry backupEvent = new KeyValueEntry();

        // print wbadmin system backup start message
        String BACKUP_BEGIN_MESSAGE = messages.getMessage( "BS_MSWIN_SYSTEM_BACKUP_START", sysfilename );
        event.fireLogInfoEvent( BACKUP_BEGIN_MESSAGE );
        backupEvent.key = BACKUP_BEGIN_MESSAGE;
        backupEvent.value = "";
        backupEvent.index = -1;
        event.fireLogBackupEvent( backupEvent );
        event.fireLogServerInfoEvent( BACKUP_BEGIN_MESSAGE );
        event.fireLogLocalInfoEvent( BACKUP_BEGIN_MESSAGE );

        // reject an unsupported destination drive type
        String unc = DriveUtil.getUNC( destination_dir );
        int driveType = DriveUtil.getDriveType( unc );
        if ( driveType == 5 )
        {
            String msg = messages.getMessage( "BS_MSWIN_SYSTEM_DESTDRIVE_TYPE_NOT_SUPPORTED", unc );
            event.fireLogWarnEvent( msg );
            backupEvent.key = msg;
            backupEvent.value = "";
            backupEvent.index = -1;
            event.fireLogBackupEvent( backupEvent );
            event.fireLogServerWarnEvent( msg );
            event.fireLogLocalWarnEvent( msg );

            BackupJobRunnable.markSpoolFailed( backupSet, messages, event, remark );

            return retcode;
        }

        List _sourcelist = backupSet.getSourceList();

        StringBuffer sourcestr = new StringBuffer();

        // On Vista and Windows 7, a source such as "c:\" passes after trimming and upper-casing. A
        // list holding only "D:\", or an empty list, fails the run with a spool failure.
        if ( SystemEnvironment.IS_WINDOWS_VISTA || SystemEnvironment.IS_WINDOWS_7 )
        {
            // the system drive (C) must be among the selected sources
            boolean ischecking = false;
            for ( int i = 0; i < _sourcelist.size(); i++ )
            {
                if ( ( (String)_sourcelist.get( i ) ).toUpperCase().trim().startsWith( "C" ) )
                {
                    ischecking = true;
                    break;
                }
            }

            if ( ischecking == false )
            {
                String msg = messages.getMessage( "BS_MSWIN_SYSTEN_BACKUP_SYSDRIVE_NOT_SELECTED" );
                event.fireLogWarnEvent( msg );
                backupEvent.key = msg;
                backupEvent.value = "";
                backupEvent.index = -1;
                event.fireLogBackupEvent( backupEvent );
                event.fireLogServerWarnEvent( msg );
                event.fireLogLocalWarnEvent( msg );

                BackupJobRunnable.markSpoolFailed( backupSet, messages, event, remark );

                return retcode;
            }
        }

        // Joins the sources with commas after dropping one trailing separator from each. On
        // Windows, ["C:\", "D:\data"] becomes "C:,D:\data".
        for ( int i = 0; i < _sourcelist.size(); i++ )
        {
            if ( i > 0 )
            {
                sourcestr.append( "," );
            }
            String source = (String)_sourcelist.get( i );
            if ( source.endsWith( File.separator ) )
            {
                source = source.substring( 0, source.length() - 1 );
            }
            sourcestr.append( source );
        }

        String _source = sourcestr.toString();
        // The emptiness check happens only after the sources have passed validation, so a missing
        // system drive is reported first.
        boolean isdestinationwasempty = MswinSystemBackup.isDestinationEmpty( backupSet, event );

        if ( !isdestinationwasempty )
        {
            return retcode;
        }

        // The public arguments array is read only after buildCommand has run on this builder.
        WbadminBackupCommand biuilder = new WbadminBackupCommand( backupSet, errorcode, _source, unc, event );
        biuilder.buildCommand();

        String[] arguments = biuilder.arguments;

        WindowsUtil win = new WindowsUtil();
        boolean is64bit = win.is64bitWindows();
        boolean isFsRedirected = false;
        if ( is64bit )
        {
            isFsRedirected = win.win64FsRedirection( false );
        }

        BackupSetMessageLogger listener =
            new BackupSetMessageLogger( event, messages, "BS_MSWIN_SYSTEM_BACKUP_OUTPUT" );

        BackupEventDispatcher2 dispatcher = new BackupEventDispatcher2();
        try
        {
            dispatcher.addListener( listener );
            retcode = ProcessRunner.runAndWait( arguments, null, context.getHomeDir(), dispatcher );
        }
        catch ( IOException e )
        {

            String msg = messages.getMessage( "BS_MSWIN_SYSTEM_BACKUP_OUTPUT", e.getMessage() );
            event.fireLogErrorEvent( msg );
            event.fireLogLocalErrorEvent( msg );
        }
        catch ( InterruptedException e )
        {
            retcode = -3;
        }
        finally
        {
            if ( isFsRedirected )
            {
                win.win64FsRedirection( true );
            }
            dispatcher.removeListener( listener );
        }
        return retcode;
    }

    /**
     * Runs wbadmin STOP JOB -QUIET from the home directory, with redirection handled as in the
     * backup runners. Any failure is only printed to standard error and is neither reported as an
     * event nor rethrown.
     */
    public static final void stopBackupJob( BackupContext context, ObcRes messages, BackupSetEvent event )
    {
        String[] arguments = new String[4];
        arguments[0] = "wbadmin";
        arguments[1] = "STOP";
        arguments[2] = "JOB";
        arguments[3] = "-QUIET";

        WindowsUtil win = new WindowsUtil();
        boolean is64bit = win.is64bitWindows();
        boolean isFsRedirected = false;
        if ( is64bit )
        {
            isFsRedirected = win.win64FsRedirection( false );
        }

        try
        {
            // stop the running wbadmin backup job
            ProcessRunner.run( arguments, null, context.getHomeDir() );

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( isFsRedirected )
            {
                win.win64FsRedirection( true );
            }
        }

    }

    /**
     * Images each source volume into destination_dir, one ShadowProtect process per volume.
     * Returns -1 for a wrong sub-type or an unsupported platform. Otherwise it returns the bitwise
     * OR of the per-volume results: results 0, 2 and 1 give 3, and any -1 makes the total -1
     * because -1 has every bit set.
     */
    public static final int runShadowProtectBackup( BackupSet backupSet, String sysfilename, String destination_dir,
                                                    String extn, BackupContext context, String errorcode,
                                                    String remark, ObcRes messages, BackupSetEvent event )
    {
        if ( !"ShadowProtect Bare Metal".equals( backupSet.getSubType() ) )
        {
            IdMapping.debug( "No select ShadowProtect", "" );
            return -1;
        }
        // Starts at 0 because the per-volume results are OR-ed into it, so it stays 0 only when
        // every volume returns 0.
        int retcode = 0;
        int tmpret = 0;
        KeyValueEntry backupEvent = new KeyValueEntry();

        // print shadow protect backup start message
        String BACKUP_BEGIN_MESSAGE = messages.getMessage( "BS_SHADOW_PROTECT_BACKUP_START", sysfilename );
        event.fireLogInfoEvent( BACKUP_BEGIN_MESSAGE );
        backupEvent.key = BACKUP_BEGIN_MESSAGE;
        backupEvent.value = "";
        backupEvent.index = -1;
        event.fireLogBackupEvent( backupEvent );
        event.fireLogServerInfoEvent( BACKUP_BEGIN_MESSAGE );
        event.fireLogLocalInfoEvent( BACKUP_BEGIN_MESSAGE );

        // Non-Windows systems and the 9x/ME family are refused, and the failure is reported
        // through BackupImageTask.
        if ( !SystemEnvironment.IS_WINDOWS || SystemEnvironment.IS_WINDOWS_95 ||
             SystemEnvironment.IS_WINDOWS_98 || SystemEnvironment.IS_WINDOWS_9X ||
             SystemEnvironment.IS_WINDOWS_ME )
        {
            String msg = messages.getMessage( "BS_SHADOW_PROTECT_NO_PLATFORM" );
            event.fireLogWarnEvent( msg );
            backupEvent.key = msg;
            backupEvent.value = "";
            backupEvent.index = -1;
            event.fireLogBackupEvent( backupEvent );
            event.fireLogServerWarnEvent( msg );
            event.fireLogLocalWarnEvent( msg );
            BackupImageTask.reportImageFailure( backupSet, messages, event, remark );
            return -1;
        }
        // On XP or later, one ShadowCopy is prepared for all volumes at once and shared by every
        // volume command. If setup throws ShadowExpt, scopy becomes null and the volumes are
        // imaged with a null ShadowCopy.
        ShadowCopy scopy = null;
        if ( SystemEnvironment.IS_WINDOWS_XP_OR_LATER )
        {
            scopy = new ShadowCopy( event );
            try
            {
                java.util.ArrayList volume = new java.util.ArrayList();
                String destpath = new File( destination_dir ).getAbsolutePath();
                for ( int volcount = 0; volcount < backupSet.getSourceList().size(); volcount++ )
                {
                    String vol = (String)backupSet.getSourceList().get( volcount );

                    if ( vol.endsWith( File.separator ) )
                    {
                        vol = vol.substring( 0, vol.length() - 1 );
                    }
                    volume.add( vol );

                    // Warns without stopping when the destination path begins with a source
                    // volume, ignoring case. For example, source "C:" and destination
                    // "C:\temp\img" trigger the warning.
                    if ( destpath.toUpperCase().startsWith( vol.toUpperCase() ) )
                    {
                        String warn_msg = messages.getMessage( "BS_SHADOW_PROTECT_SRC_TMP_SAME_DRIVE",
                                                               vol, destpath );
                        event.fireLogWarnEvent( warn_msg );
                        event.fireLogLocalWarnEvent( warn_msg );
                    }
                }
                scopy.getVolumeShadowName( volume, false, false );
            }
            catch ( ShadowExpt e )
            {
                scopy = null;
            }

        }

        // A failing volume does not stop the loop; every source is attempted and its result OR-ed
        // in.
        for ( int count = 0; count < backupSet.getSourceList().size(); count++ )
        {
            String _source = (String)backupSet.getSourceList().get( count );
            if ( _source.endsWith( File.separator ) )
            {
                _source = _source.substring( 0, _source.length() - 1 );
            }

            // the target file name drops a trailing drive colon
            String target_file = new String( ( _source.endsWith( ":" )
                ? _source.substring( 0, _source.length() - 1 ) : _source ) + extn );

            // With extn ".img", source "C:\" becomes "C:", then "C", and the image is written to
            // "C.img" under destination_dir.
            File destfile = new File( destination_dir, target_file );
            // Any image left from an earlier run is deleted first; the result of the delete is not
            // checked.
            if ( destfile.exists() )
            {
                destfile.delete();
            }
            File targetfolder = destfile.getParentFile();

            if ( !targetfolder.exists() )
            {
                FileUtil.mkdirs( targetfolder, true );
            }

            BackupVolumeSet spBackupCommand = new BackupVolumeSet( backupSet, errorcode, _source, targetfolder,
                                                                   destfile, event, scopy );

            // prepare and then buildCommand must both run before commandLine is read.
            spBackupCommand.prepare();
            spBackupCommand.buildCommand();
            BackupSetMessageLogger listener =
                new BackupSetMessageLogger( event, messages, "BS_SHADOW_PROTECT_BACKUP_OUTPUT" );
            BackupEventDispatcher2 dispatcher = new BackupEventDispatcher2();
            try
            {
                dispatcher.addListener( listener );
                tmpret = ProcessRunner.runAndWait( spBackupCommand.commandLine, null, context.getHomeDir(), dispatcher );
                retcode |= tmpret;
            }
            catch ( IOException e )
            {

                String msg = messages.getMessage( "BS_SHADOW_PROTECT_BACKUP_OUTPUT", e.getMessage() );
                event.fireLogErrorEvent( msg );
                event.fireLogLocalErrorEvent( msg );
                // A launch failure counts as -1 for this volume, which forces the OR-ed total to
                // -1.
                tmpret = -1;
                retcode |= tmpret;

            }
            catch ( InterruptedException e )
            {
                String msg = messages.getMessage( "BS_SHADOW_PROTECT_BACKUP_OUTPUT", e.getMessage() );
                event.fireLogErrorEvent( msg );
                event.fireLogLocalErrorEvent( msg );
                // An interruption is also recorded as -1 here, not -3, and the loop goes on to the
                // next volume.
                tmpret = -1;
                retcode |= tmpret;
            }
            finally
            {
                dispatcher.removeListener( listener );
            }
        }
        // After all volumes are done, the shared shadow copy is told the backup has finished. Any
        // exception from that call is ignored.
        if ( null != scopy )
        {
            try
            {
                scopy.SetBackupfinish( true );
            }
            catch ( Exception e )
            {
            }
        }
        // The end message is fired only when every volume returned 0; otherwise the image failure
        // is reported. The OR-ed code is returned in both cases.
        if ( retcode == 0 )
        {
            String msg = messages.getMessage( "BS_SHADOW_PROTECT_BACKUP_END" );
            event.fireLogInfoEvent( msg );
            backupEvent.key = msg;
            backupEvent.value = "";
            backupEvent.index = -1;
            event.fireLogBackupEvent( backupEvent );
            event.fireLogServerInfoEvent( msg );
            event.fireLogLocalInfoEvent( msg );
        }
        else
        {
            BackupImageTask.reportImageFailure( backupSet, messages, event, remark );
        }
        return retcode;
    }

    /**
     * Runs ntbackup to write a system-state file, with destination_dir used as the output file
     * path, not a folder. It returns with only a debug line unless the sub-type is "System State"
     * or system state is selected. The event field is used with no null check, so the instance
     * must have been built with an event.
     */
    protected final void runNtBackupSystemState( BackupSet backupSet, String sysfilename, String destination_dir,
                                                 BackupContext context )
    {
        if ( !"System State".equals( backupSet.getSubType() ) && !backupSet.isSystemStateSelected() )
        {
            IdMapping.debug( "No select SystemState", "" );
            return;
        }
        String BACKUP_BEGIN_MESSAGE = messages.getMessage( "BS_SYS_STATE_BACKUP_START", sysfilename );
        event.fireLogInfoEvent( BACKUP_BEGIN_MESSAGE );
        KeyValueEntry backupEvent = new KeyValueEntry();
        backupEvent.key = BACKUP_BEGIN_MESSAGE;
        backupEvent.value = "";
        backupEvent.index = -1;
        event.fireLogBackupEvent( backupEvent );
        event.fireLogServerInfoEvent( BACKUP_BEGIN_MESSAGE );
        event.fireLogLocalInfoEvent( BACKUP_BEGIN_MESSAGE );
        // The method continues only when LogConstants.osName is exactly one of these three names.
        // Any other name gets a warning and returns without the end message.
        if ( !LogConstants.osName.equals( "Windows 2000" ) &&
             !LogConstants.osName.equals( "Windows XP" ) &&
             !LogConstants.osName.equals( "Windows 2003" ) )
        {
            String msg = messages.getMessage( "BS_NO_SYS_STATE_PLATFORM" );
            event.fireLogWarnEvent( msg );
            backupEvent.key = msg;
            backupEvent.value = "";
            backupEvent.index = -1;
            event.fireLogBackupEvent( backupEvent );
            event.fireLogServerWarnEvent( msg );
            event.fireLogLocalWarnEvent( msg );
            return;
        }
        // Any earlier file at the output path is deleted, and its parent folder is created, before
        // ntbackup writes there.
        File destfile = new File( destination_dir );
        if ( destfile.exists() )
        {
            destfile.delete();
        }
        File targetfolder = destfile.getParentFile();

        if ( !targetfolder.exists() )
        {
            FileUtil.mkdirs( targetfolder, true );
        }
        // /F names the backup file that ntbackup writes.
        String[] arguments = new String[5];
        arguments[0] = "ntbackup";
        arguments[1] = "backup";
        arguments[2] = "systemstate";
        arguments[3] = "/F";
        arguments[4] = destination_dir;

        BackupSetMessageLogger listener =
            new BackupSetMessageLogger( event, messages, "BS_SYSSTATE_BACKUP_OUTPUT" );

        BackupEventDispatcher2 dispatcher = new BackupEventDispatcher2();
        try
        {
            dispatcher.addListener( listener );
            int retcode = ProcessRunner.runAndWait( arguments, null, context.getHomeDir(), dispatcher );
            // A nonzero exit is turned into an IOException so it is reported through the same
            // error path as a launch failure.
            if ( retcode != 0 )
            {
                throw new IOException( "Error running ntbackup, Please check Windows Event" );
            }
            // A file under 1 MiB (1,048,576 bytes) triggers a warning but not an error.
            if ( destfile.length() < 1024 * 1024 )
            {
                String releaseinfo = messages.getMessage( "BS_SYS_STATE_BACKUP_INTERNAL_ERROR_OUTPUT",
                                                          sysfilename );
                event.fireLogWarnEvent( releaseinfo );
                event.fireLogLocalWarnEvent( releaseinfo );
            }
        }
        catch ( IOException e )
        {

            String msg = messages.getMessage( "BS_SYSSTATE_BACKUP_OUTPUT", e.getMessage() );
            event.fireLogErrorEvent( msg );
            event.fireLogLocalErrorEvent( msg );
        }
        catch ( InterruptedException e )
        {

            String msg = messages.getMessage( "BS_SYSSTATE_BACKUP_OUTPUT", e.getMessage() );
            event.fireLogErrorEvent( msg );
            event.fireLogLocalErrorEvent( msg );
        }
        finally
        {
            dispatcher.removeListener( listener );
            // Once the platform check has passed, the end message is always fired, even after an
            // error or interruption.
            BACKUP_BEGIN_MESSAGE = messages.getMessage( "BS_SYS_STATE_BACKUP_END" );
            event.fireLogInfoEvent( BACKUP_BEGIN_MESSAGE );
            backupEvent.key = BACKUP_BEGIN_MESSAGE;
            backupEvent.value = "";
            backupEvent.index = -1;
            event.fireLogBackupEvent( backupEvent );
            event.fireLogServerInfoEvent( BACKUP_BEGIN_MESSAGE );
            event.fireLogLocalInfoEvent( BACKUP_BEGIN_MESSAGE );
        }
    }

    /**
     * Saves the user profile to its file, creating any missing parent directories first. A path
     * with no parent is saved as given. IOException passes to the caller.
     */
    protected final void initBackupSetFile( BackupContext context )
        throws IOException
    {
        File descrp = context.getUserProfileFile();
        File parentfile = descrp.getParentFile();
        if ( parentfile != null )
        {
            if ( !parentfile.exists() )
            {
                FileUtil.mkdirs( parentfile, true );
            }
        }
        context.getUserProfile().save( descrp );
    }

    /**
     * Only builds the path and creates nothing on disk. For example, set id "123" and file name
     * "stop" give <home>/ipc/BackupSet/123/stop.
     */
    protected final File getIpcFile( BackupContext context, BackupSet backupSet, String fileName )
    {
        File homeDir = context.getHomeDir();

        // <home>/ipc
        File ipcDir = new File( homeDir, "ipc" );

        // <home>/ipc/BackupSet
        File backupSetRootDir = new File( ipcDir, "BackupSet" );

        // <home>/ipc/BackupSet/<backup set id>
        File backupSetDir = new File( backupSetRootDir, backupSet.getId() );

        // <home>/ipc/BackupSet/<backup set id>/<fileName>
        File ipcFile = new File( backupSetDir, fileName );

        return ipcFile;
    }

    /**
     * Synchronized on this task. It creates the directory if needed, then loops while the file is
     * missing and at most one minute has passed. Each pass tries to create the file and then waits
     * 10 seconds, so even a successful first creation costs one wait. If creation keeps failing,
     * checks fall at about 0, 10 and up to 60 seconds, giving at most seven attempts, and the
     * method returns without any signal of failure.
     */
    protected final synchronized void waitForFile( File dir, String fileName )
    {
        // make sure IPC directory exist
        if ( !dir.exists() )
        {
            FileUtil.mkdirs( dir, true );
        }

        File file = new File( dir, fileName );

        long start = System.currentTimeMillis();
        // retry every 10 seconds for up to one minute until the file exists
        while ( !( file.exists() ) && ( System.currentTimeMillis() - start ) <= ( 1 * 60 * 1000 ) )
        {
            try
            {
                file.createNewFile();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            new TimedLatch().await( 10 * 1000 );
        }
    }

}
