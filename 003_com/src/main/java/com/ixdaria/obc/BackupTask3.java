/*
 * Runs one backup of a single backup set. The constructor resolves the set, its loggers, the
 * worker and the IPC thread, and run drives the job from start to finish. run attaches the log
 * listener and starts the loggers, then runBackup announces the start and checks for a
 * still-running job, user permission and selected sources. If those pass, it starts the IPC
 * thread, sends the start request to the server, and runs the pre-commands, the worker and the
 * post-commands. Exceptions become error events, and each exit path removes the listener, stops
 * the loggers and asks the IPC thread to stop.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.EventListener;

public class BackupTask3 extends BackupTask
{
    private BackupIpcThread ipcThread;
    private EventListener listener = new LogHandler(this);
    /**
     * True when the scheduler system property is "true" in any letter case, or when this process
     * is the scheduler process; the value is passed to the IPC thread.
     */
    public static final boolean schedulerEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || SystemEnvironment.isSchedulerProcess();
    private static boolean standaloneMode = !SystemEnvironment.IS_WINDOWS && !SystemEnvironment.IS_NETWARE;
    private boolean stopRequested;
    private SequenceCounter sessionInfo;
    private BackupSet backupSet;
    private String backupTimestamp;
    private BackupLogWriter logWriter;
    private long startTime;
    private BackupWorker backupWorker;
    private File errorDir;
    private boolean verifyEnabled;
    private BackupToLocalLogger journal;

    public BackupTask3(BackupContext backupContext, String backupSetId, String backupTimestampArg, String backupFileListUrlArg,
        BackupSetEvent evt)
    {
        super(backupContext, evt);
        stopRequested = false;
        sessionInfo = new SequenceCounter();
        verifyEnabled = false;
        journal = null;
        backupSet = backupContext.getUserProfile().getBackupSet(backupSetId);
        backupTimestamp = backupTimestampArg;
        Date date = DateUtil.parseDate(backupTimestamp, "yyyy-MM-dd-HH-mm-ss");
        // When the timestamp cannot be parsed, parseDate returns null here and the current clock
        // time becomes the start time.
        startTime = date != null ? date.getTime() : System.currentTimeMillis();
        File source = new File(backupSet.getWorkDir(), backupSet.getId());
        String backupSetName = backupSet.getSetName();
        String baseDir = backupSet.getBaseDir();
        String currentDir = backupSet.getCurrentDir();
        logWriter = new BackupLogWriter(backupSet.getId(), backupTimestamp, backupContext);
        verifyEnabled = backupSet.getOptions().isVerifyEnabled();
        // The local journal exists only when the set has verification enabled, which is why
        // startLoggers and stopLoggers check it for null.
        if(verifyEnabled)
            journal = new BackupToLocalLogger(backupSet, backupTimestamp, backupContext);
        backupWorker = new BackupWorker(backupSetName, baseDir, currentDir, source.getAbsolutePath(), startTime, backupSet, evt);
        errorDir = getIpcFile(backupContext, backupSet, backupTimestamp);
        // The IPC thread is only built here; runBackup starts it after the early-exit checks pass.
        ipcThread = new BackupIpcThread(backupSet.getIpcDir(), evt, schedulerEnabled, "[Thread][BackupIpcThread]");
    }

    public final void run()
    {
        startLoggers();
        event.addListener(listener);
        try
        {
            runBackup();
            return;
        }
        catch(Exception ex)
        {
            // The exception is reported on both the error and local error channels and is not
            // rethrown.
            event.fireLogErrorEvent(ex.getMessage());
            event.fireLogLocalErrorEvent(ex.getMessage());
            return;
        }
        finally
        {
            event.removeListener(listener);
            stopLoggers();
        }
    }

    private final void runBackup()
        throws IOException, InterruptedException
    {
        // The stop flag is reset at the start of each run; sendStartRequest and startWorker return
        // early while it is set.
        stopRequested = false;
        enableBackupPrivilege2(backupSet);
        // Priority 1 is Thread.MIN_PRIORITY, so the backup yields the CPU to other threads.
        Thread.currentThread().setPriority(1);
        if(windowsUtil != null)
        {
            String pipeSubPath = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath()).append(File.separator).append(context.getHomeDir().getCanonicalFile().getName()).toString();
            windowsUtil.sendPipe(pipeSubPath, messages.getMessage("BS_START_BACKUP", backupSet.getDisplayName()));
        }
        try
        {
            String osInfo = SystemEnvironment.OS_DESCRIPTION + " (" + SystemEnvironment.getOsVersion() + ")";
            String startMessage = messages.getMessage(BackupContext.getProductInfo().getStartMessageKey(), osInfo, "5.5.7.4");
            event.fireLogInfoEvent(startMessage);
            KeyValueEntry record = new KeyValueEntry();
            record.key = startMessage;
            record.value = "";
            record.index = -1;
            event.fireLogBackupEvent(record);
            event.fireLogServerInfoEvent(startMessage);
            event.fireStartBackupEvent("");
            event.fireLogStartLocalEvent("");
            // When the IPC directory holds a running marker, the marker is deleted and checked
            // again after a 10000 ms wait. If it exists again, the set is treated as still
            // running: the run ends through handleStillRunning and is reported as interrupted.
            if(ipcThread.isRunningHeld())
            {
                File f = ipcThread.getRunningFile();
                f.delete();
                (new TimedLatch()).await(10000L);
                if(f.exists())
                {
                    handleStillRunning();
                    event.fireInterruptedByRunning("");
                    return;
                }
            }
            // A headless process with the user offline, or a user not allowed to back up, returns
            // silently with no warning event.
            if(!context.getUserProfile().isOnline() && SystemEnvironment.IS_HEADLESS)
                return;
            if(!context.getUserProfile().isBackupAllowed())
                return;
            // A set is skipped only when its sources and its filters are both empty; either one
            // alone is enough to continue.
            if(backupSet.getSelectedSources().isEmpty() && backupSet.getSelectedFilters().isEmpty())
            {
                event.fireLogWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
                event.fireLogLocalWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
                return;
            }
            ipcThread.start();
            Thread.sleep(500L);
            sendStartRequest();
            runPreCommands(backupSet.getPreCommands());
            try
            {
                startWorker();
            }
            finally
            {
                runPostCommands(backupSet.getPostCommands());
            }
        }
        finally
        {
            // requestStop runs on every exit path, including the early returns taken before the
            // thread was started.
            ipcThread.requestStop();
        }
    }

    private final void startWorker()
    {
        if(stopRequested)
            return;
        try
        {
            // Worker exceptions are logged here rather than thrown, so runBackup still reaches the
            // post-commands normally.
            backupWorker.execute();
        }
        catch(Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
            event.fireLogLocalErrorEvent(e.getMessage());
        }
    }

    private final void sendStartRequest()
    {
        if(stopRequested)
            return;
        try
        {
            RemoteFileEntry remoteInfo = context.getRemoteFileEntry();
            String fileListUrl = remoteInfo.getFileListUrl();
            String source = remoteInfo.getSource();
            // Each request takes the next value from the shared sequence counter, which
            // handleStillRunning also draws from.
            LogStartBackupJob startLogJob = new LogStartBackupJob(fileListUrl, source, backupSet.getId(), backupTimestamp, sessionInfo.nextValue(), context);
            InputStream stream = startLogJob.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String reply;
            try
            {
                reply = br.readLine();
            }
            finally
            {
                br.close();
            }
            // Success means the first line is exactly the OK reply. Any other line, including null
            // from an empty stream, is thrown and becomes an interrupted-by-system event below.
            if(!"<Reply><OK/></Reply>".equals(reply))
                throw new Exception(reply);
        }
        catch(Exception e)
        {
            String msg = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
            // The failure is not rethrown, so runBackup goes on to the pre-commands after this
            // returns.
            event.fireInterruptedBySystemEvent(msg);
        }
    }

    private final void startLoggers()
    {
        if(logWriter != null)
            logWriter.startLoggerThread();
        if(journal != null)
            journal.startLoggerThread();
    }

    private final void stopLoggers()
    {
        if(logWriter != null)
            logWriter.stopLoggerThread();
        if(journal != null)
            journal.stopLoggerThread();
    }

    /**
     * Ends a run whose set is still running. It sends an end job with status BS_STILL_RUNNING,
     * stamps the last backup time and rewrites the set file, and failures there are only logged.
     * Then it logs a local end and a warning, removes the error and warning marker files along
     * with the error directory, and fires a completion event tagged "[warn]".
     */
    private final void handleStillRunning()
    {
        ServerInfo rs = context.getUserProfile();
        String addr = rs.getAddress();
        String port = rs.getPort();
        String status = "BS_STILL_RUNNING";
        String setId = backupSet.getId();
        try
        {
            EndBackupJob endLogJob = new EndBackupJob(addr, port, setId, backupTimestamp, sessionInfo.nextValue(), status, context);
            endLogJob.send(event);
            backupSet.setLastBackupTime(System.currentTimeMillis());
            initBackupSetFile(context);
        }
        catch(Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
        }
        event.fireLogEndLocalEvent(status);
        reportWarning(messages.getMessage(status));
        File tmpFile = new File(errorDir, "error");
        File tmpWarnFile = new File(errorDir, "warning");
        // The error directory is deleted only when one of the marker files existed; with neither
        // file present it is left in place.
        if(tmpWarnFile.exists())
        {
            tmpWarnFile.delete();
            if(errorDir.exists())
                FileUtil.deleteDirectory(errorDir);
        }
        if(tmpFile.exists())
        {
            tmpFile.delete();
            if(errorDir.exists())
                FileUtil.deleteDirectory(errorDir);
        }
        event.fireCompletedEvent("[warn]");
    }

    /**
     * Logs the warning as a warn event and also as a backup record with an empty value and index
     * 100, while the start message is recorded with index -1.
     */
    private final void reportWarning(String warningMsg)
    {
        event.fireLogWarnEvent(warningMsg);
        KeyValueEntry record = new KeyValueEntry();
        record.key = warningMsg;
        record.value = "";
        record.index = 100;
        event.fireLogBackupEvent(record);
    }
}
