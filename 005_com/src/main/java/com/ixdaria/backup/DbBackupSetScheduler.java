/*
 * Runs database backups for one backup set as two stages in child processes: a spool stage that
 * launches the class named by getSpoolTarget and an upload stage that launches the class named by
 * getUploadTarget. The constructor starts one thread for a SpoolTask and one for an UploadTask,
 * and queueTask builds a BackupRun stamped with the current time and hands it to both workers. The
 * static helpers at the bottom give package classes access to the private spoolData and uploadData
 * and the aborted flag. Each stage builds a command line for the bundled JVM, a system Java, a
 * bare java command or, for Lotus Domino on Unix, a shell script, and runs it through
 * ProcessLauncher with a ProcessMonitor holding a listener. stop sets a flag, wakes the upload
 * delay, calls cancel on the lock checker and calls terminate on both workers.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ScheduleEntry;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import com.ixdaria.obcs.ProcessMonitor;

public abstract class DbBackupSetScheduler extends BackupSchedulerBase
{
    /**
     * Resolved against the absolute base folder; used only for Lotus Domino sets on Unix when a
     * bundled JVM was found.
     */
    private static final String runScript
        = "bin"+File.separator+"RunLotusBackup.sh";

    /**
     * Set only by stop; the upload loop stops waiting for the lock once it is true.
     */
    private boolean              stopRequested = false;
    /**
     * Checked at the start of each stage; while true neither stage launches anything, and
     * isAborted reports it.
     */
    private boolean              aborted       = false;
    /**
     * Each worker receives this scheduler; queueTask hands every accepted run to both of them.
     */
    private SpoolTask            spoolWorker   = new SpoolTask(this);
    private UploadTask           uploadWorker  = new UploadTask(this);
    /**
     * Provides the 30 second wait of the upload loop; stop calls wakeUp on it.
     */
    private Sleeper              delayer       = new Sleeper();
    private Thread               spoolThread;
    private Thread               uploadThread;


    private BackupContext hostConfig;
    private ProfileLoader providerInfo;
    private SchedulerSettings schedulerSettings = BackupContext.getSchedulerSettings();

    /**
     * Placed in the child's command line right after the class path, where java expects the main
     * class, and after the script's options in the Domino case.
     */
    public abstract String getSpoolTarget();

    public abstract String getUploadTarget();

    /**
     * Keeps the context a second time as hostConfig, along with the profile loader, then names and
     * starts both worker threads.
     */
    public DbBackupSetScheduler(BackupContext context, BackupSet schedule,
                                EventLog logger,
                                ProfileLoader providerInfo)
    {
        super(context, schedule, logger);

        hostConfig = context;
        this.providerInfo = providerInfo;

        // Thread names carry the set id, e.g. "[Spooling][BSET-ID=123]".
        spoolThread = new Thread(spoolWorker,
            "[Spooling][BSET-ID="+schedule.getId()+"]");
        uploadThread = new Thread(uploadWorker,
            "[Uploading][BSET-ID="+schedule.getId()+"]");

        // Both threads start here, so a constructed scheduler already has its two worker threads
        // running.
        spoolThread.start();
        uploadThread.start();

    }

    public final void logNextRun()
    {
        logNextRunTime();
    }

    /**
     * Queues up to two runs: an immediate entry named "Initiate Backup" with the set's backup type
     * when an initiate request is pending, then the set's triggered entry if there is one. Both
     * still pass through the checks in queueTask, so if the first is accepted, an unforced second
     * entry is dropped because lastRunTime was just updated.
     */
    public final void triggerPendingBackup()
    {
        if (schedule.isInitiateBackupPending())
        {
            long now = System.currentTimeMillis();;
            queueTask(new ScheduleEntry(Long.toString(now),
                                        "Initiate Backup",
                                        now,
                                        -1,
                                        schedule.getBackupType(),
                                        false));
        }
        ScheduleEntry triggeredTask = schedule.getTriggeredEntry();
        if (triggeredTask != null)
            queueTask(triggeredTask);
    }

    /**
     * The flag is set before the delay is woken, so a woken upload loop re-checks its condition
     * and exits.
     */
    public final void stop()
    {
        stopRequested = true;
        delayer.wakeUp();
        backupGuard.cancel();
        spoolWorker.terminate();
        uploadWorker.terminate();
    }

    /**
     * Synchronized so lastRunTime is read and updated as one step when several callers queue runs
     * at once.
     */
    public final synchronized void queueTask(ScheduleEntry task)
    {
        long now = System.currentTimeMillis();

        // Unforced runs less than 300000 ms (5 minutes) after the last accepted run are dropped:
        // with the last run at 10:00, a run at 10:04 is ignored and one at 10:05 is accepted.
        // Forced runs skip this check.
        if (!task.forced && now - lastRunTime < 300000)
                return;

        // Sets assigned to another computer are skipped before lastRunTime changes, so the skip
        // does not hold back later runs.
        if (!isScheduledForComputer(schedule.getId()))
        {
            String msg = logTag + "Skipping scheduled backup on this computer. "
                                + "Schedule should run on " + schedule.getComputerName()
                                + ", current computer name:" + computerName;
            logger.logInfo(msg);
            return;
        }

        lastRunTime = now;

        // A pending message replaces the wake-up notice; it is logged once and then cleared.
        if (pendingMessage != null)
        {
            logger.logInfo(pendingMessage);
            pendingMessage = null;
        }
        else if (schedule.getTriggeredEntry() != null)
        {
            String msg = logTag + "Wake Up ...";
            logger.logInfo(msg);
        }
        // An entry named "Initiate Backup", as triggerPendingBackup builds one, also logs a start
        // line.
        if ("Initiate Backup".equals(task.name))
        {
            logger.logInfo(logTag+"Start run initiate Backup");
        }

        // The same BackupRun object, built with the current time stamp and the task's backup type,
        // goes to both workers.
        BackupRun backupRun = new BackupRun(
                                this,
                                currentTimestamp(),
                                task.backupType);
        spoolWorker.spool(backupRun);
        uploadWorker.upload(backupRun);
    }

    /**
     * Launches the spool child process and logs any failure instead of throwing it. The listener
     * stays registered for the whole call and is removed in the outer finally, even after an early
     * return.
     */
    private final void spoolData(String runId, String backupType)
    {
        SpoolListener listener = new SpoolListener(this);
        ProcessMonitor registry = new ProcessMonitor();
        registry.addListener(listener);
        try
        {
            if (!aborted)
            {
                logSystemInfo();

                // Heap sizes are read from the context on every run, e.g. 128 and 768 give
                // -Xms128m and -Xmx768m.
                JvmMemorySettings m = hostConfig.getJvmMemorySettings();
                String vmMinMem = "-Xms"+m.getMinMemory()+"m";
                String vmMaxMem = "-Xmx"+m.getMaxMemory()+"m";

                Object warningThread = null;
                String c = "";

                if ("Lotus Domino".equals(schedule.getType()))
                {
                    try
                    {
                        // Application path and base bin directory are joined with ":", e.g.
                        // "/opt/app:/base/bin". On IOException the error is logged and the script
                        // launch, which needs c, is skipped.
                        c = schedule.getApplicationPath() + ":"
                        + hostConfig.getBaseDir() + File.separator + "bin";
                    }
                    catch (IOException e)
                    {
                       logger.logError(logTag + e.getMessage());
                       // Only the Unix script case returns, because only that command uses c; the
                       // other branches go on without it. Returning here skips the completion log
                       // but still removes the listener.
                       if (jvmExecutable != null && SystemConstants.isUnix)
                           return;
                    }
                }

                logger.logInfo(logTag+"Spooling data ...");
                try
                {
                    // jvmExecutable and runScript are both relative to this absolute folder, which
                    // is also passed to ProcessLauncher.execute.
                    File baseFolder = baseDir.getAbsoluteFile();

                    if (jvmExecutable != null)
                    {
                        if ( SystemConstants.isUnix
                             && "Lotus Domino".equals(schedule.getType()))
                        {
                            String program = baseFolder.getAbsolutePath()
                                    + File.separator + runScript;
                            // The script receives the colon-joined path, the scheduler property,
                            // the target class, set id, run id, backup type and output directory,
                            // with no heap, class path or base folder arguments.
                            String [] commands = {
                                program,
                                c,
                                "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                getSpoolTarget(),
                                schedule.getId(),
                                runId,
                                backupType,
                                outputDir.getAbsolutePath()
                            };
                            ProcessLauncher.execute(commands,
                                                                          null,
                                                                          baseFolder,
                                                                          registry);
                        }
                        else
                        {
                            // For the bundled JVM, memory, recovery, library path and the relative
                            // classPath come first; the tail after the target class is base
                            // folder, set id, run id, backup type and output directory.
                            String program = baseFolder.getAbsolutePath()
                                    + File.separator + jvmExecutable;

                            String [] commands = {
                                program,
                                vmMinMem,
                                vmMaxMem,
                                jvmRecoveryFlag,
                                libraryPathOption,
                                "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                "-cp",
                                classPath,
                                getSpoolTarget(),
                                baseFolder.getAbsolutePath(),
                                schedule.getId(),
                                runId,
                                backupType,
                                outputDir.getAbsolutePath()
                            };
                            ProcessLauncher.execute(commands,
                                                                          null,
                                                                          baseFolder,
                                                                          registry);
                        }
                    }
                    else if (SystemConstants.hasSystemJre)
                    {
                        // no bundled JVM, run the system "java" with absolute class path entries
                        String program = "java";
                        String baseFolderPath = baseFolder.getAbsolutePath();
                        // Each entry is made absolute, e.g. base /opt/app on Unix gives
                        // /opt/app/bin/:/opt/app/bin/obc.jar:/opt/app/bin/obc-lib.jar.
                        String combinedClassPath =
                            baseFolderPath + File.separator + bindir   + File.pathSeparator
                          + baseFolderPath + File.separator + obcJarPath + File.pathSeparator
                          + baseFolderPath + File.separator + obcLibJarPath;
                        String [] commands = {
                                    program,
                                    vmMinMem,
                                    vmMaxMem,
                                    jvmRecoveryFlag,
                                    libraryPathOption,
                                    "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                    "-cp",
                                    combinedClassPath,
                                    getSpoolTarget(),
                                    baseFolder.getAbsolutePath(),
                                    schedule.getId(),
                                    runId,
                                    backupType,
                                    outputDir.getAbsolutePath()
                                };
                        ProcessLauncher.execute(commands,
                                                                      null,
                                                                      baseFolder,
                                                                      registry);
                    }
                    else
                    {
                        // Last resort: plain java with the relative class path and otherwise the
                        // same arguments as the system Java branch.
                        String [] commands = {
                                "java",
                                vmMinMem,
                                vmMaxMem,
                                jvmRecoveryFlag,
                                libraryPathOption,
                                "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                "-cp",
                                classPath,
                                getSpoolTarget(),
                                baseFolder.getAbsolutePath(),
                                schedule.getId(),
                                runId,
                                backupType,
                                outputDir.getAbsolutePath()
                        };
                        ProcessLauncher.execute(commands,
                                                                      null,
                                                                      baseFolder,
                                                                      registry);
                    }
                }
                catch (InterruptedException e)
                {   // nothing to do
                }
                catch (Exception e)
                {
                    // Any other failure is logged with its message and ends the stage; the finally
                    // then logs completion whatever the outcome.
                    String msg = logTag + "[DBBackupSetScheduler.spoolData] Error spooling data. Reason = '"
                                        + e.getMessage() + "'.";
                    logger.logError(msg);
                }
                finally
                {
                    logger.logInfo(logTag+"Finsihed spooling data");
                }
            }
        }
        finally
        {
            registry.removeListener(listener);
        }
    }

    /**
     * Unlike spoolData, waits in a loop while another backup holds the lock, pausing 30000 ms (30
     * s) between checks, and leaves without launching anything once stop is requested.
     */
    private final void uploadData(String runId, String backupType)
    {
        UploadListener listener = new UploadListener(this);
        ProcessMonitor registry = new ProcessMonitor();
        registry.addListener(listener);
        try
        {
            if (!aborted)
            {

                // The body launches at most once: success, interruption and failure all break, so
                // only the lock wait repeats.
                while (!stopRequested)
                {
                    if (isAnotherBackupRunning())
                    {
                        String msg = logTag + "Another backup is in progress. Uploading "
                                            + "is deferred. Retry in "
                                            + Long.toString(30) +
                                            " sec";
                        logger.logInfo(msg);
                        // stop calls wakeUp on this same delayer; the continue then re-reads
                        // stopRequested before the next lock check.
                        delayer.pause(30000);
                        continue;
                    }

                    logSystemInfo();

                    JvmMemorySettings m = hostConfig.getJvmMemorySettings();
                    String vmMinMem = "-Xms"+m.getMinMemory()+"m";
                    String vmMaxMem = "-Xmx"+m.getMaxMemory()+"m";

                    Object warningThread = null;
                    String c = "";

                    if ("Lotus Domino".equals(schedule.getType()))
                    {
                        try
                        {
                            c = schedule.getApplicationPath() + ":"
                            + hostConfig.getBaseDir() + File.separator + "bin";
                        }
                        catch (IOException e)
                        {
                           logger.logError(logTag + e.getMessage());
                           // Same rule as in the spool stage: only the Unix script case returns,
                           // which also skips the completion log.
                           if (jvmExecutable != null && SystemConstants.isUnix)
                               return;
                        }
                    }

                    logger.logInfo(logTag+"Uploading data");
                    try
                    {
                        File baseFolder = baseDir.getAbsoluteFile();

                        if (jvmExecutable != null)
                        {
                            if ( SystemConstants.isUnix
                                 && "Lotus Domino".equals(schedule.getType()))
                            {
                                String program = baseFolder.getAbsolutePath()
                                        + File.separator + runScript;
                                // Same layout as the spool script call, with the upload target in
                                // place of the spool target.
                                String [] commands = {
                                    program,
                                    c,
                                    "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                    getUploadTarget(),
                                    schedule.getId(),
                                    runId,
                                    backupType,
                                    outputDir.getAbsolutePath()
                                };
                                ProcessLauncher.execute(commands,
                                                                              null,
                                                                              baseFolder,
                                                                              registry);
                            }
                            else
                            {
                                String program = baseFolder.getAbsolutePath()
                                        + File.separator + jvmExecutable;

                                // Same layout as the bundled JVM spool call, with the upload
                                // target.
                                String [] commands = {
                                    program,
                                    vmMinMem,
                                    vmMaxMem,
                                    jvmRecoveryFlag,
                                    libraryPathOption,
                                    "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                    "-cp",
                                    classPath,
                                    getUploadTarget(),
                                    baseFolder.getAbsolutePath(),
                                    schedule.getId(),
                                    runId,
                                    backupType,
                                    outputDir.getAbsolutePath()
                                };
                                ProcessLauncher.execute(commands,
                                                                              null,
                                                                              baseFolder,
                                                                              registry);
                            }
                        }
                        else if (SystemConstants.hasSystemJre)
                        {
                            // no bundled JVM, run the system "java" with absolute class path entries
                            String program = "java";
                            String baseFolderPath = baseFolder.getAbsolutePath();
                            // Same absolute class path construction as in spoolData.
                            String combinedClassPath =
                                baseFolderPath + File.separator + bindir        + File.pathSeparator
                              + baseFolderPath + File.separator + obcJarPath    + File.pathSeparator
                              + baseFolderPath + File.separator + obcLibJarPath;
                            String [] commands = {
                                        program,
                                        vmMinMem,
                                        vmMaxMem,
                                        jvmRecoveryFlag,
                                        libraryPathOption,
                                        "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                        "-cp",
                                        combinedClassPath,
                                        getUploadTarget(),
                                        baseFolder.getAbsolutePath(),
                                        schedule.getId(),
                                        runId,
                                        backupType,
                                        outputDir.getAbsolutePath()
                                    };
                            ProcessLauncher.execute(commands,
                                                                          null,
                                                                          baseFolder,
                                                                          registry);
                        }
                        else
                        {
                            String [] commands = {
                                    "java",
                                    vmMinMem,
                                    vmMaxMem,
                                    jvmRecoveryFlag,
                                    libraryPathOption,
                                    "-Dcom.ixdaria.obcs.sch.scheduler=true",
                                    "-cp",
                                    classPath,
                                    getUploadTarget(),
                                    baseFolder.getAbsolutePath(),
                                    schedule.getId(),
                                    runId,
                                    backupType,
                                    outputDir.getAbsolutePath()
                            };
                            ProcessLauncher.execute(commands,
                                                                          null,
                                                                          baseFolder,
                                                                          registry);
                        }

                        // A completed launch ends the loop; the finally still logs completion
                        // before the break takes effect.
                        break;
                    }
                    catch (InterruptedException e)
                    {   // nothing to do
                        // Interruption ends the stage quietly, with no error logged.
                        break;
                    }
                    catch (Exception e)
                    {
                        String msg = logTag + "[DBBackupSetScheduler.uploadData] Error uploading data. Reason = '"
                                            + e.getMessage() + "'.";
                        logger.logError(msg);
                        break;
                    }
                    finally
                    {
                        logger.logInfo(logTag+"Finished uploading data");
                    }
                }
            }
        }
        finally
        {
            registry.removeListener(listener);
        }
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1; each field below 10 gets a leading zero, so 5
     * becomes "05", giving year-month-day-hour-minute-second joined by hyphens in local time.
     */
    protected static final String currentTimestamp()
    {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int M = c.get(Calendar.MONTH)+1;
        int D = c.get(Calendar.DAY_OF_MONTH);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        String timestamp = Integer.toString(y)
            + "-" + (M<10 ? "0" : "") + Integer.toString(M)
            + "-" + (D<10 ? "0" : "") + Integer.toString(D)
            + "-" + (h<10 ? "0" : "") + Integer.toString(h)
            + "-" + (m<10 ? "0" : "") + Integer.toString(m)
            + "-" + (s<10 ? "0" : "") + Integer.toString(s);
        return timestamp;
    }

    /**
     * These static accessors let other classes in the package read aborted and run the private
     * stages of a given scheduler.
     */
    static final boolean isAborted(DbBackupSetScheduler owner)
    {
        return owner.aborted;
    }

    static final void spoolDataOf(DbBackupSetScheduler owner, String runId, String backupType)
    {
        owner.spoolData(runId, backupType);
    }

    static final void uploadDataOf(DbBackupSetScheduler owner, String runId, String backupType)
    {
        owner.uploadData(runId, backupType);
    }
}
