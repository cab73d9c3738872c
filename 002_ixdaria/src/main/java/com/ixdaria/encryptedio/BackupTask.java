/*
 * Runs one backup of a profile's backup set as a template method. The constructor resolves the
 * set, its working directory, its logs and its destination, and run() wraps doBackup() with log
 * start/stop and listener registration. doBackup announces the start through events and may return
 * early at several checks. Otherwise it starts the IPC thread and calls the hooks preBackup,
 * startDataTransfer, onStatusChange, postBackup and finish in that order. Subclasses change
 * behaviour by overriding those empty hooks, getTaskType, shouldBackup, isAllowed and
 * checkExchange, while the protected fields carry state between the constructor, the hooks and
 * setDecryptionKey.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.backup.BackupIpcThread;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.BackupMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

public class BackupTask extends BackupCommandBase
{
    /**
     * Built in the constructor and started in doBackup only after every early return, so the
     * shutdown in doBackup's finally block always follows a start.
     */
    private BackupIpcThread ipcThread;

    /**
     * Added to the event at the start of run() and removed in its finally block, so it listens
     * only while a run is in progress.
     */
    private EventListener eventListener = new BackupLogListener(this);
    /**
     * Reset to false at the start of each doBackup and set to true only when the working directory
     * cannot be created.
     */
    protected boolean failed = false;
    
    protected BackupDestination progressTracker = new BackupDestination();

    ////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////

    protected BackupSet backupSet;
    protected String timestamp;
    protected String jobName;
    protected BackupLog backupLog = null;
    protected long timestampMillis;
    protected java.io.File destinationDir;
    protected boolean journalEnabled = false;
    protected JournalLog journal = null;
    protected File workingDirectory;
    protected boolean enabled = true;
    protected boolean ready = true;

    protected boolean keyRequired = false;
    /**
     * Starts as the set's stored encryption key; setDecryptionKey replaces it with the key
     * decrypted from the supplied password.
     */
    protected String decryptionKey;

    /**
     * Evaluated once when the class loads and shared by every instance. It is true if the system
     * property equals "true" ignoring case, or if the configuration enables the scheduler. It
     * decides whether doBackup checks for a running backup and which BackupMode is reported.
     */
    public static final boolean schedulerMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) ||
            AppConfig.isSchedulerEnabled();

    /**
     * Passed to BackupIpcThread from the constructor, so an override runs before the subclass's
     * own field initializers have run.
     */
    protected String getTaskType()
    {
        return "";
    }

    ////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////

    public BackupTask(BackupContext context, String bsetId, String timestamp, String jobName, BackupSetEvent event)
    {
        super(context, event);
        // bsetId must name a set in the profile, because the following lines dereference the
        // result without a check.
        backupSet = context.getProfile().getBackupSet(bsetId);
        this.jobName = jobName;
        this.timestamp = timestamp;
        
        // If the timestamp does not match this pattern and the parse returns null, the current
        // time is used for timestampMillis instead.
        Date date = DateFormatter.parse(timestamp, "yyyy-MM-dd-HH-mm-ss");
        timestampMillis = date == null ? System.currentTimeMillis() : date.getTime();
        String path = backupSet.getDirectory();
        // If canonicalising fails, the raw directory string is kept; either way the working
        // directory is the set's name under that path.
        try
        {
            path = new File(backupSet.getDirectory()).getCanonicalPath();
        }
        catch (Exception ex)
        {
            // keep the non-canonical path
        }
        workingDirectory = new File(path, backupSet.getName());

        journalEnabled = backupSet.getJournalSettings().isEnabled();

        decryptionKey = backupSet.getEncryptionKey();
        backupLog = new BackupLog(backupSet.getName(), timestamp, context);
        // The journal is created only if journaling is enabled at this point, and it receives the
        // key as read here; startLogging and stopLogging skip a null journal.
        if (journalEnabled)
        {
            journal = new JournalLog(backupSet.getName(), timestamp, decryptionKey);
        }

        // doBackup appends the stop status to this destination when the working directory cannot
        // be created.
        destinationDir = getBackupFile(context, backupSet, timestamp);
        journalEnabled = backupSet.getJournalSettings().isEnabled();

        ipcThread = new BackupIpcThread("[Thread][BackupIpcThread]", backupSet.getIpcFile(), getTaskType(), event);
    }

        /**
         * Returns without logging when disabled. Any exception from doBackup is reported as an
         * error event and swallowed, and the finally block removes the listener and stops the logs
         * even when doBackup returned early.
         */
        public void run()
        {
            if (!enabled)
            {
                return;
            }
    
            startLogging();
            event.addListener(eventListener);
    
            try
            {
                doBackup();
            }
            catch (Exception e)
            {
                event.fireLogErrorEvent(e.getMessage());
                event.fireLogLocalErrorEvent(e.getMessage());
                return;
            }
            finally
            {
                event.removeListener(eventListener);
                stopLogging();
            }
        }
    

    private void doBackup() throws MSExchangeExpt.ExchangeNotInstalled,
            IOException, InterruptedException
    {
        failed = false;
        enableBackupPrivilege3(backupSet);
        // Lowers the priority of the calling thread itself, which stays lowered after run returns.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        if (networkShare != null)
        {
            // The pipe slot path is the share's slot directory followed by the name of the home
            // directory's canonical path.
            String slots = networkShare.getMessagePipeSlotPath() + File.separator + context.getHomeDir().getCanonicalFile().getName();
            networkShare.sendPipe(slots, resource.getMessage("BS_START_BACKUP", backupSet.getDisplayName()));
        }

        String version = AppConfig.productName + " (" + AppConfig.getBuildNumber() + ")";
        String logMessage = resource.getMessage(BackupContext.getProductInfo().getVersionMessageKey(), version, "6.9.0.0");
        LogBackupEvent lb = new LogBackupEvent();
        lb.message = logMessage;
        lb.detail = "";
        lb.type = -1;
        // The same version message goes to the backup, info and server info event channels.
        event.fireLogBackupEvent(lb);
        event.fireLogInfoEvent(logMessage);
        event.fireLogServerInfoEvent(logMessage);            

        checkExchange();
        event.fireLogStartLocalEvent("");
        event.fireStartBackupEvent("");
        netUseAllShares(backupSet);

        // Outside scheduler mode, a true result from canStart fires the interrupted event and ends
        // the run before any hook or IPC thread starts.
        if (!schedulerMode) // if not backup fired from scheduler
        {
            RunningBackupInfo run = new RunningBackupInfo();
            if (canStart(run))
            {
                interruptByRunning(run.getBackupType());
                return;
            }
        }

        // Both conditions must hold for this silent return: the profile disallows backup and the
        // configuration flag is set.
        if (!context.getProfile().isBackupAllowed() && AppConfig.noNetwork)
        {
            return;
        }
        if (!shouldBackup())
        {
            return;
        }

        // The selection is empty only when both the file list and the directory list are empty.
        // The warning goes to the general and local channels, and no IPC thread is started.
        if (isSelectionEmpty())
        {
            String emptyLog = resource.getMessage("NO_FILE_SELECTED_BACKUP");

            event.fireLogWarnEvent(emptyLog);
            event.fireLogLocalWarnEvent(emptyLog);
            return;
        }

        preBackup();

        ipcThread.start();

        try
        {
            // An interrupt during this pause throws InterruptedException, which skips every hook;
            // the finally block still shuts down the IPC thread and run() reports the error.
            Thread.sleep(500);
            startDataTransfer();
            onStatusChange(backupSet.getStatus());

            try
            {
                // create working directory
                createWorkingDirectory();
            }
            catch (Exception e)
            {
                // The failure goes to the backup log, a backup event and the server error channel,
                // and the stop status is written to the destination. Returning here skips
                // postBackup and finish, but the finally block still runs.
                String msg = e.getMessage();
                backupLog.logError(msg);
                LogBackupEvent le = new LogBackupEvent();
                le.message = msg;
                le.detail = "";
                le.type = -1;
                event.fireLogBackupEvent(le);
                event.fireLogServerErrorEvent(msg);
                appendToFile(destinationDir, "error", getStopStatus());
                failed = true;
                return;
            }

            postBackup();
            finish();
        }
        finally
        {
            formatStatus(backupSet.getEndStatus());
            // Runs whether the hooks complete, return early or throw.
            ipcThread.shutdown();
        }
    }

    /**
     * Does nothing if the directory already exists. Otherwise it calls mkdirs and checks again,
     * and a missing directory after that becomes an exception that rethrow passes on unchecked, so
     * callers need not declare it.
     */
    protected void createWorkingDirectory()
    {
        try
        {
            if (!com.ixdaria.afc.util.FileOps.exists(workingDirectory))
            {
                com.ixdaria.afc.util.FileOps.mkdirs(workingDirectory);
                if (!com.ixdaria.afc.util.FileOps.exists(workingDirectory))
                {
                    String e = "Unable to create working directory, " + workingDirectory.getAbsolutePath();
                    throw new Exception(e);
                }
            }
        }
        catch (Throwable t)
        {
            // propagate the failure without declaring it
            throw rethrow(t);
        }
    }

    /**
     * Empty hooks: doBackup calls preBackup, startDataTransfer, onStatusChange with the set's
     * status, postBackup and finish, in that order. interruptByRunning also passes its reason to
     * onStatusChange.
     */
    protected void onStatusChange(String status)
    {
    }

    protected void preBackup()
    {
    }

    protected void postBackup()
    {
    }

    protected void startDataTransfer()
    {
    }

    /**
     * The null checks matter because the journal exists only if journaling was enabled at
     * construction.
     */
    protected void startLogging()
    {
        if (backupLog != null)
        {
            backupLog.start();
        }
        if (journal != null)
        {
            journal.start();
        }
    }

    private void stopLogging()
    {
        if (backupLog != null)
        {
            backupLog.stop();
        }
        if (journal != null)
        {
            journal.stop();
        }
    }

    protected boolean shouldBackup()
    {
        return true;
    }

    protected boolean isSelectionEmpty()
    {
        return backupSet.getFiles().isEmpty() && backupSet.getDirectories().isEmpty();
    }

    /**
     * With timestamp T these give "[T][running]", "[T][stop]" and "[T][status]".
     */
    protected String getRunningStatus()
    {
        return "[" + timestamp + "][" + "running" + "]";
    }

    protected String getStopStatus()
    {
        return "[" + timestamp + "][" + "stop" + "]";
    }

    protected String formatStatus(String status)
    {
        return "[" + timestamp + "][" + status + "]";
    }

    /**
     * Returns true only when deleteTempFile succeeds and isAllowed accepts the running type; the
     * && skips isAllowed when deleteTempFile returns false.
     */
    protected boolean canStart(RunningBackupInfo run)
    {
        if (deleteTempFile(ipcThread, run) && isAllowed(run.getBackupType()))
        {
            return true;
        }
        return false;
    }

    protected boolean isAllowed(String reason)
    {
        return true;
    }

    /**
     * Fires the interrupted event with empty text and passes the running backup type on as the
     * status.
     */
    protected void interruptByRunning(String reason)
    {
        event.fireInterruptedByRunning("");
        onStatusChange(reason);
    }

    /**
     * ObcBackupSet calls this before run(). It marks a key as required, clears ready, switches
     * journalEnabled on and stores the decrypted key. It does not create a journal, so a journal
     * exists only if journaling was already enabled at construction.
     */
    protected void setDecryptionKey(String key)
    {
        journalEnabled = true;
        ready = false;
        keyRequired = true;
        decryptionKey = BackupSet.decryptKey(context, key);
    }

    protected void finish()
    {
    }

    protected void checkExchange() throws MSExchangeExpt.ExchangeNotInstalled
    {
    }

    /**
     * RPC mode takes precedence over scheduler mode, and NORMAL applies only when neither holds.
     */
    protected BackupMode getBackupMode()
    {
        if (backupSet.isRpcMode())
        {
            return BackupMode.RPC;
        }
        if (schedulerMode)
        {
            return BackupMode.SCHEDULER;
        }
        else
        {
            return BackupMode.NORMAL;
        }
    }

    /**
     * The unchecked cast lets any Throwable escape without a throws clause. The method never
     * returns, and its RuntimeException return type only lets callers write "throw rethrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
