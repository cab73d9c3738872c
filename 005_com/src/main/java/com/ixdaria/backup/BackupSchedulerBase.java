/*
 * Provides the shared state and helpers for a scheduler of one backup set: the context, the set's
 * schedule, an event log, a lock checker keyed by the set id, and the path of a bundled Java
 * executable found under baseDir/jvm/bin. The constructor hands 60000 to TimedLoop, builds a log
 * prefix from the set's name and id, and then searches for the executable. Subclasses pick the
 * earliest schedule entry through selectNextTask, log the time left until it through
 * logNextRunTime, and relay child process output through logOutput and logError. updateSchedule
 * swaps in a new set and logs its next run.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ScheduleEntry;

import java.io.File;
import java.util.Iterator;

/**
 * Base class of the backup set schedulers.
 */
public abstract class BackupSchedulerBase extends TimedLoop implements SchedulerTask
{
    /**
     * Debug is on only when this property equals "true" ignoring case; an unset property gives
     * null, which equalsIgnoreCase treats as false.
     */
    private static final String debugSetting = System.getProperty( "com.ixdaria.obcs.sch.GenericScheduler.debug" );
    public static final boolean debug        = "true".equalsIgnoreCase( debugSetting );
    public static final String javaVendor    = System.getProperty( "java.vendor" );
    public static final String javaVersion   = System.getProperty( "java.version" );
    public static final boolean isJava13     = javaVersion.startsWith( "1.3" );
    public static final boolean isJava14     = javaVersion.startsWith( "1.4" );
    /**
     * When SystemConstants.noXrs is set, a dummy -D property fills the flag's slot so the command
     * arrays keep the same length and order; otherwise -Xrs is passed.
     */
    public static final String jvmRecoveryFlag =
        SystemConstants.noXrs ? "-DdummyXrs=dummyXrs" : "-Xrs";
    public static final String bindir = "bin" + File.separator;
    public static final String libraryPathOption =
            "-Djava.library.path=bin" + File.pathSeparator + "lib";
    public static final String obcJarPath    = bindir + "obc.jar";
    public static final String obcLibJarPath = bindir + "obc-lib.jar";
    /**
     * Relative entries, e.g. on Unix "bin/:bin/obc.jar:bin/obc-lib.jar"; a JVM resolves relative
     * class path entries against its working directory.
     */
    public static final String classPath
        = bindir + File.pathSeparator + obcJarPath + File.pathSeparator + obcLibJarPath;
    public static final String configFilePath = "config" + File.separator + "config.sys";


    protected String jvmExecutable;

    protected BackupContext context;

    protected EventLog logger;

    protected File baseDir;
    protected File outputDir;

    protected String logPrefix;

    /**
     * Milliseconds of the last accepted run, 0 until a run is queued; subclasses compare against
     * it to space out runs.
     */
    protected long lastRunTime = 0;

    protected BackupSet schedule;
    protected BackupLockChecker backupGuard;
    /**
     * Message held until the next run is accepted; null means there is nothing waiting to be
     * logged.
     */
    protected String pendingMessage = null;

    protected String computerName = SystemConstants.getComputerName();
    public String logTag = "";

    public BackupSchedulerBase(BackupContext context, BackupSet schedule, EventLog logger)
    {
        super(60000);
        this.context  = context;
        this.schedule = schedule;
        this.logger   = logger;

        this.backupGuard = new BackupLockChecker(context, schedule.getId());

        baseDir = context.getBaseDir();
        outputDir = context.getOutputDir();

        // For a set named "Daily" with id "123" this gives "[Daily (123)] ".
        logPrefix = "[" + schedule.getName() + " (" + schedule.getId() + ")] ";

        logTag = logPrefix;
        // With verbose debugging, "@" and the hash of the constructing thread are appended to the
        // tag.
        if (DebugFlags.verbose)
            logTag += "@" + Thread.currentThread().hashCode();

        // initialize jvmExecutable
        File f = new File(baseDir, "jvm"+File.separator+"bin");
        // Search order is any file accepted by JvmBinFilter, then java, javaw.exe and java.exe;
        // the first hit is stored relative to baseDir and the constructor returns. A missing
        // jvm/bin directory makes listFiles return null, which the check below handles. If nothing
        // is found, jvmExecutable stays null and subclasses fall back to launching plain java.
        File [] binFiles = f.listFiles(new JvmBinFilter(this));
        if (binFiles != null && 0 < binFiles.length)
        {
            jvmExecutable = "jvm"+File.separator+"bin"+File.separator
                            +binFiles[0].getName();
            return;
        }
        f = new File(new File(baseDir, "jvm"+File.separator+"bin"), "java");
        if (f.exists())
        {
            jvmExecutable = "jvm"+File.separator+"bin"+File.separator
                            +f.getName();
            return;
        }
        f = new File(new File(baseDir, "jvm"+File.separator+"bin"), "javaw.exe");
        if (f.exists())
        {
            jvmExecutable = "jvm"+File.separator+"bin"+File.separator
                            + f.getName();
            return;
        }
        f = new File(new File(baseDir, "jvm"+File.separator+"bin"), "java.exe");
        if (f.exists())
        {
            jvmExecutable = "jvm"+File.separator+"bin"+File.separator
                            + f.getName();
            return;
        }
    }

    public final void updateSchedule(BackupSet schedule)
    {
        this.schedule = schedule;
        logNextRunTime();
    }

    public final BackupSet getSchedule()
    {
        return schedule;
    }

    /**
     * Looks the set up again by id in the context's current profile instead of using the schedule
     * field, so the profile's latest run-on-this-computer setting decides.
     */
    protected final boolean isScheduledForComputer(String backupSetId)
    {
        return context.getProfile().getBackupSet(backupSetId).isRunOnThisComputer();
    }

    protected final boolean isAnotherBackupRunning()
    {
        return backupGuard.isLocked();
    }

    /**
     * Null text is dropped; with a null logger the entry is built but not written.
     */
    protected final void logOutput(String cmd, String text, EventLog logger)
    {
        if (text == null)
            return;
        String entry = "[OBM.OutputStream][" + cmd + "] " + text;
        if (logger != null)
        {
            logger.logInfo(entry);
        }
    }

    protected final void logError(String cmd, String text, EventLog logger)
    {
        if (text == null)
            return;
        String entry = "[OBM.ErrorStream][" + cmd + "] " + text;
        if (logger != null)
            logger.logError(entry);
    }

    /**
     * Linear scan for the entry with the smallest time; null entries are skipped, and an empty
     * list gives null.
     */
    protected final ScheduleEntry selectNextTask()
    {
        ScheduleEntry nextTask = null;

        for (Iterator i = schedule.getScheduleEntries().iterator();
             i.hasNext(); )
        {
            ScheduleEntry entry = (ScheduleEntry) i.next();
            if (entry == null)
                continue;
            // On equal times DATABASE beats DIFFERENTIAL and DIFFERENTIAL beats the rest; between
            // other types the later entry wins, e.g. FULL then INCREMENTAL picks INCREMENTAL,
            // while DIFFERENTIAL then FULL keeps DIFFERENTIAL.
            if (nextTask == null || nextTask.time > entry.time)
                nextTask = entry;
            else if (nextTask.time == entry.time)
            {
                // give priority to database backup type
                if ("DATABASE".equals(nextTask.backupType))
                    continue;
                else if ("DIFFERENTIAL".equals(nextTask.backupType))
                {
                    if ("DATABASE".equals(entry.backupType))
                        nextTask = entry;
                    else
                        continue;
                }
                else
                    nextTask = entry;
            }
        }
        return nextTask;
    }

    protected final void logSystemInfo()
    {
        logger.logInfo(logTag + " Scheduler version=" + "5.5.5.0");
        logger.logInfo(logTag + " OS Name=" + SystemConstants.osName);
        logger.logInfo(logTag + " Java vendor='" + SystemConstants.javaVendor + "' version='" + SystemConstants.javaVersion + "'");
        logger.logInfo(logTag + " ComputerName=" + computerName);
    }

    protected final void logNextRunTime()
    {
        ScheduleEntry nextTask = selectNextTask();
        // Nothing is logged when there is no entry or its time is negative.
        if (nextTask == null || nextTask.time < 0)
        {
            return;
        }
        // The remaining milliseconds are split into hours, minutes and seconds, e.g. 5,025,000 ms
        // gives 1 hr 23 min 45 sec; a time already past gives negative parts.
        long remain = nextTask.time - System.currentTimeMillis();
        String msg = logTag + " Next backup will run in "
                                    + Long.toString(remain/1000/60/60) + " hr "
                                    + Long.toString((remain/1000/60)%60) + " min "
                                    + Long.toString((remain/1000)%60) + " sec";
        logger.logInfo(msg);
    }
}
