/*
 * Runs a backup set's due, triggered and server initiated backups, each as a separate Java process
 * started from its own thread. triggerPendingBackup turns a pending server initiated backup into a
 * forced entry and also runs any triggered entry, both through runBackup. runBackup filters an
 * entry by the five-minute gap, a still running backup and the computer it is scheduled for, then
 * records lastRunTime and builds the command line with getCommand. When the entry has an end time,
 * a daemon timer thread waits on the launch thread and calls backupGuard.cancel if the launch
 * thread is still alive; stop calls the same cancel. runBackup is synchronized, so the check and
 * update of lastRunTime never interleave between callers.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ScheduleEntry;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obcs.ProcessListener;
import com.ixdaria.obcs.ProcessOutput;

import java.io.File;
import com.ixdaria.obcs.ProcessMonitor;

/**
 * Runs the due backups of a backup set that is backed up in one step (file sets and the types
 * without a spooling stage): each run is a child Java process of RunBackupSet. A run with a
 * backup window is asked to stop when the window ends.
 *
 * @see DbBackupSetScheduler
 */
public class BasicBackupSetScheduler extends BackupSchedulerBase
{
    private static final String mainClass = "RunBackupSet";

    public BasicBackupSetScheduler(BackupContext context, BackupSet schedule,
                                   EventLog logger,
                                   ProfileLoader providerInfo)
    {
        super(context, schedule, logger);
    }

    public final void logNextRun()
    {
        logNextRunTime();
    }

    public final void triggerPendingBackup()
    {
        if (schedule.isInitiateBackupPending())
        {
            // The pending server initiated backup becomes an entry named "Initiate Backup", keyed
            // by the current time, with end time -1 (no window) and forced, so the five-minute gap
            // never drops it; runBackup matches that name to skip it while another backup runs.
            long now = System.currentTimeMillis();
            runBackup(new ScheduleEntry(Long.toString(now),
                                        "Initiate Backup",
                                        now,
                                        -1,
                                        schedule.getBackupType(),
                                        true));
        }
        // When the initiated run above went ahead, lastRunTime is now, so an unforced triggered
        // entry in the same call is dropped by the five-minute gap.
        ScheduleEntry triggeredTask = schedule.getTriggeredEntry();
        if (triggeredTask != null)
            runBackup(triggeredTask);
    }

    /**
     * Asks the running backup, if any, to stop.
     */
    public final void stop()
    {
        backupGuard.cancel();
    }

    /**
     * Unforced runs within five minutes of the last one are dropped, and a server initiated run
     * is dropped while the set's backup is still running.
     */
    public final synchronized void runBackup(ScheduleEntry task)
    {
        long now = System.currentTimeMillis();

        // 300000 ms is five minutes: with a last run at time t, an unforced entry at t + 299999 ms
        // returns here without any log line.
        if (!task.forced && now - lastRunTime < 300000)
            return;

        if ("Initiate Backup".equals(task.name) && isAnotherBackupRunning())
        {
            logger.logInfo(logTag + "Backup is still running. Initiated backup skipped.");
            return;
        }

        if (!isScheduledForComputer(schedule.getId()))
        {
            logger.logInfo(logTag + "Skipping scheduled backup on this computer. "
                                  + "Schedule should run on " + schedule.getComputerName()
                                  + ", current computer name:" + computerName);
            return;
        }

        // lastRunTime is set only after every check has passed, so a skipped entry does not push
        // back the next one.
        lastRunTime = now;
        logger.logInfo(logTag + "Wake Up ...");
        if ("Initiate Backup".equals(task.name))
            logger.logInfo(logTag + "Start running server initiated backup.");

        // the time left of the backup window; none when the entry has no stop time
        final long window = task.endTime < 0 ? -1 : task.endTime - now;
        // A window of zero or less covers both an entry without an end time (-1) and an end time
        // already past; neither gets a timer.
        if (window <= 0)
        {
            logger.logInfo(logTag + "This backup job will run to its completion.");
        }
        else
        {
            // For example, a window of 5400000 ms is logged as "1 hr 30 min 0 sec".
            logger.logInfo(logTag + "This backup job will be interrupted if it still runs after "
                                  + Long.toString(window/1000/60/60) + " hr "
                                  + Long.toString((window/1000/60)%60) + " min "
                                  + Long.toString((window/1000)%60) + " sec");
        }

        // A null or empty backup type falls back to "FILE", which is handed to the child process
        // as an argument.
        String type = task.backupType != null && !"".equals(task.backupType) ? task.backupType : "FILE";
        final String [] commands = getCommand(type);
        final File baseFolder = baseDir.getAbsoluteFile();
        // A fresh monitor for each run sends the child's output lines to logOutput and its error
        // lines to logError, both tagged with the main class name.
        final ProcessMonitor registry = new ProcessMonitor();
        registry.addListener(new ProcessListener()
        {
            public void logInfo(ProcessOutput output)
            {
                logOutput(mainClass, output.toString(), logger);
            }

            public void logError(ProcessOutput output)
            {
                BasicBackupSetScheduler.this.logError(mainClass, output.toString(), logger);
            }
        });

        logger.logInfo(logTag + "Start running backup");
        // The launch runs on its own thread, so runBackup returns without waiting for the child;
        // the timer below takes this thread's liveness as the backup's.
        final Thread backup = new Thread("[Backup][BSET-ID=" + schedule.getId() + "]")
        {
            public void run()
            {
                try
                {
                    // An InterruptedException is ignored, any other failure is logged with its
                    // message, and the finished line is logged in every case.
                    ProcessLauncher.execute(commands, null, baseFolder, registry);
                }
                catch (InterruptedException e)
                {   // nothing to do
                }
                catch (Exception e)
                {
                    logger.logError(logTag + "Error running backup set Reason = '" + e.getMessage() + "'.");
                }
                finally
                {
                    logger.logInfo(logTag + "Finished running backup");
                }
            }
        };
        backup.start();

        if (window > 0)
        {
            Thread timer = new Thread("[BackupWindow][BSET-ID=" + schedule.getId() + "]")
            {
                public void run()
                {
                    try
                    {
                        // join waits at most the window and returns early when the backup thread
                        // ends first; isAlive then tells whether the window was overrun.
                        backup.join(window);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupted timer returns without cancelling the backup.
                        return;
                    }
                    if (backup.isAlive())
                    {
                        logger.logInfo(logTag + "Backup window is over. Stopping backup ...");
                        backupGuard.cancel();
                    }
                }
            };
            // As a daemon, the waiting timer does not keep the JVM alive.
            timer.setDaemon(true);
            timer.start();
        }
    }

    /**
     * The bundled JVM when there is one, else the system "java" with the class path made
     * absolute, else "java" with the relative class path.
     */
    private final String [] getCommand(String type)
    {
        JvmMemorySettings m = context.getJvmMemorySettings();
        String baseFolderPath = baseDir.getAbsolutePath();
        String program = "java";
        String cp = classPath;
        // With a bundled JVM, its path is taken relative to the base folder and the class path is
        // used as given.
        if (jvmExecutable != null)
        {
            program = baseFolderPath + File.separator + jvmExecutable;
        }
        else if (SystemConstants.hasSystemJre)
        {
            // With a system JRE, the class path is rebuilt from bindir, obcJarPath and
            // obcLibJarPath, each prefixed with the absolute base folder.
            cp = baseFolderPath + File.separator + bindir     + File.pathSeparator
               + baseFolderPath + File.separator + obcJarPath + File.pathSeparator
               + baseFolderPath + File.separator + obcLibJarPath;
        }
        // Heap sizes are in megabytes, so a minimum of 128 gives "-Xms128m"; after the main class,
        // the child gets the base folder, the set id, the backup type and the output folder, in
        // that order.
        return new String [] {
            program,
            "-Xms" + m.getMinMemory() + "m",
            "-Xmx" + m.getMaxMemory() + "m",
            jvmRecoveryFlag,
            libraryPathOption,
            "-Dcom.ixdaria.obcs.sch.scheduler=true",
            "-cp",
            cp,
            mainClass,
            baseFolderPath,
            schedule.getId(),
            type,
            outputDir.getAbsolutePath()
        };
    }
}
