package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.encryptedio.BackupSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

 /**
  * <b>Scheduler</b> creates and initialize a new scheduler instance.
  * <p>
  * Each instance has its own related files stored within the scheduler
  * directory of the project. When it runs ({@link run} is called), new
  * {@link SchedulerTask}s that belongs to the scheduler are created to cater
  * the scheduling needs.
  * </p>
  * <p>
  * To stop the scheduler, simply call the {@link stop} method.
  * </p>
  */
public class Scheduler 
     implements Runnable
{
  /**
   * Interval the helper classes read through getReloadInterval(): 60000 ms (1 minute) on Mac OS X
   * and 300000 ms (5 minutes) elsewhere.
   */
  private static final long reloadInterval
    = SystemInfo.IS_MAC_OS_X ? 60000L : 300000L;

  /**
   * Created with the scheduler but started only in run() once a profile has loaded. A Thread can
   * start only once, so run() must not be called twice on one instance.
   */
  private Thread reloaderThread
    = new ReloaderThread(this, "[Thread][Reloader]");
  private LogListener profileListener
    = new SchedulerLogListener(this);
  private EventLogListener configListener
    = new SchedulerEventLogListener(this);

  /**
   * Relative path that is resolved against baseDir, giving baseDir/log/Scheduler/debug.log with
   * the platform separator.
   */
  private static final String logPath
    = new StringBuffer().append("log").append(File.separator).append("Scheduler").append(File.separator).append("debug.log").toString();
  private EventLog eventLog = new EventLog();
  private Logger logger = new Logger();
  private Sleeper sleeper = new Sleeper();
  /** tasks that are running */
  private ArrayList tasks = new ArrayList();
  private boolean stopped = false;
  /** load profile from remote server */
  private ProfileLoader profileLoader;
  private FolderCleaner folderCleaner;
  private LogWriter logWriter;
  /** directory that stores the scheduler data */
  private File baseDir;
  /** stores the scheduler-project information */
  private BackupContext project;
  private String logPrefix = "";

  /**
   * Creates the scheduler and log directories when they are absent. A failure to set their
   * permissions is swallowed so construction still completes.
   */
  public Scheduler(BackupContext project) {
    this.project = project;
    baseDir = project.getSchedulerDir();
    // Permissions are set only on a directory created here. A directory that already exists keeps
    // its current mode.
    if(!baseDir.exists()) {
      baseDir.mkdirs();
      try {
        chmodRecursive(baseDir.getAbsolutePath());
      } catch (Exception ex) {
        // ignored
      }
    }

    // The loader shares this logger, so its messages also reach profileListener.
    profileLoader = new ProfileLoader(project, logger);
    folderCleaner = new FolderCleaner(baseDir);

    File logDir = new File(baseDir, "log");
    if(!logDir.exists()) {
      logDir.mkdirs();
      try {
        chmodRecursive(logDir.getAbsolutePath());
      } catch (Exception ex) {
        // ignored
      }
    }
    logWriter = new LogWriter(
      new File(baseDir, logPath), 
      262144L, 10, 5000L);

    // The thread name and hash tag appears only when Debug.ENABLED is set; otherwise the prefix
    // stays empty.
    if (Debug.ENABLED) {
      this.logPrefix = new StringBuffer().append(Thread.currentThread().getName()).append("@").append(Thread.currentThread().hashCode()).append(" ").toString();
    }

    logger.addLogListener(this.profileListener);
    this.eventLog.addEventListener(this.configListener);
  }

  public final String getBaseDirPath() {
    return baseDir.getAbsolutePath();
  }

  /**
   * Loads the profile with the server and start all related tasks.
   */
  public final void run() {
    // Started first so that the startup lines below are written. The outer finally closes it on
    // every exit path, including the early returns taken after stop().
    new Thread(this.logWriter, "[Thread][Logger]").start();
    try {
    // print system information
    this.logger.logInfo(new StringBuffer().append(this.logPrefix).append("Scheduler version=").append("5.5.5.0").toString());
    this.logger.logInfo(new StringBuffer().append(this.logPrefix).append("OS Name=").append(SystemInfo.OS_NAME).toString());
    this.logger.logInfo(new StringBuffer().append(this.logPrefix).append("Java vendor='").append(SystemInfo.JAVA_VENDOR).append("' version='").append(SystemInfo.JAVA_VERSION).append("'").toString());
    this.logger.logInfo(new StringBuffer().append(this.logPrefix).append("ComputerName=").append(SystemInfo.getComputerName()).toString());

    this.logger.logInfo(new StringBuffer().append(this.logPrefix).append("Scheduler starting ...").toString());
    try {
      boolean loaded = false;
      // Retries every 5 seconds until the file loads. The stop flag is checked only after each
      // sleep, which stop() cuts short through wakeUp().
      while(!loaded) {
        try {
          // load the configuration file
          this.project.getConfigurationFile().load();
          this.logger.logInfo("[Scheduler.run] Configuration file loaded.");
          loaded = true;
        } catch(Exception ex2) {
          long retryInterval = 5L;
          this.logger.logError(
            new StringBuffer().append("[Scheduler.run] Error loading configuration file. Retry in ")
            .append(Long.toString(retryInterval)).append(" seconds ...").toString());
          this.sleeper.sleep(retryInterval * 1000L);
          if(this.stopped) {
            return;
          }
        }
      }
      // Covers a stop() that arrives after the configuration loaded successfully.
      if(this.stopped) {
        return;
      }

      // -------------------------------------------------
      // load profile (attempt to load ad infinitum)
      // -------------------------------------------------
      loaded = false;
      // Retries forever at 300-second (5-minute) intervals. The inner do-while calls loadProfile()
      // again with no delay while isProfileLoaded() is false; only a thrown Throwable, Errors
      // included, leads to the wait.
      while(!loaded) {
        try {
          do {
            this.logger.logInfo("[Scheduler.run] Loading profile from server ...");
            this.profileLoader.loadProfile();
          } while(!this.profileLoader.isProfileLoaded());
          this.logger.logInfo("[Scheduler.run] Profile loaded from server");
          loaded = true;
        } catch(Throwable t) {
          t.printStackTrace();
          long retryInterval = 300L;
          StringBuffer errorMsg = new StringBuffer();
          errorMsg.append("[Scheduler.run] Cannot load profile from server. Retry in ");
          errorMsg.append(Long.toString(retryInterval));
          errorMsg.append(" seconds ...");

          if(this.project != null) {

            ConfigurationFile config = this.project.getConfigurationFile();
            if(config != null) {
              errorMsg.append(" Reason=");
              errorMsg.append(t.getMessage());
              errorMsg.append(" Host=");
              errorMsg.append(config.getHost());
              errorMsg.append(" Username=");
              errorMsg.append(config.getId());
              errorMsg.append(" HashPassword=");
              errorMsg.append(TextUtil.getChecksum(config.getPassword()));
            } else {
              errorMsg.append(" Reason=ConfigurationFile is null");
            }

          } else {
            errorMsg.append(" Reason=ProjectInfo is null");
          }
          this.logger.logError(errorMsg.toString());
          // wait for a short period of time before retrying
          this.sleeper.sleep(retryInterval * 1000L);
          if(this.stopped) {
            return;
          }
        }
      }

      // start the reloader
      this.reloaderThread.start();

      this.logger.logInfo("Scheduler started.");
      // Parks this thread after startup. stop() wakes the same sleeper, and the finally blocks
      // then run.
      this.sleeper.waitUntilWoken();
    } finally {
      this.logger.logInfo("Scheduler stopped.");
    }
    } finally {
      this.logWriter.close();
    }
  }

  /**
   * The flag is set before waking so that every loop it releases sees stopped == true and returns.
   */
  public final void stop() {
    this.stopped = true;
    // interrupt the sleep to allow thread to exit cleanly
    this.sleeper.wakeUp();
    // stop all running tasks
    stopAllTasks();
  }

  /**
   * Stops all running {@link SchedulerTask}.
   */
  private final void stopAllTasks() {
    // Terminates and forgets every task still in the list. In reloadTasks the tasks being reused
    // have already been removed, so only tasks missing from the new profile reach this point.
    synchronized(this.tasks) {
      for(int i = 0; this.tasks != null && i < this.tasks.size(); i++) {
        SchedulerTask task
          = (SchedulerTask)this.tasks.get(i);
        task.terminate();
      }
      this.tasks.clear();
    }
  }

  /**
   * Removes the task with the specified id from the running tasks and
   * returns it, or <code>null</code> if there is none.
   */
  private final SchedulerTask removeTask(String id) {
    // Removes the first task whose schedule id matches. If two backup sets share an id, the second
    // lookup finds nothing and gets a new task.
    synchronized(this.tasks) {
      for(int i = 0; this.tasks != null && i < this.tasks.size(); i++) {
        SchedulerTask oldTask
          = (SchedulerTask)this.tasks.get(i);
        if(oldTask.getSchedule().getId().equals(id)) {
          this.tasks.remove(i);
          return oldTask;
        }
      }
    }
    return null;
  }

  /**
   * Reloads all <code>SchedulerTasks</code> based on the latest profile info.
   * Existing <code>SchedulerTask</code> will be reused. Old tasks that cannot
   * be found in the new profile will be removed.
   */
  private final void reloadTasks() throws IOException, InterruptedException {
    synchronized (this.tasks) {
      // set ownership of the scheduler directory
      this.setOwner(this.baseDir.getAbsolutePath());

      ArrayList newTasks = new ArrayList();
      // create new ones or reference previous ones
      ArrayList newBackupSets
        = this.project.getProfile().getBackupSetList();
      for(int i = 0; newBackupSets != null && i < newBackupSets.size(); i++) {
        SchedulerTask task = null;

        BackupSet backupSet = (BackupSet) newBackupSets.get(i);
        String id = backupSet.getId();
        // Runs for every backup set in the profile, whether its task is reused or new, before the
        // task lookup.
        BackupSetSetup.prepare(id, project);

        task = removeTask(id);
        if(task != null) {
          // reuse the existing task with the new backup-set object
          task.updateSchedule(backupSet);
        } else {
          // create new task for a new backup-set
          if("Microsoft SQL Server".equals(backupSet.getType())) {
            task = new SqlServerTask(project, backupSet, this.eventLog, this.profileLoader);
          } else
          if("Oracle Database Server".equals(backupSet.getType())) {
            task = new OracleTask(project, backupSet, this.eventLog, this.profileLoader);
          } else
          if("Microsoft Exchange Server".equals(backupSet.getType())) {
            task = new ExchangeTask(project, backupSet, this.eventLog, this.profileLoader);
          } else
          if("Lotus Domino".equals(backupSet.getType())) {
            task = new LotusDominoTask(project, backupSet, this.eventLog, this.profileLoader);
          } else
          if("Lotus Notes".equals(backupSet.getType())) {
            task = new LotusNotesTask(project, backupSet, this.eventLog, this.profileLoader);
          } else
          if("MySQL".equals(backupSet.getType())) {
            task = new MySqlTask(project, backupSet, this.eventLog, this.profileLoader);
          } else
          if ("System State".equals(backupSet.getType())) {
            task = new SystemStateTask(project, backupSet, this.eventLog, this.profileLoader);
          } else {
            task = new BasicBackupSetScheduler(project, backupSet, this.eventLog, this.profileLoader);
          }
          // Only new tasks get a thread; a reused task keeps its running one. The name takes the
          // form "[<set name> (<id>)]@<thread hash>".
          Thread thread = new Thread((Runnable) task);
          String threadName = new StringBuffer().append("[").append(backupSet.getName()).append(" (").append(id).append(")]@").append(thread.hashCode()).toString();
          thread.setName(threadName);
          thread.start();
        }
        newTasks.add(task);
      }
      // stop the old tasks that are not in the new profile
      stopAllTasks();
      this.tasks.addAll(newTasks);
    }
  }

  /**
   * Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and
   * SECOND. MONTH is zero-based, hence the +1. The output is "[yyyy/MM/dd HH:mm:ss] " with
   * two-digit padding, for example month 3 becomes "03".
   */
  private final String timestamp() {
    Calendar calendar = Calendar.getInstance();
    int intYear = calendar.get(1);
    int intMonth = calendar.get(2) + 1;
    int intDay = calendar.get(5);
    int intHour = calendar.get(11);
    int intMinute = calendar.get(12);
    int intSecond = calendar.get(13);

    return new StringBuffer().append("[").append(Integer.toString(intYear)).append("/").append(intMonth < 10 ? "0" : "").append(Integer.toString(intMonth)).append("/").append(intDay < 10 ? "0" : "").append(Integer.toString(intDay)).append(" ").append(intHour < 10 ? "0" : "").append(Integer.toString(intHour)).append(":").append(intMinute < 10 ? "0" : "").append(Integer.toString(intMinute)).append(":").append(intSecond < 10 ? "0" : "").append(Integer.toString(intSecond)).append("] ").toString();
  }

  /**
   * Execute the system call <code>/bin/chmod -R 777 file</code> to set
   * permission of the argument.
   *
   * @param path  file to set permission
   *
   * @exception <code>IOException</code> Failed to run the command.
   */
  public final void chmodRecursive(String path) 
        throws IOException, InterruptedException {
    // Skipped on Windows and where chmod is flagged unavailable. The call blocks until the command
    // ends, and its exit status is not checked.
    if(!SystemInfo.IS_CHMOD_UNAVAILABLE && !SystemInfo.IS_WINDOWS) {
      String command[]
        = new String[] { "/bin/chmod", "-R", "777", path };

      Runtime.getRuntime().exec(command).waitFor();
    }
  }

  public final void setOwner(String path) 
        throws IOException, InterruptedException {
    // Unix and Mac OS X only. Runs bin/SetOwner.sh from the install directory with the path as its
    // argument, waits for it, and ignores the exit status.
    if(SystemInfo.IS_UNIX || SystemInfo.IS_MAC_OS_X) {
      File projectDir = project.getInstallDir();
      File binDir = new File(projectDir, "bin");
      File setOwner = new File(binDir, "SetOwner.sh");
      String command[]
        = new String[] { "sh", setOwner.getAbsolutePath(), path };
      Runtime.getRuntime().exec(command).waitFor();
    }
  }

  // accessors used by the scheduler's helper classes

  static final void reloadTasksOf(Scheduler scheduler) throws IOException, InterruptedException {
    scheduler.reloadTasks();
  }

  static final Sleeper getSleeper(Scheduler scheduler) {
    return scheduler.sleeper;
  }

  static final boolean isStopped(Scheduler scheduler) {
    return scheduler.stopped;
  }

  static final ProfileLoader getProfileLoader(Scheduler scheduler) {
    return scheduler.profileLoader;
  }

  static final Logger getLogger(Scheduler scheduler) {
    return scheduler.logger;
  }

  static final long getReloadInterval() {
    return reloadInterval;
  }

  static final BackupContext getProject(Scheduler scheduler) {
    return scheduler.project;
  }

  static final String getTimestamp(Scheduler scheduler) {
    return scheduler.timestamp();
  }

  static final LogWriter getLogWriter(Scheduler scheduler) {
    return scheduler.logWriter;
  }
}
