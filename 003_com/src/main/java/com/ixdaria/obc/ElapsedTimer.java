/*
 * Thread that writes the whole seconds elapsed since construction into the dialog's
 * estimatedTimeLeftValue label, waiting up to 1000 ms on the sleeper between updates. stopTimer
 * sets stopped and releases the sleeper; the loop ends at its next check.
 */
package com.ixdaria.obc;

class ElapsedTimer extends Thread {
    private final BackupProgressDialog statusPanel;
    boolean stopped;
    TimedLatch sleeper;
    long startTime;

    ElapsedTimer(BackupProgressDialog statusPanel) {
        this.statusPanel = statusPanel;
        sleeper = new TimedLatch();
        startTime = System.currentTimeMillis();
        stopped = false;
    }

    public final void run() {
        while (!stopped) {
            long l = (System.currentTimeMillis() - startTime) / 1000L;
            statusPanel.estimatedTimeLeftValue.setText(FormatHelper.formatDuration(l));
            sleeper.await(1000L);
        }
    }

    public final void stopTimer() {
        stopped = true;
        sleeper.release();
    }
}
