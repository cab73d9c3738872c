/*
 * Background thread that writes the time since its construction into the owning progress dialog's
 * elapsed-time label, refreshing about once a second until stopTimer sets the stopped flag.
 */
package com.ixdaria.backup;

/**
 * Find the elapsed time for the backup that shows on the GUI
 */

class ElapsedTimer
    extends Thread
{
    /**
     * @param owner
     */
    ElapsedTimer(BackupProgressDialog owner)
    {
        this.owner = owner;
        this.sleeper = new PauseGate();
        this.startTime = System.currentTimeMillis();
        this.stopped = false;
    }

    public final void run()
    {
        while (!stopped)
        {
            long currentTime = System.currentTimeMillis();
            // Integer division truncates to whole seconds: 125,400 ms elapsed gives 125.
            long elapsedTime = (currentTime - this.startTime) / 1000L;
            owner.elapsedTimeValue.setText(TimeFormatter.formatDuration(elapsedTime));
            sleeper.await(1000);
        }
    }

    public final void stopTimer()
    {
        // The flag is set before the gate is released, so when the loop resumes it sees stopped
        // and exits.
        this.stopped = true;
        this.sleeper.release();
    }

    PauseGate sleeper;

    long startTime;

    boolean stopped;

    private final BackupProgressDialog owner;

}
