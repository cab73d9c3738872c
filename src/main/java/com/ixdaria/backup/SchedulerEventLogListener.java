package com.ixdaria.backup;

/**
 * Writes the messages of the scheduler's backup-set tasks to the scheduler's log file,
 * each after a time stamp.
 */
class SchedulerEventLogListener implements EventLogListener
{
  private Scheduler scheduler;

  SchedulerEventLogListener(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public final void logInfo(String message) {
    Scheduler.getLogWriter(scheduler).log(Scheduler.getTimestamp(scheduler) + "[info] " + message);
  }

  public final void logError(String message) {
    Scheduler.getLogWriter(scheduler).log(Scheduler.getTimestamp(scheduler) + "[error] " + message);
  }
}
