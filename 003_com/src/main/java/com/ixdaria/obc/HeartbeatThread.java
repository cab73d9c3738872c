package com.ixdaria.obc;

/**
 * Sends a heartbeat over the pipe every ten seconds until the owner stops or finishes.<br>
 */
class HeartbeatThread extends Thread {
    private final BackupSetCommand owner;

    /**
     * The heartbeat thread.
     * @param owner     The command that owns this thread.
     * @param name      The thread name.
     */
    HeartbeatThread(BackupSetCommand owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final void run() {
        // Stop and finish are checked only between sleeps, so the thread can outlive its command
        // by up to ten seconds.
        while(!BackupSetCommand.isStopped(owner) && !BackupSetCommand.isFinished(owner)) {
            // The flag is read again on every round, so a change takes effect on the next
            // heartbeat.
            if(BackupSetCommand.schedulerEnabled) {
                owner.pipe.sendPipe(BackupSetCommand.getPipePath(owner), "SCHEDULER");
            }
            else {
                owner.pipe.sendPipe(BackupSetCommand.getPipePath(owner), "UI");
            }
            try {
                Thread.sleep(10000);
            }
            catch(Exception ex) {}
        }
    }
}
