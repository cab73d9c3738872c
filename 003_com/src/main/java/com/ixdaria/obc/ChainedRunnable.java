package com.ixdaria.obc;

/**
 * Runs a first task and then a second task, unless the condition
 * reports that it is done.
 * @see CompletionListener
 */
class ChainedRunnable implements Runnable
{
  /**
   * Constructs a new chained runnable with the condition
   * @param first The first backup task to run
   * @param condition The completion condition
   * @param second The second backup task to run
   */
  ChainedRunnable(BackupTask first,
                  CompletionListener condition,
                  BackupTask second)
  {
    this.first = first;
    this.condition = condition;
    this.second = second;
  }

  public final void run()
  {
    first.run();
    // The condition is checked only after first returns. If first throws, second never runs.
    if (!condition.isDone())
    {
      second.run();
    }
  }

  private final BackupTask first;
  private final CompletionListener condition;
  private final BackupTask second;
}
