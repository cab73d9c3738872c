package com.ixdaria.backup;

/**
 * Runs a backup set's task once a period on its own thread: the next run is logged when the loop
 * starts, then every period the runs that came due are started, until the task is terminated.
 */
public abstract class TimedLoop implements Runnable
{
    private long period;
    private boolean terminated = false;
    private Sleeper ticker = new Sleeper();

    public TimedLoop(long period)
    {
        this.period = period;
    }

    public abstract void logNextRun();

    public abstract void triggerPendingBackup();

    /**
     * Stops what the task has started; the loop goes on until terminate().
     */
    public abstract void stop();

    public void run()
    {
        logNextRun();
        while (!terminated)
        {
            triggerPendingBackup();
            ticker.sleep(period);
        }
    }

    public void terminate()
    {
        terminated = true;
        stop();
        ticker.wakeUp();
    }
}
