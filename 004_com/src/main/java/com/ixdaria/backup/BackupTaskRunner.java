package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.Date;
import java.util.EventListener;

public class BackupTaskRunner extends BackupTask
{
    
    /**
     * Created for each instance and bound to this runner.
     */
    private Thread watcher = new ScheduleInterruptWatcher(this);

    /** The listener attached to the backup set event while the task runs. */
    private EventListener listener = new BackupListener(this);
    
    /** True if schedule is enabled, otherwise false. */
    public static final boolean schedulerEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"))
            || Platform.isSchedulerProcess();
    
    private ObcRes resources = ObcConfig.getRes();    
    
    private boolean running = false;
    
    private boolean cancelled = false;
    
    private PauseGate logs = new PauseGate();
    
    private CommandQueue commandQueue = new CommandQueue();
    
    /** The backup set looked up from the given id. */
    private BackupSet backupSet;
    
    /** The backup set event passed to this task. */
    private BackupSetEvent event9;

    /** The timestamp of this backup job. */
    private String timestamp;
    
    /** The backup job logger. */
    private BackupJobLogger primaryTask;

    /** The time when the backup job starts. */
    private long timeMillis;
    
    /** The root folder of the backup destination. */
    private File destDir;
    
    private ObcConfig context;
    
    private File stateFile;
    
    private WindowsSystemBackup backupInfo = null;
    
    private boolean hasAuxTask = false;
    
    /** Only created when the auxiliary task is enabled. */
    private BackupLogger secondaryTask = null;
    
    /** Only created on Windows. */
    protected static WindowsUtil windowsUtil = null;
    
    /**
     * Runs once at class load, so all instances share one WindowsUtil.
     */
    static
    {
        if(Platform.isWindows)
        {
            windowsUtil = new WindowsUtil();
        }
    }
    
    protected String label = null;
    
    /**
     * Constructor for a backup task runner.
     * @param context the obc context
     * @param backupSetId the id of the backup set
     * @param timestamp
     * @throws Win2008OnlyException
     */
    public BackupTaskRunner(ObcConfig context, String backupSetId, String timestamp, String label, BackupSetEvent event) throws Win2008OnlyException
    {
        super(event);
        this.context = context;
        // The id must name a backup set in the session, because the lines below use it straight
        // away.
        this.backupSet = context.getSessionInfo().getBackupSet(backupSetId);
        this.event9 = event;
        this.timestamp = timestamp;
        this.label = label;
        
        // A timestamp that does not parse as yyyy-MM-dd-HH-mm-ss falls back to the current time,
        // and that time then sets the destination root.
        Date legacyTime = DateUtil.parseDate(timestamp,"yyyy-MM-dd-HH-mm-ss");
        timeMillis = legacyTime == null? System.currentTimeMillis() : legacyTime.getTime();
        backupInfo = new WindowsSystemBackup(backupSet.getBackupDestination(), timeMillis, backupSet);
        destDir = new File(backupInfo.getRootPath());
        
        this.stateFile = BackupTask.getIpcBackupSetDir(context, backupSet, timestamp);
        // The auxiliary flag is read once here. Later changes to the setting do not affect this
        // run.
        this.hasAuxTask = backupSet.getBackupSetting().isAuxTaskEnabled();
    }

    /* Runs the task with the listener attached to the backup set event;
     * errors are reported through the event.
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run()
    {
        // Tasks start before the listener is attached and outside the try, so a failure here
        // leaves the listener unattached and skips the finally block.
        startTasks();
        event9.addListener(listener);
        try
        {
            doWork();
        }
        catch(Exception e)
        {
            // The message goes to both the local error log and the general error event.
            event9.fireLogLocalErrorEvent(e.getMessage());
            event9.fireLogErrorEvent(e.getMessage());
            return;
        }
        finally
        {
            // Runs on success and failure alike, and detaches the listener before the loggers
            // stop.
            event9.removeListener(listener);
            stopTasks();
        }
    }
    
    private final void doWork()
    {
    }
    
    /**
     * Starts the backup job logger and, if enabled, the auxiliary task.
     */
    private final void startTasks()
    {
        primaryTask = new BackupJobLogger(backupSet.getSessionId(), timestamp, context);
        primaryTask.startLogging();
        
        if (hasAuxTask)
        {
            secondaryTask = new BackupLogger(backupSet.getSessionId(), timestamp, context);
            secondaryTask.start();
        }
    }
    
    
    /**
     * Stops the tasks started by startTasks.
     */
    private final void stopTasks()
    {
        // The null checks let this run even if startTasks stopped part way.
        if (primaryTask != null)
            primaryTask.stopLogging();
        if (secondaryTask != null)
            secondaryTask.stop();
    }

    /**
     * Static accessors give same-package classes access to private state. setCancelled returns the
     * value it was given.
     */
    static final BackupSet backupSetOf(BackupTaskRunner runner)
    {
        return runner.backupSet;
    }

    static final BackupSetEvent eventOf(BackupTaskRunner runner)
    {
        return runner.event9;
    }

    static final boolean cancelledOf(BackupTaskRunner runner)
    {
        return runner.cancelled;
    }

    static final PauseGate logsOf(BackupTaskRunner runner)
    {
        return runner.logs;
    }

    static final boolean runningOf(BackupTaskRunner runner)
    {
        return runner.running;
    }

    static final BackupJobLogger primaryTaskOf(BackupTaskRunner runner)
    {
        return runner.primaryTask;
    }

    static final File stateFileOf(BackupTaskRunner runner)
    {
        return runner.stateFile;
    }

    static final ObcConfig contextOf(BackupTaskRunner runner)
    {
        return runner.context;
    }

    static final String timestampOf(BackupTaskRunner runner)
    {
        return runner.timestamp;
    }

    static final boolean setCancelled(BackupTaskRunner runner, boolean cancelled)
    {
        runner.cancelled = cancelled;
        return cancelled;
    }

    static final BackupLogger secondaryTaskOf(BackupTaskRunner runner)
    {
        return runner.secondaryTask;
    }
}
