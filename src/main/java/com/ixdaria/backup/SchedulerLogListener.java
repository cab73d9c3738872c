package com.ixdaria.backup;

/**
 * Writes the scheduler's own messages to its log file, each after a time stamp.
 */
class SchedulerLogListener implements LogListener
{
  private Scheduler scheduler;

  SchedulerLogListener(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public final void logInfo(String message) {
    Scheduler.getLogWriter(scheduler).log(Scheduler.getTimestamp(scheduler) + "[info] " + message);
  }

  public final void logError(String message) {
    Scheduler.getLogWriter(scheduler).log(Scheduler.getTimestamp(scheduler) + "[error] " + message);
  }
}
