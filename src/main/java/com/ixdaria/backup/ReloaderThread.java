package com.ixdaria.backup;

/**
 * Started by the scheduler once the profile has loaded: sets up the tasks for the
 * profile's backup sets, then reloads the profile from the server and the tasks
 * with it at every reload interval until the scheduler stops.
 */
class ReloaderThread extends Thread
{
  private Scheduler scheduler;

  ReloaderThread(Scheduler scheduler, String name) {
    super(name);
    this.scheduler = scheduler;
    setDaemon(true);
  }

  public final void run() {
    Logger logger = Scheduler.getLogger(scheduler);
    Sleeper sleeper = Scheduler.getSleeper(scheduler);
    boolean reload = false;
    while (!Scheduler.isStopped(scheduler)) {
      try {
        if (reload) {
          Scheduler.getProfileLoader(scheduler).loadProfile();
        }
        Scheduler.reloadTasksOf(scheduler);
      } catch (Throwable t) {
        logger.logError("[ReloaderThread.run] Cannot reload profile. Reason=" + t.getMessage());
      }
      reload = true;
      sleeper.sleep(Scheduler.getReloadInterval());
    }
  }
}
