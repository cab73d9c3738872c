/*
 * Runs one backup of a profile's backup set into a target folder named by the server host and
 * login name. The constructor prepares the target path, a start time parsed from the create
 * string, two loggers, a job handler for database and log backups, a temp folder, and an uploader
 * seeded with resolved include and exclude lists. run() starts the loggers and calls doBackup,
 * which runs pre-commands, database work, post-commands, a file scan, a read of existing files,
 * the record write, the report and the session state. Most steps return at once when the shared
 * cancelled flag, set through setCancelled, is true.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.EventListener;

public class BackupSetTask2
    extends BackupTask
{

    /**
     * Registered on the event at the start of run and removed in its finally block, so it only
     * hears events of this run.
     */
    private EventListener listener = new TaskEventListener2( this );

    /**
     * Checked at the start of most steps so that a cancel skips the rest; it is changed only
     * through setCancelled.
     */
    private boolean cancelled = false;

    private BackupSet backupSet;

    private String dateString;

    /**
     * Built by collectLocalFiles and replaced by the tree its scan returns; saveBackupRecord
     * writes it and closes it.
     */
    private LocalFolderTree statistics;

    /**
     * Carries the final stop status: writeReport stores it here and run reads it back in its
     * finally block.
     */
    private Uploader summaryReporter;

    private String backupType;

    private long startTime;

    private ExchangeBackupJob sessionHandler;

    private File workingDir;

    private File tempDir;

    private SeedLoadLogger journal;

    /**
     * writeReport raises this to the warning or error key when marker files exist in tempDir.
     */
    private String stopResult = "BS_STOP_SUCCESS";

    /**
     * logResult sets this before stopMonitors sends it with the completed event, so logResult must
     * run first.
     */
    private String completeTag = "[info]";

    private String targetPath;

    private ReportGenerator reportGenerator;

    private BackupToLocalLogger dbMonitor = null;

    private File sourceDir;

    /**
     * Built by readExtraFiles; saveBackupRecord writes it together with statistics.
     */
    private LocalFileTree fileSet;

    public BackupSetTask2( BackupContext context, String backupSetId, String create, String backupType, String folder, BackupSetEvent event )
        throws MSExchangeExpt,
        IOException
    {
        super( context, event );
        this.backupSet = context.getProfile().getBackupSet( backupSetId );
        this.backupSet.setDestination( folder );
        this.targetPath = buildTargetPath( context, folder );
        this.backupType = backupType;
        this.dateString = create;
        // The create string uses the pattern yyyy-MM-dd-HH-mm-ss; when parsing yields null the
        // current clock is used instead, so startTime is always set.
        Date date = DateUtil.parse( create, "yyyy-MM-dd-HH-mm-ss" );
        this.startTime = date == null ? System.currentTimeMillis() : date.getTime();

        workingDir = new File( backupSet.getWorkingPath(), backupSet.getId() );
        journal = new SeedLoadLogger( backupSet.getId(), create, context );
        dbMonitor = new BackupToLocalLogger( backupSet, create, context );
        sessionHandler = new ExchangeBackupJob( workingDir.getAbsolutePath(), startTime, backupSet, event, context );
        // Holds the marker files named error and warning that writeReport checks; doBackup deletes
        // it on every exit.
        tempDir = getIpcFile( context, backupSet, create );
        reportGenerator = new ReportGenerator( backupSet, event, backupType, true, false );

        sourceDir = backupSet.getSourceDir();
        // An invalid configured source folder falls back to the set's default one.
        if( !backupSet.isValidSourceDir( sourceDir ) )
        {
            sourceDir = backupSet.getDefaultSourceDir();
        }

        RemoteFileEntry remoteFileEntry = context.getRemoteEntry();

        String rule1 = remoteFileEntry.getLoginName();
        String rule2 = remoteFileEntry.getLoginKey();
        // The login name and key go to the resolver, whose include and exclude lists are handed to
        // the uploader below.
        FileSetResolver resolver = new FileSetResolver( rule1, rule2, context );
        resolver.resolve( event );

        summaryReporter = new Uploader( context, backupSet, create, targetPath, event, resolver.getIncludeList(), resolver.getExcludeList(), "F", false );

    }

    public final void run()
    {
        event.addListener( listener );
        try
        {
            startMonitors();
            doBackup();
        }
        catch( Throwable t )
        {
            // Any failure, errors included, is logged to both the remote and the local log and not
            // rethrown, so the finally block always reports a result.
            event.fireLogErrorEvent( t.getMessage() );
            event.fireLogLocalErrorEvent( t.getMessage() );
        }
        finally
        {
            // The status key comes from the uploader, not from stopResult, so when writeReport
            // never ran the uploader's own value is reported.
            String status = summaryReporter.getStopStatus();
            // logResult must precede stopMonitors, which fires the completed event with the
            // completeTag that logResult sets.
            logResult( messages.getMessage( status ) );
            fireEndLocal( status );
            stopMonitors();

            event.removeListener( listener );
        }
    }

    private final void doBackup()
        throws MSExchangeExpt.ExchangeNotInstalled,
        IOException,
        InterruptedException
    {
        enableBackupPrivilege2( backupSet );
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

        try
        {
            String version = BackupContext.getProduct().getVersionKey();
            String message = messages.getMessage( version, SystemEnvironment.OS_DESCRIPTION, "5.5.7.4" );

            event.fireLogInfoEvent( message );
            event.fireLogLocalInfoEvent( message );
            String jobInfo = new StringBuffer().append( sessionHandler.getDisplayName() ).append( " (" ).append( sessionHandler.getFullVersion() )
                .append( ")" ).toString();
            event.fireLogInfoEvent( jobInfo );
            event.fireLogLocalInfoEvent( jobInfo );

            fireStartLocal();

            event.fireStartBackupEvent( "" );

            // Pre-commands run even when the task is already cancelled, since only the later steps
            // check the flag.
            runPreCommands( backupSet.getPreCommands() );

            // The inner finally makes post-commands run even when preparation or the database
            // backup throws.
            try
            {
                prepareDatabase();
                backupSystemState();
            }
            finally
            {
                if( statistics != null )
                {
                    statistics.release();
                }

                runPostCommands( backupSet.getPostCommands() );
            }

            // The order matters: collectFiles builds statistics and readExtraFiles builds fileSet,
            // saveBackupRecord writes both, and writeReport releases reportGenerator only after
            // that write.
            collectFiles();
            readExtraFiles();
            saveBackupRecord();
            writeReport();

            // The version file under the target path is created only when it does not exist yet.
            File var = BackupFileSystem.getVersionFile( targetPath, backupSet.getId(), dateString );
            if( !FileUtil.exists( var ) )
            {
                FileUtil.createFile( var, true );
            }

            BackupSetSession session = (BackupSetSession) BackupContext.sessionManager.open( targetPath, backupSet.getId(), backupSet.getName(), "rw", event, event );
            // Closing in finally keeps the session from staying open when setState throws.
            try
            {
                session.setState( 0, null );
            }
            finally
            {
                BackupContext.sessionManager.close( session );
            }

            // Set info is saved only after the session has been closed.
            BackupSetStorage.saveSetInfo( backupSet, targetPath );
        }
        finally
        {
            // tempDir is removed on every path out, after writeReport has read its marker files.
            if( tempDir.exists() )
            {
                FileUtil.delete( tempDir );
            }
        }
    }

    private final void prepareDatabase()
    {
        if( cancelled )
        {
            return;
        }
        // Only the DATABASE type purges logs; LOG and any other type skip this step.
        if( !"DATABASE".equals( backupType ) )
        {
            return;
        }

        if( sessionHandler != null )
        {
            sessionHandler.purgeLogs( 0L );
        }
    }

    private final void backupSystemState()
    {
        if( cancelled )
        {
            return;
        }

        // The working folder is announced both in the info log and as a backup log entry with the
        // same text.
        String workingDirMsg = messages.getMessage( "BS_USING_WORKING_DIR" );
        event.fireLogInfoEvent( messages.getMessage( "BS_GENERAL_MSG", workingDirMsg, workingDir.getAbsolutePath() ) );
        KeyValueEntry entry = new KeyValueEntry();
        entry.key = workingDirMsg;
        entry.value = workingDir.getAbsolutePath();
        entry.index = -1;
        event.fireLogBackupEvent( entry );

        // When isExchange2010 is false, DATABASE runs a system-state dump and then a database
        // backup, LOG runs a log backup, and any other type runs nothing; when it is true, the
        // type is passed to the handler and runDatabaseBackup runs for every type.
        if( !sessionHandler.isExchange2010( backupSet.getExchangeVersion() ) )
        {
            if( "DATABASE".equals( backupType ) )
            {
                String backupFile = "SystemState.bkf";
                String hostName = "localhost";
                try
                {
                    // A host named srv01 gives workingDir/SRV01/SystemState.bkf; if the local host
                    // cannot be resolved the name stays the lowercase localhost.
                    hostName = InetAddress.getLocalHost().getHostName();
                    hostName = hostName.toUpperCase();
                }
                catch( UnknownHostException e )
                {
                }
                File systemStateFile = new File( workingDir, new StringBuffer().append( hostName ).append( File.separator ).append( backupFile ).toString() );

                boolean isWin64 = windowsUtil.is64bitWindows();
                boolean isFsRedirected = false;
                // Redirection is turned back on below only when this call reported that it turned
                // it off.
                if( isWin64 )
                {
                    // avoid FS redirection if x64
                    isFsRedirected = windowsUtil.win64FsRedirection( false );
                }
                // The same path is passed as both path arguments.
                runNtBackupSystemState( backupSet, systemStateFile.getAbsolutePath(), systemStateFile.getAbsolutePath(), context );
                if( isWin64 && isFsRedirected )
                {
                    // turn FS redirection back on
                    windowsUtil.win64FsRedirection( true );
                }
                if( sessionHandler != null )
                {
                    sessionHandler.runDatabaseBackup();
                }
            }
            else if( "LOG".equals( backupType ) )
            {
                if( sessionHandler != null )
                {
                    sessionHandler.runLogBackup();
                }
            }
        }
        else
        {
            sessionHandler.setBackupType( backupType );
            sessionHandler.runDatabaseBackup();
        }

    }

    private final void collectFiles()
        throws MSExchangeExpt.ExchangeNotInstalled,
        IOException
    {
        collectLocalFiles();
    }

    private final void collectLocalFiles()
        throws MSExchangeExpt.ExchangeNotInstalled,
        IOException
    {
        if( cancelled )
        {
            return;
        }

        // The tree is built from the source folder and opened before the scan; the scan returns
        // the tree that then replaces statistics.
        SftIndexFile fl = DirectoryList.createTree( sourceDir );
        statistics = new LocalFolderTree( fl, context, event );
        statistics.open();

        String message = messages.getMessage( "BS_LOCAL_START_COLLECT_FILES" );
        event.fireLogInfoEvent( message );
        event.fireLogLocalInfoEvent( message );
        KeyValueEntry entry = new KeyValueEntry();
        entry.key = message;
        entry.value = "";
        entry.index = -1;
        event.fireLogBackupEvent( entry );

        statistics = statistics.scan( backupSet, event, startTime );

        // The completion line joins the start message with the complete text, and the same entry
        // object is reused for it.
        String message1 = messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, messages.getMessage( "BS_COMPLETE" ) );
        event.fireLogInfoEvent( message1 );
        event.fireLogLocalInfoEvent( message1 );

        entry.key = message1;
        entry.value = "";
        entry.index = -1;
        event.fireLogBackupEvent( entry );
    }

    private final void writeReport()
        throws IOException,
        InterruptedException
    {
        if( cancelled )
        {
            return;
        }

        try
        {
            File errorFile = new File( tempDir, "error" );
            File warningFile = new File( tempDir, "warning" );

            // The warning marker is checked first, so the error marker, checked second, wins when
            // both exist.
            if( warningFile.exists() )
            {
                stopResult = "BS_STOP_SUCCESS_WITH_WARNING";
            }

            if( errorFile.exists() )
            {
                stopResult = "BS_STOP_SUCCESS_WITH_ERROR";
            }

            // The status is stored before runBackup, so run's finally block reads it even if
            // runBackup throws.
            summaryReporter.setStopStatus( stopResult );

            summaryReporter.runBackup( reportGenerator, true );
        }
        finally
        {
            // Released even when the report fails.
            reportGenerator.release();
        }
    }

    private final void startMonitors()
    {
        // Each logger is started only if it was created; stopMonitors mirrors this.
        if( journal != null )
        {
            journal.startJournal();
        }
        if( dbMonitor != null )
        {
            dbMonitor.startMonitor();
        }
    }

    private final void stopMonitors()
    {
        if( journal != null )
        {
            journal.stop();
        }
        if( dbMonitor != null )
        {
            dbMonitor.stop();
        }

        event.fireCompletedEvent( completeTag );
    }

    private final void logResult( String stopMsg )
    {
        // The comparison is on localized texts, because run passes the message for the status key.
        // An error text gives [erro], a success text keeps [info], and any other text, such as the
        // warning one, gives [warn].
        if( messages.getMessage( "BS_STOP_SUCCESS_WITH_ERROR" ).equals( stopMsg ) )
        {
            completeTag = "[erro]";
            event.fireLogErrorEvent( stopMsg );
        }
        else if( messages.getMessage( "BS_STOP_SUCCESS" ).equals( stopMsg ) )
        {
            event.fireLogInfoEvent( stopMsg );
        }
        else
        {
            completeTag = "[warn]";
            event.fireLogWarnEvent( stopMsg );
        }

        KeyValueEntry entry = new KeyValueEntry();
        entry.key = stopMsg;
        entry.value = "";
        // This entry uses index 100, while the step entries use -1.
        entry.index = 100;
        event.fireLogBackupEvent( entry );
    }

    /**
     * Returns the folder, the server host without port and the login name, joined as a path.
     */
    public final String buildTargetPath( BackupContext context, String folder )
    {
        RemoteFileEntry remoteFileEntry = context.getRemoteEntry();
        String agentIP = remoteFileEntry.getAddress();
        // An address host:8080 becomes host, so the path folder/host/login carries no port.
        int colonIndex = agentIP.indexOf( ":" );
        if( colonIndex != -1 )
        {
            agentIP = agentIP.substring( 0, colonIndex );
        }

        String targetPath = new StringBuffer().append( folder ).append( File.separator ).append( agentIP ).append( File.separator )
            .append( remoteFileEntry.getLoginName() ).toString();

        return targetPath;
    }

    private final void fireStartLocal()
    {
        if( cancelled )
        {
            return;
        }

        event.fireLogStartLocalEvent( "" );
    }

    private final void fireEndLocal( String status )
    {
        // Unlike fireStartLocal this fires even after a cancel, so every run ends the local log.
        event.fireLogEndLocalEvent( status );
    }

    private final void readExtraFiles()
        throws IOException,
        InterruptedException
    {
        if( cancelled )
            return;

        // A second tree is built from the same source folder; browse with targetPath then returns
        // the tree that replaces fileSet.
        SftIndexFile fl = LocalFileTree.createTree( sourceDir );
        fileSet = new LocalFileTree( fl, event );
        fileSet.open();

        String message = messages.getMessage( "BS_EXTRA_LOCAL_START_READING_FILES" );
        event.fireLogInfoEvent( message );
        event.fireLogLocalInfoEvent( message );
        KeyValueEntry entry = new KeyValueEntry();
        entry.key = message;
        entry.value = "";
        entry.index = -1;
        event.fireLogBackupEvent( entry );

        fileSet = (LocalFileTree) fileSet.browse( backupSet, targetPath );

        String message1 = messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, messages.getMessage( "BS_COMPLETE" ) );
        event.fireLogInfoEvent( message1 );
        event.fireLogLocalInfoEvent( message1 );

        entry.key = message1;
        entry.value = "";
        entry.index = -1;
        event.fireLogBackupEvent( entry );
    }

    private final void saveBackupRecord()
        throws IOException
    {
        // On cancel only the trees already built are closed, and nothing is written.
        if( cancelled )
        {
            if( statistics != null )
            {
                statistics.close();
            }
            if( fileSet != null )
            {
                fileSet.close();
            }
            return;
        }

        try
        {
            reportGenerator.prepare();
            reportGenerator.write( fileSet, statistics );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            // Any failure is wrapped as an IOException that keeps the original as its cause.
            throw (IOException) new IOException( ex.toString() ).initCause( ex );
        }
        finally
        {
            // Both trees are closed whether the write succeeded or not.
            statistics.close();
            fileSet.close();
        }

        // start to collect garbage
        System.gc();
        System.gc();
        System.gc();
        System.runFinalization();
    }

    /**
     * These static accessors give other classes of the package access to private fields of a given
     * task; setCancelled returns the value it stored.
     */
    static final SeedLoadLogger getJournal( BackupSetTask2 backupsettask2 )
    {
        return backupsettask2.journal;
    }

    static final Uploader getReporter( BackupSetTask2 backupsettask2 )
    {
        return backupsettask2.summaryReporter;
    }

    static final boolean setCancelled( BackupSetTask2 backupsettask2, boolean flag )
    {
        return backupsettask2.cancelled = flag;
    }

    static final BackupToLocalLogger getDbMonitor( BackupSetTask2 backupsettask2 )
    {
        return backupsettask2.dbMonitor;
    }
}
