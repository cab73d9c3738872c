/*
 * Runs one user's backup-set schedulers. run() first loads the schedule configuration with
 * retries, then polls every 5 seconds, calling reloadSchedulers after an idle gap, after
 * CHECK_INTERVAL, or when the manager reports a change. reloadSchedulers reconciles the schedulers
 * list, one SchedulerThread per backup set, against the current set list. stop(), called from
 * another thread, sets stopRequested and wakes the stopper so sleeps end early. All lines go
 * through logTask, which writes the log on its own thread.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class UserScheduler implements Runnable {

    /**
     * 60000 ms (1 minute) on Mac, 300000 ms (5 minutes) elsewhere.
     */
    private final static long CHECK_INTERVAL = AppFlags.isMac ? 60000 : 5 * 60000;

    /**
     * A relative path, resolved under schedulerDir in the constructor.
     */
    private final static String DEBUG_LOG_PATH = new StringBuffer().append("log").append(File.separator).append("Scheduler").append(File.separator).append("debug.log").toString();

    private BackupFolder backupFolder;
    private BaseTask logTask;
    private File schedulerDir;
    
    private ScheduleManager scheduler;
    private BackupSetEventSource2 eventSource = new BackupSetEventSource2();
    private EventDispatcher dispatcher;
    
    private Listener listener = new UserSchedulerListener(this);
    private BackupSetEventListener eventListener = new UserSchedulerBackupSetListener(this);
    
    /**
     * Every wait in run() goes through this object so that stop() can cut it short.
     */
    private Stopper stopper;
    /**
     * Holds the SchedulerThread of each active backup set; only the run thread, through
     * reloadSchedulers and stopAll, changes it.
     */
    private ArrayList schedulers;
    private boolean stopRequested = false;

    public UserScheduler(BackupFolder backupFolder){
        dispatcher = new EventDispatcher();
        stopper = new Stopper();
        schedulers = new ArrayList();

        this.backupFolder = backupFolder;

        schedulerDir = backupFolder.getSchedulerDir();
        if (!schedulerDir.exists()) {
            schedulerDir.mkdirs();
            try {
                // processLog is a field initializer, so it is already set when the constructor
                // body reaches this chmod call. Failures are ignored.
                chmod(schedulerDir.getAbsolutePath());
            } catch (Exception e) {}
        }
        scheduler = new ScheduleManager(backupFolder, dispatcher);
        File logPath = new File(schedulerDir, "log");
        if (!logPath.exists()) {
            logPath.mkdirs();
            try {
                chmod(logPath.getAbsolutePath());
            } catch (Exception e) {}
        }
        // The size, count and interval arguments are passed to BaseTask as given.
        logTask = new BaseTask(new File(schedulerDir, DEBUG_LOG_PATH), 262144L, 10, 5 * 1000);
        dispatcher.addListener(listener);
        eventSource.addListener(eventListener);
    }
    
    public final BackupFolder getBackupFolder() {
    	return backupFolder;
    }

    public final String getSchedulerDirPath() {
        return schedulerDir.getAbsolutePath();
    }

    public final void run() {
        final String METHOD_NAME = "UserScheduler.run";

        // logTask runs on its own thread. The outer finally closes it on every exit, including the
        // early returns.
        new Thread(logTask, "[Logger-UserScheduler]").start();
        try {
            writeInfo("Scheduler Version='5.5.7.4'");
            writeInfo(new StringBuffer().append("OS Name='").append(AppFlags.osName).append("'").append(" Version='").append(AppFlags.osVersion).append("'").toString());
            writeInfo(new StringBuffer().append("Java Vendor='").append(AppFlags.javaVendor).append("'").append(" Version='").append(AppFlags.javaVersion).append("'").toString());
            writeInfo(new StringBuffer().append("Computer Name='").append(AppFlags.getComputerName()).append("'").toString());
            writeInfo(new StringBuffer().append("User='").append(backupFolder.getUserProfile().getLoginName()).append("'").append(" Server='").append(ServerUtil.toDisplayString(backupFolder.getUserProfile().getServer())).append("'").toString());
            logInfo("Starting UserScheduler ...", METHOD_NAME);
            long last = 0;
            // Loads until success or stop. A ValidationException retries after 5 s, a
            // ConnectionException after 6 h (21,600,000 ms), any other Exception after 300 s, and
            // an UnrecoverableException ends run().
            while (!stopRequested) {
                try {
                    scheduler.load();
                    last = scheduler.getLastLoadTime();
                    break;
                } catch (ValidationException e) {
                    logError(e.getMessage(), METHOD_NAME);
                    logError(" Retry in 5 seconds ..." , METHOD_NAME);
                    stopper.sleep(5 * 1000);
                    
                    continue;
                } catch (UnrecoverableException e) {
                    logError(e.getMessage(), METHOD_NAME);
                    return;
                } catch (ConnectionException e) {
                    logError(new StringBuffer().append(e.getMessage()).append(" Retry in 6 hours ...").toString(), METHOD_NAME);
                    stopper.sleep(6 * 60 * 60 * 1000);
                    
                    continue;
                } catch (Exception e) {
                    long retryInterval = 300L;
                    logError(new StringBuffer().append(e.getMessage()).append(" Retry in ").append(retryInterval).append(" seconds ...").toString(), METHOD_NAME);
                    stopper.sleep(retryInterval * 1000);                  
                }
            }
            // The load loop also ends when stop was requested before a load succeeded. Nothing has
            // started yet in that case, so run() just returns.
            if (stopRequested) return;
            logInfo("UserScheduler started.", METHOD_NAME);
            try {
                try {
                    // A failure of the first reload is only logged; the loop below retries it.
                    reloadSchedulers(); 
                } catch (Exception e) {
                    logError(e.getMessage(), METHOD_NAME);
                }
                long lastActive = System.currentTimeMillis();
                do {
                    try {
                        // Each pass sleeps 5 s, so a gap over 50 s means the thread was held up,
                        // for example a suspended machine resuming after 600 s. In that case
                        // everything reloads.
                        if (System.currentTimeMillis() - lastActive > 50 * 1000) {
                            String s = "System has been idled. Reloading scheduler ...";
                            logInfo(s, METHOD_NAME);
                            reloadSchedulers();
                            logInfo(new StringBuffer().append(s).append(" Completed").toString(), METHOD_NAME);
                        }
                        else if (System.currentTimeMillis() - last > CHECK_INTERVAL) {
                            scheduler.refresh();
                            last = scheduler.getLastLoadTime();
                            reloadSchedulers();
                        }
                        else if(scheduler.isModified()) {
                            scheduler.clearModified();
                            reloadSchedulers();
                        }
                    } catch (UnrecoverableException e) {
                        logError(e.getMessage(), METHOD_NAME);
                        return;
                    } catch (ConnectionException e) {
                        logError(new StringBuffer().append(e.getMessage()).append(" Retry in 6 hours ...").toString(), METHOD_NAME);
                        stopper.sleep(6 * 60 * 60 * 1000);
                        
                        // continue skips the lastActive update. After the 6-hour sleep the gap
                        // exceeds 50 s, so the next pass reloads.
                        continue;
                    } catch (Throwable e) {
                        logError(e.getMessage(), METHOD_NAME);
                    }
                    lastActive = System.currentTimeMillis();
                    stopper.sleep(5 * 1000);
                } while (!stopRequested);
                // The polling loop has ended because stop was requested, so every running
                // scheduler is stopped and joined before the log closes.
                stopAll();
            } finally {
                logInfo("UserScheduler stopped.", METHOD_NAME);
            }
        } finally {
            logTask.close();
        }
    }

    /**
     * For each backup set, takeScheduler removes any existing thread from schedulers. The thread
     * is then stopped, kept and updated, or a new one is created and collected in tmp. Whatever is
     * left in schedulers afterwards belongs to sets no longer listed; stopAll ends those before
     * tmp becomes the new list.
     */
    private final void reloadSchedulers() throws IOException, InterruptedException {
        final String METHOD_NAME = "UserScheduler.reloadBSetSchedulers";

        // Runs the ownership script on the scheduler directory at every reload.
        setOwner(schedulerDir.getAbsolutePath());
        ArrayList tmp = new ArrayList();
        ArrayList bsetNames = backupFolder.getBackupSetList().getBackupSets();
        for (int i = 0; bsetNames != null && i < bsetNames.size(); i++) {
            try {
                Options options = (Options) bsetNames.get(i);
                String bsetName = options.getName();
                FileBackupUtil.moveFilesToBackup(bsetName, backupFolder);
                BaseTaskScheduler bs = null;
                SchedulerThread thread = takeScheduler(bsetName);
                if (!shouldRunHere(options)) {
                    if (thread != null) stopScheduler(thread);
                }
                else if (thread != null) {
                    // Added to tmp before update, so a failing update still leaves the thread
                    // tracked.
                    tmp.add(thread);
                    ((BaseTaskScheduler) thread.getTask()).update(options);
                }
                else {
                    if ("Microsoft SQL Server".equals(options.getType())) {
                        bs = new MsSqlScheduler(backupFolder, options, eventSource);
                    } else if ("Oracle Database Server".equals(options.getType())) {
                        bs = new OracleScheduler(backupFolder, options, eventSource);
                    } else if ("Microsoft Exchange Server".equals(options.getType())) {
                        bs = new ExchangeScheduler(backupFolder, options, eventSource);
                    } else if ("Lotus Domino".equals(options.getType())) {
                        bs = new LotusDominoTask(backupFolder, options, eventSource);
                    } else if ("Lotus Notes".equals(options.getType())) {
                        bs = new LotusNotesScheduler(backupFolder, options, eventSource);
                    } else if ("MySQL".equals(options.getType())) {
                        bs = new MySqlScheduler(backupFolder, options, eventSource);
                    } else if ("System State".equals(options.getType()) && (AppFlags.isWindowsNt || AppFlags.isWindowsXp || AppFlags.isWindowsServer)) {
                        bs = new SystemStateScheduler(backupFolder, options, eventSource);
                    } else {
                        bs = new DefaultScheduler(backupFolder, options, eventSource);
                    }
                    SchedulerThread bit = new SchedulerThread((BaseTaskScheduler)bs, "[BSetScheduler]");
                    bit.start();
                    logInfo(new StringBuffer().append(BaseTaskScheduler.getLogPrefix(options)).append(" Start scheduler.").toString(), METHOD_NAME);
                    tmp.add(bit);
                }
            } catch (Throwable e) {
                logError(e.getMessage(), METHOD_NAME);
            }
        }
        // Stops only the leftovers, because every still-wanted thread was already taken out of
        // schedulers.
        stopAll();
        schedulers.addAll(tmp);
    }

    /**
     * False for null options, for an empty or missing run-on computer (scheduling not enabled), or
     * when the options say it is not this computer.
     */
    private final boolean shouldRunHere(Options options) {
        final String METHOD_NAME = "UserScheduler.checkRunScheduledBackupEnabled";
        if (options == null) {
            return false;
        }
        String runOnComputer = options.getRunOnComputer();
        if ((runOnComputer == null) || ("".equals(runOnComputer))) {
            logInfo(new StringBuffer().append(BaseTaskScheduler.getLogPrefix(options)).append(" Schedule not enabled.").toString(), METHOD_NAME);
            return false;
        }
        if (!options.isRunOnThisComputer()) {
            String computerName = AppFlags.getComputerName();
            logInfo(new StringBuffer().append(BaseTaskScheduler.getLogPrefix(options))
                .append(" Ignore scheduled / server initiated backup on this computer, ").append(computerName).append(".")
                .append(" Should run on computer named '").append(runOnComputer).append("'.").toString(), METHOD_NAME);
            return false;
        }
        return true;
    }

    /**
     * Removes and returns the first scheduler whose options have this name, or returns null. The
     * removal is what keeps reloadSchedulers' final stopAll from stopping it.
     */
    private final SchedulerThread takeScheduler(String name) {
        if ((schedulers == null) || ("".equals(name))) {
            return null;
        }
        for (int i = 0; i < schedulers.size(); i++) {
            SchedulerThread scheduler = (SchedulerThread) schedulers.get(i);
            if (name.equals(((BaseTaskScheduler)scheduler.getTask()).getOptions().getName())) {
                schedulers.remove(i);
                return scheduler;
            }
        }
        return null;
    }

    /**
     * May be called from any thread; run() notices the flag after its current step.
     */
    public final void stop() {
        stopRequested = true;
        stopper.wakeUp();
    }

    private final void stopAll() {
        for (int i = 0; i < schedulers.size(); i++) {
            stopScheduler((SchedulerThread) schedulers.get(i));
        }
        schedulers.clear();
    }

    /**
     * Asks the task to stop, then joins, so the caller waits until the thread has exited. Any
     * error during the join is ignored.
     */
    private final void stopScheduler(SchedulerThread thread) {
        final String METHOD_NAME = "UserScheduler.stopBSetScheduler";

        BaseTaskScheduler bs = (BaseTaskScheduler) thread.getTask();
        bs.stop();
        try {
            thread.join();
        } catch (Throwable e) {}
        logInfo(new StringBuffer().append(BaseTaskScheduler.getLogPrefix(bs.getOptions())).append(" Stop scheduler.").toString(), METHOD_NAME);
    }

    /**
     * Does nothing on Windows or where chmod is flagged unsupported. Otherwise it runs chmod -R
     * 777 on the path and blocks until chmod exits.
     */
    public final void chmod(String path) throws IOException, InterruptedException {
        if(AppFlags.isChmodUnsupported || AppFlags.isWindows){
            return;
        }
        String cmd[] = new String[4];
        cmd[0] = "/bin/chmod";
        cmd[1] = "-R";
        cmd[2] = "777";
        cmd[3] = path;
        Process p = Runtime.getRuntime().exec(cmd);
        // The child gets no input, so its stdin is closed right away.
        p.getOutputStream().close();
        new ProcessErrorReader2("[chmod]", p, processLog).start();
        new ProcessOutputReader2("[chmod]", p, processLog).start();
        p.waitFor();
    }

    // What chmod and the set-owner script write is read off by ProcessErrorReader2 and
    // ProcessOutputReader2, so neither can block on a full pipe.
    private final LogSink processLog = new LogSink() {
        // Each line the child process prints is logged at info level under the tag
        // UserScheduler.exec.
        public void log(String message) {
            logInfo(message, "UserScheduler.exec");
        }
    };

    /**
     * Only on Linux or Mac. Runs bin/SetOwner.sh under the backup folder's home directory through
     * sh, with the path as its argument, and waits for it to finish.
     */
    public final void setOwner(String path) throws IOException, InterruptedException{
        if (AppFlags.isLinux
            || AppFlags.isMac) {
            File agentPath = backupFolder.getHomeDir();
            File installPath = new File(agentPath, "bin");
            File setOwner = new File(installPath, "SetOwner.sh");
            String[] cmd = new String[3];
            cmd[0] = "sh";
            cmd[1] = setOwner.getAbsolutePath();
            cmd[2] = path;
            Process p = Runtime.getRuntime().exec(cmd);
            p.getOutputStream().close();
            new ProcessErrorReader2("[setOwner]", p, processLog).start();
            new ProcessOutputReader2("[setOwner]", p, processLog).start();
            p.waitFor();
        }
    }

    private final void writeInfo(String str) {
        logTask.log(new StringBuffer().append(logPrefix()).append("[info] ").append(str).toString());
    }

    private final void writeError(String str) {
        logTask.log(new StringBuffer().append(logPrefix()).append("[error] ").append(str).toString());
    }

    /**
     * In debug mode the message gains a prefix of thread name, hash code and method tag.
     */
    private final void logInfo(String str, String prefix) {
        if (Logger.debug) {
            str = new StringBuffer().append(Thread.currentThread().getName()).append("@").append(Thread.currentThread().hashCode()).append(" [").append(prefix).append("] ").append(str).toString();
        }
        writeInfo(str);
    }

    private final void logError(String str, String prefix) {
        if (Logger.debug) {
            str = new StringBuffer().append(Thread.currentThread().getName()).append("@").append(Thread.currentThread().hashCode()).append(" [").append(prefix).append("] ").append(str).toString();
        }
        writeError(str);
    }

    public final static String logPrefix() {
        return new StringBuffer().append("[").append(timestamp()).append("]").toString();
    }

    /**
     * Formats local time as year/month/day hour:minute:second. Every field after the year is
     * padded to two digits, so month 3 becomes "03".
     */
    public final static String timestamp() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return new StringBuffer().append(Integer.toString(year)).append("/").append(month < 10 ? "0" : "").append(Integer.toString(month))
            .append("/").append(day < 10 ? "0" : "").append(Integer.toString(day)).append(" ").append(hour < 10 ? "0" : "")
            .append(Integer.toString(hour)).append(":").append(minute < 10 ? "0" : "").append(Integer.toString(minute)).append(":")
            .append(second < 10 ? "0" : "").append(Integer.toString(second)).toString();
    }

    // Accessors used by the listener classes of this scheduler
    static final void accessWriteError(UserScheduler userScheduler, String str) {
        userScheduler.writeError(str);
    }

    static final void accessWriteInfo(UserScheduler userScheduler, String str) {
        userScheduler.writeInfo(str);
    }
}
