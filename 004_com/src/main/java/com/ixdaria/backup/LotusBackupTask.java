/*
 * Runs one Lotus Notes backup job for a backup set. The constructor resolves the set, the start
 * time and the log directory, builds a LotusNotesBackup exporter and registers an event listener.
 * run prepares the job logs and calls runBackup, then always unregisters the listener and closes
 * the logs. runBackup announces the start and checks the running-lock file, activation, account
 * and selection before it starts the monitor thread, logs the start with the server, and runs
 * pre-commands, the export and post-commands in that order.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;

public class LotusBackupTask extends BackupTask
{
    /**
     * Created in the field initializer but started only in runBackup, after every early-exit check
     * has passed; runs that stop early never start it.
     */
    private Thread runner = new LotusBackupMonitor( this);
    private EventListener listener = new LotusBackupEventListener( this);
    /**
     * Evaluated once at class load. It is true when the system property equals "true" in any
     * letter case, or when PlatformFlags reports the scheduler service.
     */
    public static final boolean schedulerEnabled = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obcs.sch.scheduler")) || PlatformFlags.isSchedulerService();
    
    private ObcRes obcRes2 = ObcConfig.getRes();
    
    /**
     * True only when the platform is none of Win32, NetWare and OS/2; it gates the chmod steps in
     * prepareLogs.
     */
    private static boolean windowsFlag = ( !PlatformFlags.isWin32 ) && ( !PlatformFlags.isNetWare ) && ( !PlatformFlags.isOs2 );
    
    /**
     * Set only after the export and post-commands complete, or in handleStillRunning; early
     * returns leave it false.
     */
    private boolean finished = false;
    /**
     * Cleared at the start of runBackup and otherwise changed from outside through setInterrupted.
     * sendStartRequest and exportData skip their work while it is true.
     */
    private boolean interrupted = false;
    /**
     * Released in runBackup's outer finally on every exit path, including early returns and
     * exceptions.
     */
    private PauseGate timer = new PauseGate();
    private CommandFactory commandFactory = new CommandFactory();
    
    private BackupSet backupSet;
    private BackupSetEvent event3;
    private String backupTime;
    private String serverName;
    private BackupJobLogger dataLog;
    private long startMillis;
    private AbstractBackupManager lotusExporter;
    private ObcConfig owner;
    private File logDir;
    private boolean hasSpool = false;
    private BackupLogger spoolLog = null;
    
    protected static WindowsUtil messagePipe; // the windows named pipe
    
    static
    {
        // A pipe helper is created only on Windows; elsewhere it stays null and runBackup skips
        // the start notice.
        messagePipe = null;
        if ( PlatformFlags.isWindows)
            messagePipe = new WindowsUtil();
    }
    
    public LotusBackupTask( ObcConfig parent, String backupSetId, String backupTimeString, String host, BackupSetEvent event3 ) throws LotusExpt, IOException
    {
        super( event3);
        
        owner = parent;
        backupSet = owner.getSessionInfo().getBackupSet( backupSetId);
        this.event3 = event3;
        serverName = host;
        backupTime = backupTimeString;
        
        // The time string uses the pattern year-month-day-hour-minute-second. When parseDate
        // returns null, the current time is used as the start.
        Date backupDate = DateUtil.parseDate( backupTime, "yyyy-MM-dd-HH-mm-ss");
        long startTime = System.currentTimeMillis();
        startMillis = backupDate == null ? startTime : backupDate.getTime();
        
        // Snapshots go in a folder named after the set's session id, under the backup destination.
        File snapshotDir = new File( backupSet.getBackupDestination(), backupSet.getSessionId());
        String notesIniPath = backupSet.getDataPath();
        
        lotusExporter = new LotusNotesBackup(
                                              //dirs
                                              snapshotDir.getAbsolutePath(),
                                              //time
                                              startMillis,
                                              notesIniPath,
                                              backupSet,
                                              //events
                                              event3,
                                              owner.getCanonicalDir().getCanonicalPath());
        
        // The listener is removed only in run's finally block, so a task that is constructed but
        // never run stays registered.
        event3.addListener( listener);
        
        // This per-run directory holds the error and warning flag files that handleStillRunning
        // checks.
        logDir = getIpcBackupSetDir( owner, backupSet, backupTime);
        hasSpool = backupSet.getBackupSetting().isSpoolEnabled();
    }
    
    public final void run()
    {
        prepareLogs();
        
        // Any exception from runBackup is turned into error events rather than thrown out of run;
        // the finally block then unregisters the listener and closes the logs.
        try
        {
            runBackup();
        }
        catch ( Exception ex )
        {
            event3.fireLogErrorEvent( ex.getMessage());
            event3.fireLogLocalErrorEvent( ex.getMessage());
        }
        finally
        {
            event3.removeListener( listener);
            closeLogs();
        }
    }
    
    private final void runBackup() throws IOException, InterruptedException
    {
        interrupted = false;
        enableBackupPrivilege2( backupSet);
        // The backup thread drops to the lowest priority.
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY);
        
        if ( messagePipe != null)
        {
            // The notice goes to a slot under the pipe path, named after the last element of the
            // owner's canonical directory.
            String path = new StringBuffer().append( messagePipe.getMessagePipeSlotPath()).append( File.separator).append( owner.getCanonicalDir().getCanonicalFile().getName()).toString();
            String message = obcRes2.formatString( "BS_START_BACKUP", backupSet.getName3());
            messagePipe.sendPipe( path, message);
        }
        
        try
        {
            // The product name with the OS in parentheses is formatted with the platform's start
            // message key into one line, which is sent as an info, a backup-log and a server-info
            // event.
            String s1 = new StringBuffer().append( PlatformFlags.productName).append( " (").append( PlatformFlags.getOsName()).append( ")").toString();
            String s = ObcConfig.getPlatform().getStartMessageKey();
            String logMessage = obcRes2.formatStrings( s, s1, "5.5.3.3");
            event3.fireLogInfoEvent( logMessage);
            
            LogEvent logEvent2 = new LogEvent();
            logEvent2.message = logMessage;
            logEvent2.detail = "";
            // The start entry is logged at level -1, whereas logWarning uses 100.
            logEvent2.level = -1;
            event3.fireLogBackupEvent( logEvent2);
            
            event3.fireLogServerInfoEvent( logMessage);
            event3.fireStartBackupEvent( "");
            event3.fireLogStartLocalEvent( "");
            
            File lockFile = backupSet.getRunningFile();
            
            // A lock file touched within the last 300000 ms (five minutes) is taken as a sign of
            // another run. It is deleted and the code waits ten seconds; if the file exists again
            // afterwards, this run ends as still running. A lock file older than five minutes is
            // ignored.
            if ( lockFile.exists() && lockFile.lastModified() > System.currentTimeMillis() - 300000L )
            {
                BufferedReader lockFileReader = new BufferedReader( new FileReader( lockFile));
                
                try
                {
                    lockFile.delete();
                    PauseGate waitGate = new PauseGate();
                    waitGate.await( 10000L);
                    
                    if ( lockFile.exists())
                    {
                        if ( schedulerEnabled )
                            System.out.println( "Backup is still running. Scheduled backup skipped.");
                        
                        handleStillRunning();
                        event3.fireInterruptedByRunning( "");
                        return;
                    }
                }
                finally
                {
                    lockFileReader.close();
                }
            }
            
            // Both checks end the run silently: no event is fired, finished stays false and the
            // monitor never starts.
            if ( !owner.getSessionInfo().isActivated() && PlatformFlags.requiresActivation )
            {
                return;
            }
            
            if ( !owner.getSessionInfo().checkAccount())
            {
                return;
            }
            
            Collection selectedFiles = backupSet.getSelectedPaths();
            
            // A set counts as empty only when it has neither selected paths nor source filters.
            if ( selectedFiles.isEmpty() && backupSet.getSourceFilters().isEmpty() )
            {
                event3.fireLogWarnEvent( obcRes2.getString( "NO_FILE_SELECTED_BACKUP"));
                event3.fireLogLocalWarnEvent( obcRes2.getString( "NO_FILE_SELECTED_BACKUP"));
                return;
            }
            
            runner.start();
            // There is a half-second pause after the monitor starts, before the server is told
            // that the backup started.
            Thread.sleep( 500L);
            sendStartRequest();
            Collection preCommands = backupSet.getPreCommands();
            runPreCommands( preCommands);
            
            // Post-commands run in the finally block even if the export throws; finished is set
            // only when both complete without an exception.
            try
            {
                exportData();
            }
            finally
            {
                Collection postCommands = backupSet.getPostCommands();
                runPostCommands( postCommands);
            }
            
            finished = true;
            return;
        }
        finally
        {
            timer.release();
        }
    }
    
    private final void exportData()
    {
        // The export is skipped once interrupted. A LotusExpt is reported as an error event and
        // swallowed, so runBackup still reaches finished = true.
        if ( !interrupted )
        {
            try
            {
                lotusExporter.performBackup( true);
            }
            catch ( LotusExpt ex )
            {
                event3.fireLogErrorEvent( ex.getMessage());
            }
        }
    }
    
    private final void sendStartRequest()
    {
        if ( interrupted )
            return;
        
        try
        {
            ConfigurationFile configFile = owner.getConfigStore();
            String uname = configFile.getId();
            String password = configFile.getPassword();
            String backupSetId = backupSet.getSessionId();
            String currentTimeStr = backupTime;
            
            LogStartBackupRequest request = new LogStartBackupRequest( uname, password, backupSetId, currentTimeStr, commandFactory.getCommandId(), owner);
            InputStream response = request.sendRequest();
            BufferedReader responseReader = new BufferedReader( new InputStreamReader( response));
            String resultLine;
            
            try
            {
                resultLine = responseReader.readLine();
            }
            finally
            {
                responseReader.close();
            }
            
            // The reply must equal exactly this first line. Anything else, including null from an
            // empty response, becomes an exception whose message is the received line.
            if ( !"<Reply><OK/></Reply>".equals( resultLine)) //$NON-NLS-1$
                throw new Exception( resultLine);
        }
        catch ( Exception ex )
        {
            // No failure propagates from here: each one fires an interrupted-by-system event
            // carrying the formatted message.
            String errorMessage = obcRes2.formatString( "BS_LOG_START_ERROR", ex.getMessage());
            event3.fireInterruptedBySystemEvent( errorMessage);
        }
    }
    
    private final void prepareLogs()
    {
        dataLog = new BackupJobLogger( backupSet.getSessionId(), backupTime, owner);
        
        // Where windowsFlag is true, the log directory is created and set to mode 755, and the log
        // file is created and set to mode 644 through /bin/chmod; the code then waits three
        // seconds. Any failure in these steps is ignored, and logging starts anyway.
        if ( windowsFlag )
        {
            try
            {
                File logFileParent = dataLog.getLogFile().getParentFile();
                
                if ( !logFileParent.exists())
                    FileUtil.makeDirectoriesRecursive( logFileParent, true);
                
                String[] parentArgs = {"/bin/chmod", "-R", "755", logFileParent.getAbsolutePath()};
                Runtime.getRuntime().exec( parentArgs).waitFor();
                File logFile = dataLog.getLogFile();
                
                if ( !logFile.exists())
                    logFile.createNewFile();
                
                String[] logFileArgs = {"/bin/chmod", "-R", "644", logFile.getAbsolutePath()};
                Runtime.getRuntime().exec( logFileArgs).waitFor();
                Thread.sleep( 3000L);
            }
            catch ( Exception ignore )
            {
                // just ignore
            }
        }
        
        dataLog.startLogging();
        
        // The spool log exists only when the set's backup setting enables spooling, and it gets
        // the same permission treatment.
        if ( hasSpool )
        {
            spoolLog = new BackupLogger( backupSet.getSessionId(), backupTime, owner);
            
            if ( windowsFlag )
            {
                try
                {
                    File logFileParent = spoolLog.getLogFile().getParentFile();
                    
                    if ( !logFileParent.exists())
                        FileUtil.makeDirectoriesRecursive( logFileParent, true);
                    
                    String[] parentArgs = {"/bin/chmod", "-R", "755", logFileParent.getAbsolutePath()};
                    Runtime.getRuntime().exec( parentArgs).waitFor();
                    File logFile = spoolLog.getLogFile();
                    
                    if ( !logFile.exists())
                        logFile.createNewFile();
                    
                    String[] logFileArgs = {"/bin/chmod", "-R", "644", logFile.getAbsolutePath()};
                    Runtime.getRuntime().exec( logFileArgs).waitFor();
                    Thread.sleep( 3000L);
                }
                catch ( Exception ignore )
                {
                    // just ignore
                }
            }
            
            spoolLog.start();
        }
    }
    
    private final void closeLogs()
    {
        if ( dataLog != null )
            dataLog.close();
        
        // spoolLog stays null when spooling is disabled.
        if ( spoolLog != null )
            spoolLog.close();
    }
    
    private final void handleStillRunning()
    {
        // Reports the skipped run to the server with the result BS_STILL_RUNNING and records the
        // current time as the last backup time. It then logs the end locally as a warning and
        // marks the task finished.
        ServerSettings serverSettings = owner.getSessionInfo();
        String url = serverSettings.getUrl();
        String uname = serverSettings.getUserName();
        String resultName = "BS_STILL_RUNNING";
        String backupSetId = backupSet.getSessionId();
        
        try
        {
            EndBackupRequest request = new EndBackupRequest( url, uname, backupSetId, backupTime, commandFactory.getCommandId(), resultName, owner);
            request.send( event3);
            
            backupSet.setLastBackupTime( System.currentTimeMillis());
            prepareOutputFile( owner);
        }
        catch ( Exception ex )
        {
            String exMessage = new StringBuffer().append( "[SpoolLotusNotesCmd.doEndBackup]: Error logging end to server. Exception = '"
            ).append( ex.getMessage()).append( "'").toString();
            // A failed end request is only reported as an error event; the local end and the
            // warning are still logged.
            event3.fireLogErrorEvent( ex.getMessage());
        }
        
        event3.fireLogEndLocalEvent( resultName);
        logWarning( obcRes2.getString( resultName));
        finished = true;
        
        File errorFlagFile = new File( logDir, "error");
        File warnFlagFile = new File( logDir, "warning");
        
        // If either flag file is present, it is deleted and the whole per-run log directory is
        // removed with it.
        if ( warnFlagFile.exists())
        {
            warnFlagFile.delete();
            
            if ( logDir.exists())
            {
                FileUtil.deleteTree( logDir);
            }
        }
        
        if ( errorFlagFile.exists())
        {
            errorFlagFile.delete();
            
            if ( logDir.exists())
            {
                FileUtil.deleteTree( logDir);
            }
        }
        
        // The run completes with a warning status marker.
        event3.fireCompletedEvent( "[warn]");
    }
    
    private final void logWarning( String message )
    {
        // The message is sent both as a warn event and as a backup-log entry at level 100.
        event3.fireLogWarnEvent( message);
        LogEvent logEvent = new LogEvent();
        logEvent.message = message;
        logEvent.detail = "";
        logEvent.level = 100;
        event3.fireLogBackupEvent( logEvent);
    }
    
    /**
     * Static package accessors expose the task's private state to code holding a task reference;
     * setInterrupted also returns the value it stored.
     */
    static final BackupSet getBackupSet( LotusBackupTask task )
    {
        return task.backupSet;
    }
    
    static final BackupSetEvent getEvent( LotusBackupTask task )
    {
        return task.event3;
    }
    
    static final boolean isInterrupted( LotusBackupTask task )
    {
        return task.interrupted;
    }
    
    static final PauseGate getTimer( LotusBackupTask task )
    {
        return task.timer;
    }
    
    static final boolean isFinished( LotusBackupTask task )
    {
        return task.finished;
    }
    
    static final BackupJobLogger getDataLog( LotusBackupTask task )
    {
        return task.dataLog;
    }
    
    static final File getLogDir( LotusBackupTask task )
    {
        return task.logDir;
    }
    
    static final ObcConfig getOwner( LotusBackupTask task )
    {
        return task.owner;
    }
    
    static final String getBackupTime( LotusBackupTask task )
    {
        return task.backupTime;
    }
    
    static final boolean setInterrupted( LotusBackupTask task, boolean val )
    {
        task.interrupted = val;
        return val;
    }
    
    static final BackupLogger getSpoolLog( LotusBackupTask task )
    {
        return task.spoolLog;
    }
}
